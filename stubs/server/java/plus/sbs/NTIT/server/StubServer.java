/*
 * Stand-in for the recharge server, which can't be had: a small working replacement on loopback
 * (JDK com.sun.net.httpserver). Its state lives in memory, loaded from stubs/server/data.json, and
 * every reply is computed from that state and the request. KEY_DATA and "enc" replies use the
 * app's own Crypto. The paths live in the *Paths classes beside this one, one class per area.
 */
package plus.sbs.NTIT.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import plus.sbs.NTIT.Crypto;

public class StubServer {

    /** The port that res/values/config.xml's base_url names. */
    public static final int PORT = 18088;

    /** One request: its form fields, the decoded KEY_DATA map and the session's account. */
    public static class Req {
        public final Map<String, String> form;
        public final Map<String, String> data;
        public final JSONObject account;

        Req(Map<String, String> form, Map<String, String> data, JSONObject account) {
            this.form = form;
            this.data = data;
            this.account = account;
        }

        /** A field from KEY_DATA, else from the plain form. */
        public String get(String key) {
            return data.containsKey(key) ? data.get(key) : form.get(key);
        }
    }

    /** Answers one path; the reply is JSON or, for a plain path, the JSON text as it is. */
    public interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    private static class Route {
        final boolean encrypted, session;
        final Handler handler;

        Route(boolean encrypted, boolean session, Handler handler) {
            this.encrypted = encrypted;
            this.session = session;
            this.handler = handler;
        }
    }

    public final JSONObject state;
    /** Session keys to user names. */
    public final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public StubServer() throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8));
        LoginPaths.register(this);
        AccountPaths.register(this);
        ReportPaths.register(this);
        RequestPaths.register(this);
        InterPaths.register(this);
        ResellerPaths.register(this);
        SupportPaths.register(this);
    }

    /** Registers a path: encrypted replies or plain ones, and whether it needs a live session. */
    public void on(String path, boolean encrypted, boolean session, Handler handler) {
        routes.put(path, new Route(encrypted, session, handler));
    }

    public StubServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws java.io.IOException {
        String reply;
        int status = 200;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                status = 404;
                reply = "";
            } else {
                Map<String, String> form = parseForm(read(exchange.getRequestBody()));
                Map<String, String> data = form.containsKey("KEY_DATA")
                        ? parseMap(new String(new Crypto().decrypt(form.get("KEY_DATA")), StandardCharsets.UTF_8))
                        : new HashMap<String, String>();
                JSONObject account = null;
                String userName = sessions.get(form.get("KEY_USERKEY"));
                if (userName != null) {
                    account = account(userName);
                }
                JSONObject json = route.session && account == null
                        ? new JSONObject().put("success", 2)
                        : route.handler.handle(new Req(form, data, account));
                reply = route.encrypted ? Crypto.encode(new Crypto().encrypt(json.toString())) : json.toString();
            }
        } catch (Exception e) {
            status = 500;
            reply = e.toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Reads the app's HashMap.toString() text, "{KEY_A=1, KEY_B=two}", whose values are not escaped. */
    static Map<String, String> parseMap(String text) {
        Map<String, String> map = new HashMap<>();
        String body = text.substring(1, text.length() - 1);
        for (String entry : body.split(", (?=[A-Z_]+=)")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                map.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ state helpers

    /** The named list of the state (accounts, services, requests, ...), made empty when absent. */
    public JSONArray list(String name) throws Exception {
        if (!state.has(name)) {
            state.put(name, new JSONArray());
        }
        return state.getJSONArray(name);
    }

    public JSONObject account(String userName) throws Exception {
        JSONArray accounts = list("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(userName)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    public String newSession(String userName) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, userName);
        return key;
    }

    /**
     * Records a request of the account under a service and takes its cost from the balance. The
     * record holds the fields /history lists; status 0 is pending.
     */
    public JSONObject record(JSONObject account, int service, String title, String receiver,
                             double amount, double cost) throws Exception {
        double balance = account.getDouble("balance") - cost;
        account.put("balance", balance);
        int id = list("requests").length() + 1;
        JSONObject request = new JSONObject().put("id", id)
                .put("username", account.getString("username")).put("service", service)
                .put("sender", account.getString("username")).put("receiver", receiver)
                .put("title", title).put("ac_title", "").put("ac_area", "")
                .put("amount", money(amount)).put("cost", money(cost)).put("bal", money(balance))
                .put("ref_id", "R" + id).put("ref_number", "").put("time", now())
                .put("last_update", now()).put("ip", "127.0.0.1").put("status", 0);
        list("requests").put(request);
        return request;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("success", 1);
    }

    public static JSONObject refuse(String error) throws Exception {
        return new JSONObject().put("success", 0).put("error", error);
    }

    /**
     * The refusal of a request the account pays: "Wrong PIN." when the PIN is asked and pin is not
     * the account's, then "Insufficient balance." when cost is above its balance. Null when it can pay.
     */
    public static JSONObject cannotPay(JSONObject account, boolean askPin, String pin, double cost) throws Exception {
        if (askPin && !account.getString("pin").equals(pin)) {
            return refuse("Wrong PIN.");
        }
        if (account.getDouble("balance") < cost) {
            return refuse("Insufficient balance.");
        }
        return null;
    }
}
