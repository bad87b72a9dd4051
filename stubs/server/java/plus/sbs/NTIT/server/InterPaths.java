/*
 * Part of the recharge-server stand-in (see StubServer): international and package requests.
 */
package plus.sbs.NTIT.server;

class InterPaths {

    static void register(final StubServer server) {
    }
}
