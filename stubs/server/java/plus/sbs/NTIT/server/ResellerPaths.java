/*
 * Part of the recharge-server stand-in (see StubServer): resellers and access logs.
 */
package plus.sbs.NTIT.server;

class ResellerPaths {

    static void register(final StubServer server) {
    }
}
