package plus.sbs.NTIT;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.support.v7.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the screens of a logged-in user: the user from "MyPref" and the session key from the
 * intent, the screen's set-up (its tab and "Reports", the toolbar titled with the brand with the
 * lock icon and the home button to SecondActivity, the "Loading....." dialog, the session tracker
 * and the service bar) and the encrypted request every screen sends.
 */
public abstract class SessionActivity extends AppCompatActivity {
    protected String userKey, userName, deviceId, brand, baseUrl;
    protected int userLevel;
    protected ProgressDialog progressDialog;

    private String encryptedData;

    /** What a reply with success 1 does. */
    protected interface OnSuccess {
        void run(JSONObject reply) throws Exception;
    }

    /** The screen with the service bar: see {@link #setUpScreen(int, String, boolean)}. */
    protected void setUpScreen(int layoutRes, String tabTitle) {
        setUpScreen(layoutRes, tabTitle, true);
    }

    /**
     * Shows the layout and reads the user's prefs and KEY_userKey; tab1 is titled tabTitle and
     * tab2 "Reports". The service bar's presenter starts only where the layout has the bar.
     */
    protected void setUpScreen(int layoutRes, String tabTitle, boolean serviceBar) {
        setContentView(layoutRes);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPm.getString("KEY_userName", null);
        userLevel = sharedPm.getInt("KEY_type", 0);
        deviceId = sharedPm.getString("KEY_deviceId", null);
        brand = sharedPm.getString("KEY_brand", null);
        baseUrl = sharedPm.getString("KEY_url", null);
        int secureLock = sharedPm.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec(tabTitle);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(tabTitle);
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (secureLock == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDashboard();
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        new SessionTracker(this, userKey);
        if (serviceBar) {
            new ServiceListPresenter(this, userKey);
        }
    }

    /** Back to the dashboard (SecondActivity), as a new task in place of this one. */
    protected void toDashboard() {
        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Opens this screen again, empty, for the same service, and closes this one. */
    protected void startAgain(int serviceId, String serviceName) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("KEY_userKey", userKey);
        intent.putExtra("KEY_serviceId", serviceId);
        intent.putExtra("KEY_serviceName", serviceName);
        startActivity(intent);
        finish();
    }

    /** True when a network is connected; otherwise toasts "No Internet Connection.". */
    protected boolean isOnline() {
        if (new NetworkChecker(getApplicationContext()).isConnected()) {
            return true;
        }
        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /** A new request map with the user's KEY_USERNAME and KEY_USERLEVEL. */
    protected Map<String, String> userParams() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        return params;
    }

    protected void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /** A field whose text doesn't match the pattern gets the error and the focus. */
    protected boolean validate(EditText input, TextInputLayout layout, String pattern, String error) {
        if (!input.getText().toString().matches(pattern)) {
            layout.setError(error);
            focusView(input);
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    /** The key of the server's text in a reply with success 0. */
    protected String refusalKey() {
        return "error";
    }

    /**
     * Posts the encrypted params to path. Code 1 goes to onSuccess, 0 toasts the server's text
     * (under {@link #refusalKey()}), and 2, 3 or any other code toast and send the user to
     * FakeActivity.
     */
    protected void post(String path, Map<String, String> params, final OnSuccess onSuccess) {
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, baseUrl + path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    JSONObject jsonObj = new JSONObject(new String(crypto.decrypt(response)));
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        onSuccess.run(jsonObj);
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString(refusalKey()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! " : " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SessionActivity.this, FakeActivity.class);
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
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(jsObjRequest);
    }
}
