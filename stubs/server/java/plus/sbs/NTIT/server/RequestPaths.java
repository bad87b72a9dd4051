/*
 * Part of the recharge-server stand-in (see StubServer): SMS, flexiload, bill pay and e-card requests.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestPaths {

    /** What one SMS costs; the rates hold none for service 1. */
    static final double SMS_COST = 0.50;

    static void register(final StubServer server) {
        server.on("/sendmessege", true, true, req -> {
            JSONObject refusal = StubServer.cannotPay(req.account, false, null, SMS_COST);
            if (refusal != null) {
                return refusal;
            }
            server.record(req.account, 1, "SMS from " + req.get("KEY_SENDER"), req.get("KEY_NUMBER"),
                    SMS_COST, SMS_COST);
            return StubServer.ok().put("error", "SMS sent to " + req.get("KEY_NUMBER") + ".");
        });
        // Flexiload and every other plain service (bKash, ...): the amount is taken from the balance;
        // KEY_TYPE (1 prepaid, 2 postpaid) is kept on the record as "type".
        server.on("/flexiload", true, true, req -> {
            JSONObject service = find(server.list("services"), "type", req.get("KEY_SERVICE"));
            double amount = Double.parseDouble(req.get("KEY_AMOUNT"));
            if (service == null || service.getInt("status") == 0) {
                return StubServer.refuse("Service not available.");
            }
            if (amount < service.getDouble("min") || amount > service.getDouble("max")) {
                return StubServer.refuse("Amount must be " + service.getInt("min") + " to "
                        + service.getInt("max") + ".");
            }
            JSONObject refusal = StubServer.cannotPay(req.account, service.getInt("pin") == 1, req.get("KEY_PIN"), amount);
            if (refusal != null) {
                return refusal;
            }
            server.record(req.account, service.getInt("type"), service.getString("title"),
                    req.get("KEY_NUMBER"), amount, amount).put("type", req.get("KEY_TYPE"));
            return StubServer.ok().put("error", "Request of " + StubServer.money(amount) + " to "
                    + req.get("KEY_NUMBER") + " received.");
        });
        server.on("/billPay", true, true, req -> {
            JSONObject biller = find(server.list("billers"), "id", req.get("KEY_BILLID"));
            double amount = Double.parseDouble(req.get("KEY_AMOUNT"));
            if (biller == null) {
                return StubServer.refuse("Unknown biller.");
            }
            JSONObject refusal = StubServer.cannotPay(req.account, true, req.get("KEY_PIN"), amount);
            if (refusal != null) {
                return refusal;
            }
            server.record(req.account, 4, biller.getString("title"), req.get("KEY_NUMBER"), amount, amount);
            return StubServer.ok().put("error", "Bill of " + StubServer.money(amount) + " received.");
        });
        // No session: the card list has no fields; an eCard request names its payer by KEY_EPIN,
        // the user's PIN, and is charged the card's amount.
        server.on("/ePin", false, false, req -> {
            if (req.get("KEY_SID") == null) {
                JSONArray cards = new JSONArray();
                for (int i = 0; i < server.list("cards").length(); i++) {
                    JSONObject card = server.list("cards").getJSONObject(i);
                    cards.put(new JSONObject().put("title", card.getString("title")).put("type", card.getInt("type")));
                }
                return StubServer.ok().put("error", cards);
            }
            JSONObject account = find(server.list("accounts"), "pin", req.get("KEY_EPIN"));
            JSONObject card = find(server.list("cards"), "type", req.get("KEY_SID"));
            if (account == null) {
                return StubServer.refuse("Wrong PIN.");
            }
            if (card == null) {
                return StubServer.refuse("Unknown card.");
            }
            // The account was found by its PIN.
            JSONObject refusal = StubServer.cannotPay(account, false, null, card.getDouble("amount"));
            if (refusal != null) {
                return refusal;
            }
            server.record(account, 2, card.getString("title"), req.get("KEY_NUMBER"),
                    card.getDouble("amount"), card.getDouble("amount"));
            return StubServer.ok().put("error", "eCard request received.");
        });
        // The latest eCard request of the account with this PIN to this number.
        server.on("/checkEreq", false, false, req -> {
            JSONObject account = find(server.list("accounts"), "pin", req.get("KEY_PIN"));
            JSONArray requests = server.list("requests");
            for (int i = requests.length() - 1; account != null && i >= 0; i--) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getInt("service") == 2 && request.getString("username").equals(account.getString("username"))
                        && request.getString("receiver").equals(req.get("KEY_NUMBER"))) {
                    return StubServer.ok().put("error", String.valueOf(request.getInt("status")))
                            .put("trxid", request.getString("ref_id")).put("amount", request.getString("amount"))
                            .put("req_time", request.getString("time"));
                }
            }
            return StubServer.refuse("No eCard request found.");
        });
    }

    /** The first entry of the list whose field, as text, equals the value. */
    static JSONObject find(JSONArray list, String field, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).get(field).toString().equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
