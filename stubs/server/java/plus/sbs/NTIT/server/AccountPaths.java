/*
 * Part of the recharge-server stand-in (see StubServer): profile, PIN, password, rates and get code.
 */
package plus.sbs.NTIT.server;

import org.json.JSONObject;

import java.util.Random;

class AccountPaths {

    static void register(final StubServer server) {
        server.on("/billTitel", true, true, req -> StubServer.ok().put("billPay", server.list("billers")));
        server.on("/profile", true, true, req -> StubServer.ok()
                .put("fullname", req.account.getString("fullname"))
                .put("mobile", req.account.getString("mobile"))
                .put("email", req.account.getString("email")));
        server.on("/profileUpdate", true, true, req -> {
            if (!req.account.getString("password").equals(req.get("KEY_PASS"))) {
                return StubServer.refuse("Wrong password.");
            }
            req.account.put("fullname", req.get("KEY_USERFULLNAME")).put("mobile", req.get("KEY_USERMOBILE"))
                    .put("email", req.get("KEY_USEREMAIL"));
            return StubServer.ok().put("error", "Profile updated.");
        });
        server.on("/passChange", true, true, req -> {
            if (!req.account.getString("password").equals(req.get("KEY_PASS"))) {
                return StubServer.refuse("Wrong current password.");
            }
            if (!req.get("KEY_NEWPASS").equals(req.get("KEY_CONPASS"))) {
                return StubServer.refuse("New password and confirm password do not match.");
            }
            req.account.put("password", req.get("KEY_NEWPASS")).put("passDays", 30);
            return StubServer.ok().put("error", "Password changed. Log in with the new password.");
        });
        server.on("/options", true, true, req -> {
            JSONObject options = server.state.getJSONObject("options");
            if (!options.has(req.get("KEY_OPTION"))) {
                return StubServer.refuse("Unknown option.");
            }
            return StubServer.ok().put("options", options.getInt(req.get("KEY_OPTION")));
        });
        server.on("/pinChange", true, true, req -> {
            if (!req.account.getString("pin").equals(req.get("KEY_PIN"))) {
                return StubServer.refuse("Wrong current PIN.");
            }
            String pin = req.get("KEY_NEWPIN");
            if (!pin.equals(req.get("KEY_CONPIN"))) {
                return StubServer.refuse("New PIN and confirm PIN do not match.");
            }
            if (pin.length() < server.state.getJSONObject("options").getInt("pin_len")) {
                return StubServer.refuse("New PIN is too short.");
            }
            req.account.put("pin", pin).put("pinDays", 30);
            return StubServer.ok().put("error", "PIN changed.");
        });
        server.on("/rateSync", true, true, req -> {
            JSONObject reseller = server.account(req.get("KEY_RSNAME"));
            if (reseller == null || (reseller != req.account
                    && reseller.getInt("parent") != req.account.getInt("id"))) {
                return StubServer.refuse("Unknown reseller.");
            }
            reseller.put("rateSync", StubServer.now());
            return StubServer.ok();
        });
        final Random random = new Random();
        server.on("/getCode", true, true, req -> {
            String code;
            do {
                code = String.valueOf(100000 + random.nextInt(900000));
            } while (code.equals(req.account.optString("otpCode")));
            req.account.put("otpCode", code);
            return StubServer.ok().put("otpCode", code);
        });
    }
}
