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
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Form for one flexiload-style request (Flexiload, bKash and every other plain service) through
 * the service given in KEY_serviceId: number, amount within the service's limits, prepaid or
 * postpaid, and the PIN where the service requires it. Posted to /flexiload.
 */
public class NewRequestFlActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userLevel, secureLock, serviceId, minAmount, maxAmount, requiredPin;
    private String baseUrl, userName, deviceId, brand;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private String serviceName;

    private EditText numberInput, amountInput, pinInput;
    private TextInputLayout numberLayout, amountLayout, pinLayout;
    private RadioButton prepaidButton;

    private String encryptedData;

    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts the encrypted form to /flexiload. KEY_TYPE is "1" for prepaid and "2" for postpaid;
     * KEY_PIN goes only where the service requires a PIN.
     */
    private void sendRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", numberInput.getText().toString());
        params.put("KEY_AMOUNT", amountInput.getText().toString());
        params.put("KEY_TYPE", prepaidButton.isChecked() ? "1" : "2");
        if (requiredPin > 0) {
            params.put("KEY_PIN", pinInput.getText().toString());
        }
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(1, baseUrl + "/flexiload", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    JSONObject jsonObj = new JSONObject(new String(crypto.decrypt(response)));
                    int perform = jsonObj.getInt("success");
                    // On 1 the form starts again empty, as the SMS screen does.
                    if (perform == 1) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestFlActivity.this, NewRequestFlActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_serviceId", serviceId);
                        intent.putExtra("KEY_serviceName", serviceName);
                        startActivity(intent);
                        NewRequestFlActivity.this.finish();
                    } else if (perform == 0) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else if (perform == 3) {
                        leave(" Ops! Your IP was blocked! ");
                    } else {
                        leave(" Time Out. ");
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
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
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

    /** Time-out (2 and unknown codes) and IP block: the toast, then the login screen. */
    private void leave(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(NewRequestFlActivity.this, FakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** The same mobile number rule as the SMS screen: "01", then 1 or 5-9, then eight digits. */
    private boolean validateNumber() {
        if (!numberInput.getText().toString().matches("01[15-9]\\d{8}")) {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusView(numberInput);
            return false;
        }
        numberLayout.setErrorEnabled(false);
        return true;
    }

    /** Whole taka from the service's MIN_AMOUNT to its MAX_AMOUNT, both included. */
    private boolean validateAmount() {
        String amount = amountInput.getText().toString();
        if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) < minAmount
                || Integer.parseInt(amount) > maxAmount) {
            amountLayout.setError("Amount must be " + minAmount + " to " + maxAmount);
            focusView(amountInput);
            return false;
        }
        amountLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePin() {
        if (requiredPin > 0 && !pinInput.getText().toString().matches("\\d+")) {
            pinLayout.setError("Enter your PIN");
            focusView(pinInput);
            return false;
        }
        pinLayout.setErrorEnabled(false);
        return true;
    }

    public void cancelFlRequest(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flexi);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPm.getString("KEY_userName", null);
        userLevel = sharedPm.getInt("KEY_type", 0);
        deviceId = sharedPm.getString("KEY_deviceId", null);
        brand = sharedPm.getString("KEY_brand", null);
        baseUrl = sharedPm.getString("KEY_url", null);
        secureLock = sharedPm.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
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
                Intent intent = new Intent(NewRequestFlActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        numberInput = (EditText) findViewById(R.id.input_number);
        amountInput = (EditText) findViewById(R.id.input_amount);
        pinInput = (EditText) findViewById(R.id.input_pin);
        prepaidButton = (RadioButton) findViewById(R.id.radio_prepaid);

        // The service's row stored at login: MIN_AMOUNT, MAX_AMOUNT, REQUIRED_PIN, ...
        Cursor limits = new EasyRechargeDbHelper(this).getServiceLimits(String.valueOf(serviceId));
        if (limits.moveToFirst()) {
            minAmount = limits.getInt(0);
            maxAmount = limits.getInt(1);
            requiredPin = limits.getInt(2);
        }
        limits.close();
        if (requiredPin <= 0) {
            pinLayout.setVisibility(View.GONE);
        }
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
    }

    /** The checks run in order and stop at the first failure; nothing is sent offline. */
    public void submitFl(View view) {
        if (validateNumber() && validateAmount() && validatePin()) {
            networkChecker = new NetworkChecker(getApplicationContext());
            if (networkChecker.isConnected()) {
                sendRequest();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
