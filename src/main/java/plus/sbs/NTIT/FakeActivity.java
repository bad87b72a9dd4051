/*
 * Shows the login form. A tap checks the input and network, encrypts the user name and password
 * into encryptedData, and posts it with the device id to baseUrl/login through Volley. The reply
 * is decrypted and its success code picks the outcome: 1 stores the session and opens
 * SecondActivity in a fresh task, 0 shows the server's error, and any other code shows a block or
 * time-out notice and restarts this screen. baseUrl and deviceId are set in onCreate and read by
 * both the request and storeSession.
 */
package plus.sbs.NTIT;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The launcher and login screen. Every other screen comes back here on time-out, IP block, logout
 * and password change. A login stores what the other screens read from "MyPref", replaces the
 * local services and rates, and opens SecondActivity with the session key.
 */
public class FakeActivity extends AppCompatActivity {

    private EditText userNameInput, passwordInput;
    private ProgressDialog progressDialog;
    /**
     * encryptedData is set in login just before the request is queued and read later by the
     * request's getParams, so it must be assigned before the request is added.
     */
    private String baseUrl, deviceId, encryptedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        userNameInput = (EditText) findViewById(R.id.et_user_name);
        passwordInput = (EditText) findViewById(R.id.et_password);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // The stored base URL wins; the setting in the resources is the first one.
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        baseUrl = sharedPm.getString("KEY_url", getString(R.string.base_url));
        // This device's id, or a random one kept from the first login where the system has none.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null. In that case a stored id from an earlier login is used, or a
        // fresh random UUID, which only survives if a login stores it as KEY_deviceId.
        if (deviceId == null) {
            deviceId = sharedPm.getString("KEY_deviceId", UUID.randomUUID().toString());
        }
        // Writes the chosen URL back at once so the preference exists from the first launch,
        // before any login.
        sharedPm.edit().putString("KEY_url", baseUrl).commit();

        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        Button registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FakeActivity.this, RegisterActivity.class));
            }
        });
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Enter user name and password.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new NetworkChecker(getApplicationContext()).isConnected()) {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_PASS", password);
        try {
            Crypto crypto = new Crypto();
            // The plaintext is HashMap.toString() of the two fields, text like {KEY_USERNAME=...,
            // KEY_PASS=...} whose key order HashMap does not fix; it is encrypted and turned into
            // lowercase hex.
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before queueing and dismissed first in both the success and error listeners, so
        // each outcome clears it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // A reply that is not hex, does not decrypt or is not JSON ends in the catch
                    // below as a toast.
                    JSONObject jsonObj = new JSONObject(new String(new Crypto().decrypt(response)));
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        storeSession(jsonObj);
                        Intent intent = new Intent(FakeActivity.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", jsonObj.getString("userKey"));
                        // NEW_TASK with CLEAR_TASK drops this screen and any others from the task,
                        // so Back from the dashboard does not return to login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Code 3 is an IP block; every other code that is neither 1 nor 0 is
                        // treated as a time-out.
                        Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! "
                                : " Time Out. ", Toast.LENGTH_SHORT).show();
                        // Relaunches this screen in a cleared task, giving an empty form.
                        Intent intent = new Intent(FakeActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the device id and the encrypted text go in the form body; the credentials
                // travel inside KEY_DATA.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 120-second timeout with zero retries, so a slow login is not posted twice; the 1.0
        // backoff multiplier has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Saves the account under the KEY_ names the other screens read, with each reminder dialog
     * armed once, and replaces the local services and rates with the server's.
     */
    private void storeSession(JSONObject jsonObj) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        editor.putString("KEY_url", baseUrl);
        editor.putString("KEY_brand", jsonObj.getString("brand"));
        editor.putInt("KEY_id", jsonObj.getInt("id"));
        editor.putString("KEY_userName", jsonObj.getString("userName"));
        editor.putInt("KEY_type", jsonObj.getInt("type"));
        editor.putString("KEY_deviceId", deviceId);
        editor.putString("KEY_balance", jsonObj.getString("balance"));
        editor.putInt("KEY_lock", jsonObj.getInt("lock"));
        // Set to 1 at every login, so each reminder is due again after a fresh login.
        editor.putInt("dialog_device", 1);
        editor.putInt("dialog_pass", 1);
        editor.putInt("dialog_pin", 1);
        editor.putInt("dialog_notice", 1);
        // commit writes synchronously, so the next screen reads these values as soon as it starts.
        editor.commit();

        EasyRechargeDbHelper dbHelper = new EasyRechargeDbHelper(this);
        // The clear precedes the inserts, so whatever it removes cannot take away rows from this
        // reply.
        dbHelper.clearServices();
        JSONArray services = jsonObj.getJSONArray("services");
        // Every field is read with getString, so a missing key throws a JSONException that stops
        // the rest. In that case login's catch shows it as a toast after the preferences are
        // already committed, and SecondActivity is not opened.
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            dbHelper.insertService(service.getString("title"), service.getString("type"),
                    service.getString("status"), service.getString("min"), service.getString("max"),
                    service.getString("pin"), service.getString("nid"), service.getString("nidname"),
                    service.getString("cid"));
        }
        dbHelper.clearRates();
        JSONArray rates = jsonObj.getJSONArray("rates");
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            dbHelper.insertRate(rate.getString("service"), rate.getString("type"),
                    rate.getString("prefix"), rate.getString("rate"), rate.getString("commission"),
                    rate.getString("charge"), rate.getString("status"), rate.getString("name"));
        }
    }
}
