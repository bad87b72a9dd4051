/*
 * Part of the recharge-server stand-in (see StubServer): complaints and payment requests.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

class SupportPaths {

    static void register(final StubServer server) {
        // ComplainActivity: the account's complaints, newest first.
        server.on("/complainList", true, true, req -> {
            JSONArray complains = new JSONArray();
            JSONArray all = server.list("complaints");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject complaint = all.getJSONObject(i);
                if (complaint.getString("username").equals(req.account.getString("username"))) {
                    complains.put(new JSONObject().put("id", complaint.getInt("id"))
                            .put("subject", complaint.getString("subject")).put("category", complaint.getString("category"))
                            .put("time", complaint.getString("time")).put("type", complaint.getString("type"))
                            .put("status", complaint.getInt("status")));
                }
            }
            return StubServer.ok().put("complains", complains);
        });
        // ComplainNewActivity; it reads "message" for both codes.
        server.on("/complainNew", true, true, req -> {
            String subject = req.get("SUBJECT"), message = req.get("MESSAGE");
            if (subject == null || subject.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                return new JSONObject().put("success", 0).put("message", "Subject and message are required.");
            }
            String userName = req.account.getString("username");
            JSONArray complaints = server.list("complaints");
            complaints.put(new JSONObject().put("id", complaints.length() + 1).put("username", userName)
                    .put("subject", subject).put("category", "General").put("type", userName)
                    .put("time", StubServer.now()).put("status", 1)
                    .put("messages", new JSONArray().put(message(userName, message))));
            return StubServer.ok().put("message", "Complain sent.");
        });
        // ChatActivity: the messages of one of the account's complaints.
        server.on("/complainChat", true, true, req -> {
            JSONObject complaint = complaint(server, req);
            if (complaint == null) {
                return new JSONObject().put("success", 0).put("message", "No such complain.");
            }
            return StubServer.ok().put("subject", complaint.getString("subject"))
                    .put("messages", complaint.getJSONArray("messages"));
        });
        // ChatActivity: a reply, added to the complaint's messages.
        server.on("/complainReply", true, true, req -> {
            JSONObject complaint = complaint(server, req);
            String message = req.get("MESSAGE");
            if (complaint == null || message == null || message.trim().isEmpty()) {
                return new JSONObject().put("success", 0).put("message", "Write your message.");
            }
            complaint.getJSONArray("messages").put(message(req.account.getString("username"), message));
            return StubServer.ok().put("message", "Reply sent.");
        });
        // AccountInfoActivity: the bank accounts a payment can go to.
        server.on("/bankList", true, true, req -> StubServer.ok().put("banks", server.list("banks")));
        // PaymentReqActivity: recorded pending in "payments", which /payReport lists.
        server.on("/add_bankpment", true, true, req -> {
            JSONObject bank = null;
            JSONArray banks = server.list("banks");
            for (int i = 0; i < banks.length(); i++) {
                if (String.valueOf(banks.getJSONObject(i).getInt("id")).equals(req.get("KEY_ACCID"))) {
                    bank = banks.getJSONObject(i);
                }
            }
            double amount;
            try {
                amount = Double.parseDouble(req.get("KEY_AMOUNT"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (bank == null || amount <= 0) {
                return StubServer.refuse("Choose an account and enter an amount.");
            }
            server.list("payments").put(new JSONObject().put("username", req.account.getString("username"))
                    .put("amount", StubServer.money(amount)).put("charge", "0.00")
                    .put("details", req.get("KEY_DETAILS")).put("note", "")
                    .put("updated", StubServer.now()).put("created", StubServer.now())
                    .put("short_name", bank.getString("bank")).put("status", 0));
            return StubServer.ok().put("error", "Payment request sent.");
        });
    }

    private static JSONObject message(String sender, String text) throws Exception {
        return new JSONObject().put("sender", sender).put("message", text).put("time", StubServer.now());
    }

    /** The session account's complaint named by KEY_COMPLAINID, or null. */
    private static JSONObject complaint(StubServer server, StubServer.Req req) throws Exception {
        JSONArray all = server.list("complaints");
        for (int i = 0; i < all.length(); i++) {
            JSONObject complaint = all.getJSONObject(i);
            if (String.valueOf(complaint.getInt("id")).equals(req.get("KEY_COMPLAINID"))
                    && complaint.getString("username").equals(req.account.getString("username"))) {
                return complaint;
            }
        }
        return null;
    }
}
