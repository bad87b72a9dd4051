/*
 * Part of the recharge-server stand-in (see StubServer): profile, PIN, password, rates and get code.
 */
package plus.sbs.NTIT.server;

class AccountPaths {

    static void register(final StubServer server) {
        server.on("/billTitel", true, true, req -> StubServer.ok().put("billPay", server.list("billers")));
    }
}
