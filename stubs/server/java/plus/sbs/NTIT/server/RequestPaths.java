/*
 * Part of the recharge-server stand-in (see StubServer): SMS, flexiload, bill pay and e-card requests.
 */
package plus.sbs.NTIT.server;

class RequestPaths {

    static void register(final StubServer server) {
    }
}
