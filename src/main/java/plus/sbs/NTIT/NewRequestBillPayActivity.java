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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for paying one bill through the service given in KEY_serviceId (4): the biller from the
 * billPay list of /billTitel, the bill account number, the amount and the PIN. Posted to /billPay.
 */
public class NewRequestBillPayActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userId, userLevel, secureLock, serviceId;
    private String baseUrl, userName, deviceId, brand;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private String serviceName;

    private Spinner billerSpinner;
    private EditText numberInput, amountInput, pinInput;
    private TextInputLayout numberLayout, amountLayout, pinLayout;

    /** billIds[k] is the id of the biller shown at spinner position k. */
    private int[] billIds;
    private String encryptedData;

    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private String encrypt(Map<String, String> params) {
        try {
            Crypto crypto = new Crypto();
            return Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            return encryptedData;
        }
    }

    /** Posts KEY_USERKEY, KEY_DEVICE and the current encryptedData to the path. */
    private void post(String path, Response.Listener<String> listener) {
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(1, baseUrl + path, listener, new Response.ErrorListener() {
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

    /**
     * Decrypts a reply and handles the codes every screen shares: 0 shows the server's text, 2,
     * 3 and unknown codes go to the login screen. Returns the reply only on 1.
     */
    private JSONObject reply(String response) throws Exception {
        progressDialog.dismiss();
        Crypto crypto = new Crypto();
        JSONObject jsonObj = new JSONObject(new String(crypto.decrypt(response)));
        int perform = jsonObj.getInt("success");
        if (perform == 1) {
            return jsonObj;
        } else if (perform == 0) {
            Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
        } else {
            String text = perform == 3 ? " Ops! Your IP was blocked! " : " Time Out. ";
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        return null;
    }

    /** Fills the biller spinner from the billPay list of /billTitel. */
    private void loadBillers() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        encryptedData = encrypt(params);
        post("/billTitel", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = reply(response);
                    if (jsonObj != null) {
                        JSONArray billPay = jsonObj.getJSONArray("billPay");
                        billIds = new int[billPay.length()];
                        String[] titles = new String[billPay.length()];
                        for (int i = 0; i < billPay.length(); i++) {
                            billIds[i] = billPay.getJSONObject(i).getInt("id");
                            titles[i] = billPay.getJSONObject(i).getString("title");
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestBillPayActivity.this,
                                android.R.layout.simple_spinner_item, titles);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        billerSpinner.setAdapter(adapter);
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** On 1 the form starts again, as the SMS screen does. */
    private void sendBill() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_BILLID", String.valueOf(billIds[billerSpinner.getSelectedItemPosition()]));
        params.put("KEY_NUMBER", numberInput.getText().toString());
        params.put("KEY_AMOUNT", amountInput.getText().toString());
        params.put("KEY_PIN", pinInput.getText().toString());
        encryptedData = encrypt(params);
        post("/billPay", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = reply(response);
                    if (jsonObj != null) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestBillPayActivity.this, NewRequestBillPayActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_serviceId", serviceId);
                        intent.putExtra("KEY_serviceName", serviceName);
                        startActivity(intent);
                        NewRequestBillPayActivity.this.finish();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean validate(EditText input, TextInputLayout layout, String pattern, String error) {
        if (!input.getText().toString().matches(pattern)) {
            layout.setError(error);
            focusView(input);
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    public void cancelBillRequest(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPm.getInt("KEY_id", 0);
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
                Intent intent = new Intent(NewRequestBillPayActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        billerSpinner = (Spinner) findViewById(R.id.spinner_biller);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        numberInput = (EditText) findViewById(R.id.input_number);
        amountInput = (EditText) findViewById(R.id.input_amount);
        pinInput = (EditText) findViewById(R.id.input_pin);
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
        networkChecker = new NetworkChecker(getApplicationContext());
        if (networkChecker.isConnected()) {
            loadBillers();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /** A biller must be loaded; the checks stop at the first failure. */
    public void submitBill(View view) {
        if (billIds != null && billIds.length > 0
                && validate(numberInput, numberLayout, "\\d+", "Enter the bill account number")
                && validate(amountInput, amountLayout, "[1-9]\\d{0,8}", "Enter a valid amount")
                && validate(pinInput, pinLayout, "\\d+", "Enter your PIN")) {
            networkChecker = new NetworkChecker(getApplicationContext());
            if (networkChecker.isConnected()) {
                sendBill();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
