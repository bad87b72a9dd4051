/*
 * Part of the recharge-server stand-in (see StubServer): resellers and access logs.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

class ResellerPaths {

    static void register(final StubServer server) {
        // A new account under the session's one: parent = its id, level one below.
        server.on("/resellerAdd", true, true, req -> {
            if (server.account(req.get("KEY_RSNAME")) != null) {
                return StubServer.refuse("User name already taken.");
            }
            JSONArray accounts = server.list("accounts");
            int id = 0;
            for (int i = 0; i < accounts.length(); i++) {
                id = Math.max(id, accounts.getJSONObject(i).getInt("id"));
            }
            accounts.put(new JSONObject().put("id", id + 1).put("username", req.get("KEY_RSNAME"))
                    .put("password", req.get("KEY_RSPASS")).put("pin", req.get("KEY_RSPIN"))
                    .put("level", req.account.getInt("level") - 1).put("parent", req.account.getInt("id"))
                    .put("balance", 0.0).put("fullname", req.get("KEY_RSFULLNAME"))
                    .put("mobile", req.get("KEY_RSMOBILE")).put("email", "").put("lock", 0)
                    .put("pinDays", 30).put("passDays", 30));
            return StubServer.ok().put("error", "Reseller added.");
        });
        // The session account's resellers.
        server.on("/resellers", true, true, req -> {
            JSONArray accounts = server.list("accounts");
            JSONArray resellers = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getInt("parent") == req.account.getInt("id")) {
                    resellers.put(new JSONObject().put("username", account.getString("username"))
                            .put("fullname", account.getString("fullname")).put("mobile", account.getString("mobile"))
                            .put("balance", StubServer.money(account.getDouble("balance"))));
                }
            }
            return StubServer.ok().put("resellers", resellers);
        });
        // The session account's logins, newest first.
        server.on("/accessLogs", true, true, req -> {
            JSONArray logins = server.list("logins");
            JSONArray logs = new JSONArray();
            for (int i = logins.length() - 1; i >= 0; i--) {
                JSONObject login = logins.getJSONObject(i);
                if (login.getString("username").equals(req.account.getString("username"))) {
                    logs.put(new JSONObject().put("time", login.getString("time"))
                            .put("device", login.getString("device")));
                }
            }
            return StubServer.ok().put("logs", logs);
        });
    }
}
