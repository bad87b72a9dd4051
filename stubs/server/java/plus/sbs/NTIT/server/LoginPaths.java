/*
 * Part of the recharge-server stand-in (see StubServer): log in, register, dashboard, lock and
 * log out.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginPaths {

    static void register(final StubServer server) {
        server.on("/login", true, false, req -> {
            JSONObject account = server.account(req.get("KEY_USERNAME"));
            if (account == null || !account.getString("password").equals(req.get("KEY_PASS"))) {
                return StubServer.refuse("Wrong user name or password.");
            }
            String userName = account.getString("username");
            server.list("logins").put(new JSONObject().put("username", userName)
                    .put("device", req.get("KEY_DEVICE")).put("time", StubServer.now()));
            return StubServer.ok()
                    .put("userKey", server.newSession(userName))
                    .put("id", account.getInt("id"))
                    .put("userName", userName)
                    .put("type", account.getInt("level"))
                    .put("brand", server.state.getString("brand"))
                    .put("balance", StubServer.money(account.getDouble("balance")))
                    .put("lock", account.getInt("lock"))
                    .put("services", server.list("services"))
                    .put("rates", server.list("rates"));
        });
        server.on("/register", false, false, req -> {
            if (req.get("KEY_NAME") == null || req.get("KEY_NAME").trim().isEmpty()
                    || req.get("KEY_MOBILE") == null || req.get("KEY_MOBILE").trim().isEmpty()) {
                return StubServer.refuse("Name and mobile are required.");
            }
            server.list("registrations").put(new JSONObject().put("name", req.get("KEY_NAME"))
                    .put("email", req.get("KEY_EMAIL")).put("mobile", req.get("KEY_MOBILE"))
                    .put("address", req.get("KEY_ADDRESS")).put("time", StubServer.now()));
            return StubServer.ok().put("error", "Registration received. We will contact you soon.");
        });
        server.on("/deshboard", true, true, req -> {
            JSONObject account = req.account;
            return StubServer.ok()
                    .put("balance", StubServer.money(account.getDouble("balance")))
                    .put("fullname", account.getString("fullname"))
                    .put("email", account.getString("email"))
                    .put("mobile", account.getString("mobile"))
                    .put("notice", server.state.getString("notice"))
                    .put("pinDate", account.getInt("pinDays"))
                    .put("passDate", account.getInt("passDays"));
        });
        server.on("/rsLock", true, true, req -> {
            if (!req.account.getString("pin").equals(req.get("KEY_USERPIN"))) {
                return StubServer.refuse("Wrong PIN.");
            }
            req.account.put("lock", Integer.parseInt(req.get("LOCK")));
            return StubServer.ok();
        });
        server.on("/logout", false, true, req -> {
            server.sessions.remove(req.form.get("KEY_USERKEY"));
            return StubServer.ok();
        });
    }
}
