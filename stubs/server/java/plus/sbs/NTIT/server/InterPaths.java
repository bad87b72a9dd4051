/*
 * Part of the recharge-server stand-in (see StubServer): international and package requests.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

class InterPaths {

    static void register(final StubServer server) {
        server.on("/intCountryList", true, true, req -> StubServer.ok().put("country", server.list("countries")));
        server.on("/intOptList", true, true, req -> {
            JSONArray operators = matching(server.list("operators"), "country", req.get("KEY_COUNTRY"));
            return operators.length() == 0 ? StubServer.refuse("No operator.") : StubServer.ok().put("oparator", operators);
        });
        server.on("/intAmountList", true, true, req -> {
            JSONArray operator = matching(server.list("operators"), "oid", req.get("KEY_OPERATOR"));
            return operator.length() == 0 ? StubServer.refuse("No operator.")
                    : StubServer.ok().put("amount", operator.getJSONObject(0).getJSONArray("amounts"));
        });
        server.on("/intRequest", true, true, req -> {
            JSONArray operator = matching(server.list("operators"), "oid", req.get("KEY_OPERATOR"));
            return request(server, req, operator.length() == 0 ? null : operator.getJSONObject(0).getString("name"));
        });
        server.on("/pkgOptList", true, true, req -> StubServer.ok().put("oparator", server.list("packOperators")));
        server.on("/pkgList", true, true, req -> {
            JSONArray packages = matching(server.list("packages"), "operator", req.get("KEY_OPERATOR"));
            return packages.length() == 0 ? StubServer.refuse("No package.") : StubServer.ok().put("package", packages);
        });
        server.on("/pkgRequest", true, true, req -> {
            JSONArray operator = matching(server.list("packOperators"), "id", req.get("KEY_OPERATOR"));
            JSONArray pack = matching(matching(server.list("packages"), "operator", req.get("KEY_OPERATOR")),
                    "amount", req.get("KEY_AMOUNT"));
            return request(server, req, pack.length() == 0 ? null
                    : operator.getJSONObject(0).getString("name") + " " + pack.getJSONObject(0).getString("offer"));
        });
    }

    /** The entries of the list whose field, read as text, is the value. */
    private static JSONArray matching(JSONArray list, String field, String value) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get(field)).equals(value)) {
                found.put(list.getJSONObject(i));
            }
        }
        return found;
    }

    /**
     * Checks the PIN, the offer (title null when none) and the balance, then records the request
     * under the service the screen was opened for and charges it.
     */
    private static JSONObject request(StubServer server, StubServer.Req req, String title) throws Exception {
        if (!req.account.getString("pin").equals(req.get("KEY_PIN"))) {
            return StubServer.refuse("Wrong PIN.");
        }
        if (title == null) {
            return StubServer.refuse("No such offer.");
        }
        double amount = Double.parseDouble(req.get("KEY_AMOUNT"));
        JSONObject refusal = StubServer.cannotPay(req.account, false, null, amount);
        if (refusal != null) {
            return refusal;
        }
        server.record(req.account, Integer.parseInt(req.get("KEY_SERVICE")), title, req.get("KEY_NUMBER"), amount, amount);
        return StubServer.ok().put("error", "Request accepted: " + title + ", " + StubServer.money(amount)
                + " to " + req.get("KEY_NUMBER") + ".");
    }
}
