/*
 * Part of the recharge-server stand-in (see StubServer): complaints and payment requests.
 */
package plus.sbs.NTIT.server;

class SupportPaths {

    static void register(final StubServer server) {
    }
}
