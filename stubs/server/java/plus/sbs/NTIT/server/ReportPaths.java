/*
 * Part of the recharge-server stand-in (see StubServer): histories and reports.
 */
package plus.sbs.NTIT.server;

class ReportPaths {

    static void register(final StubServer server) {
    }
}
