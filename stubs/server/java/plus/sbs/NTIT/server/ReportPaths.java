/*
 * Part of the recharge-server stand-in (see StubServer): histories and reports.
 */
package plus.sbs.NTIT.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

class ReportPaths {

    /** Rows per page of /history and /balanceHistory. */
    private static final int PAGE = 20;

    static void register(final StubServer server) {
        // The account's requests of one service, newest first; KEY_LIMIT 20 is the first page.
        server.on("/history", true, true, req -> {
            int service = Integer.parseInt(req.get("KEY_SERVICE"));
            JSONArray rows = new JSONArray();
            JSONArray requests = server.list("requests");
            for (int i = requests.length() - 1; i >= 0; i--) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getString("username").equals(req.account.getString("username"))
                        && request.getInt("service") == service) {
                    rows.put(request);
                }
            }
            return page(rows, Integer.parseInt(req.get("KEY_LIMIT")));
        });
        // Balance received by the account, newest first, of one type unless P_TYPE is "0"/"null".
        server.on("/balanceHistory", true, true, req -> {
            String type = req.get("P_TYPE");
            boolean all = type == null || type.equals("0") || type.equals("null");
            JSONArray rows = new JSONArray();
            JSONArray transfers = server.list("transfers");
            for (int i = transfers.length() - 1; i >= 0; i--) {
                JSONObject transfer = transfers.getJSONObject(i);
                if (transfer.getString("to").equals(req.account.getString("username"))
                        && (all || String.valueOf(transfer.getInt("type")).equals(type))) {
                    rows.put(new JSONObject().put("bal_to_name", transfer.getString("from"))
                            .put("amount", StubServer.money(transfer.getDouble("amount")))
                            .put("actual", StubServer.money(transfer.getDouble("actual")))
                            .put("time", transfer.getString("time"))
                            .put("note", transfer.getString("note"))
                            .put("type", transfer.getInt("type")));
                }
            }
            return page(rows, Integer.parseInt(req.get("OFFSET")));
        });
        // The previous calendar month: requests summed per service, transfers and returns received.
        server.on("/lastMonth", true, true, req -> {
            Calendar month = Calendar.getInstance();
            month.add(Calendar.MONTH, -1);
            String prefix = new SimpleDateFormat("yyyy-MM").format(month.getTime());
            String userName = req.account.getString("username");
            Map<Integer, double[]> sums = new TreeMap<>();
            JSONArray requests = server.list("requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getString("username").equals(userName)
                        && request.getString("time").startsWith(prefix)) {
                    double[] sum = sums.computeIfAbsent(request.getInt("service"), k -> new double[2]);
                    sum[0] += request.getDouble("amount");
                    sum[1] += request.getDouble("cost");
                }
            }
            JSONArray report = new JSONArray();
            for (Map.Entry<Integer, double[]> sum : sums.entrySet()) {
                report.put(new JSONObject().put("service_id", sum.getKey())
                        .put("amount", Math.round(sum.getValue()[0]))
                        .put("cost", Math.round(sum.getValue()[1])));
            }
            double[] received = new double[3];
            JSONArray transfers = server.list("transfers");
            for (int i = 0; i < transfers.length(); i++) {
                JSONObject transfer = transfers.getJSONObject(i);
                int type = transfer.getInt("type");
                if (transfer.getString("to").equals(userName) && (type == 1 || type == 2)
                        && transfer.getString("time").startsWith(prefix)) {
                    received[type] += transfer.getDouble("amount");
                }
            }
            return StubServer.ok().put("transfer", Math.round(received[1]))
                    .put("return", Math.round(received[2]))
                    .put("balance", Math.round(req.account.getDouble("balance")))
                    .put("report", report);
        });
        // The account's bank-payment requests, newest first.
        server.on("/payReport", true, true, req -> {
            JSONArray report = new JSONArray();
            JSONArray payments = server.list("payments");
            for (int i = payments.length() - 1; i >= 0; i--) {
                JSONObject payment = payments.getJSONObject(i);
                if (payment.getString("username").equals(req.account.getString("username"))) {
                    report.put(payment);
                }
            }
            return StubServer.ok().put("report", report);
        });
    }

    /** The page of rows that ends at limit (20, 40, ...); data 0 when it holds none. */
    private static JSONObject page(JSONArray rows, int limit) throws Exception {
        JSONArray history = new JSONArray();
        for (int i = Math.max(0, limit - PAGE); i < Math.min(limit, rows.length()); i++) {
            history.put(rows.get(i));
        }
        return StubServer.ok().put("data", history.length() > 0 ? 1 : 0).put("history", history);
    }
}
