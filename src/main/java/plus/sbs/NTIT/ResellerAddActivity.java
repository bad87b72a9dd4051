package plus.sbs.NTIT;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.support.v7.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
 * Form for adding a reseller under the user: full name, user name, mobile, password and PIN of the
 * new account, posted to /resellerAdd. The server makes it a child of this account, one level
 * below.
 */
public class ResellerAddActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userLevel, secureLock;
    private String baseUrl, userName, deviceId, brand;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private EditText fullNameInput, userNameInput, mobileInput, passwordInput, pinInput;
    private TextInputLayout fullNameLayout, userNameLayout, mobileLayout, passwordLayout, pinLayout;
    private String encryptedData;

    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /** An empty (or blank) field gets the error and the focus. */
    private boolean validateField(EditText input, TextInputLayout layout, String error) {
        if (input.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            focusView(input);
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    private void addReseller() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_RSFULLNAME", fullNameInput.getText().toString());
        params.put("KEY_RSNAME", userNameInput.getText().toString().trim());
        params.put("KEY_RSMOBILE", mobileInput.getText().toString().trim());
        params.put("KEY_RSPASS", passwordInput.getText().toString());
        params.put("KEY_RSPIN", pinInput.getText().toString());
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest request = new StringRequest(1, baseUrl + "/resellerAdd", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    JSONObject jsonObj = new JSONObject(new String(crypto.decrypt(response)));
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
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
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_add);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPm.getString("KEY_userName", null);
        userLevel = sharedPm.getInt("KEY_type", 0);
        deviceId = sharedPm.getString("KEY_deviceId", null);
        brand = sharedPm.getString("KEY_brand", null);
        baseUrl = sharedPm.getString("KEY_url", null);
        secureLock = sharedPm.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec("Add Reseller");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Add Reseller");
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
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
                Intent intent = new Intent(ResellerAddActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        fullNameLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_fullname);
        userNameLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_username);
        mobileLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_mobile);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_password);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_pin);
        fullNameInput = (EditText) findViewById(R.id.input_rs_fullname);
        userNameInput = (EditText) findViewById(R.id.input_rs_username);
        mobileInput = (EditText) findViewById(R.id.input_rs_mobile);
        passwordInput = (EditText) findViewById(R.id.input_rs_password);
        pinInput = (EditText) findViewById(R.id.input_rs_pin);
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
    }

    /** The fields are checked in order and the first empty one stops the submit. */
    public void submitReseller(View view) {
        if (validateField(fullNameInput, fullNameLayout, "Enter Full Name")
                && validateField(userNameInput, userNameLayout, "Enter User Name")
                && validateField(mobileInput, mobileLayout, getString(R.string.err_msg_number))
                && validateField(passwordInput, passwordLayout, getString(R.string.err_msg_password))
                && validateField(pinInput, pinLayout, "Enter PIN")) {
            networkChecker = new NetworkChecker(getApplicationContext());
            if (networkChecker.isConnected()) {
                addReseller();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
