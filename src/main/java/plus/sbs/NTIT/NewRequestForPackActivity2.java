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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The package request form for the operator NewRequestForPackActivity1 chose: the operator's
 * packages to pick from, the number and the PIN. The request is sent under the service in
 * KEY_serviceId.
 */
public class NewRequestForPackActivity2 extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userLevel, secureLock, serviceId;
    private String baseUrl, userName, deviceId, brand;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private String serviceName, operatorId, operatorName;

    private ArrayList<AmountPackItem> packages = new ArrayList<>();
    private RecyclerView packageList;
    private TextView selectedText;
    private EditText numberInput, pinInput;
    private String selectedAmount;

    private String encryptedData;
    private Boolean connected = false;

    /** What a reply with success 1 does. */
    private interface OnSuccess {
        void run(JSONObject reply) throws Exception;
    }

    /**
     * Posts the encrypted params to path. Code 1 goes to onSuccess, 0 toasts the server's text,
     * and 2, 3 or any other code toast and send the user to FakeActivity.
     */
    private void post(String path, Map<String, String> params, final OnSuccess onSuccess) {
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(1, baseUrl + path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    JSONObject jsonObj = new JSONObject(new String(crypto.decrypt(response)));
                    int perform = jsonObj.getInt("success");
                    if (perform == 1) {
                        onSuccess.run(jsonObj);
                    } else if (perform == 0) {
                        Toast.makeText(getApplicationContext(), jsonObj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), perform == 3 ? " Ops! Your IP was blocked! " : " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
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

    /** Loads the operator's packages from /pkgList into the list. */
    private void loadPackages() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_OPERATOR", operatorId);
        post("/pkgList", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray pack = reply.getJSONArray("package");
                for (int i = 0; i < pack.length(); i++) {
                    JSONObject item = pack.getJSONObject(i);
                    packages.add(new AmountPackItem(item.getString("amount"), item.getString("offer")));
                }
                packageList.setAdapter(new AmountPackAdapter(NewRequestForPackActivity2.this, packages));
            }
        });
    }

    public void cancelRequest(View view) {
        finish();
    }

    /** Checks that a package is picked and the number and PIN are given, then sends /pkgRequest. */
    public void submitRequest(View view) {
        if (selectedAmount == null) {
            Toast.makeText(getApplicationContext(), "Choose a package", Toast.LENGTH_SHORT).show();
            return;
        }
        if (numberInput.getText().toString().trim().isEmpty()) {
            numberInput.setError("Enter Valid Number");
            return;
        }
        if (pinInput.getText().toString().isEmpty()) {
            pinInput.setError("Enter your PIN");
            return;
        }
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        if (!connected) {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_OPERATOR", operatorId);
        params.put("KEY_AMOUNT", selectedAmount);
        params.put("KEY_NUMBER", numberInput.getText().toString().trim());
        params.put("KEY_PIN", pinInput.getText().toString());
        post("/pkgRequest", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // The server's text under "error" tells the result; the dashboard then shows the
                // new balance.
                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity2);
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
        operatorId = intent.getStringExtra("KEY_operatorId");
        operatorName = intent.getStringExtra("KEY_operatorName");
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
                Intent intent = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);

        ((TextView) findViewById(R.id.tv_operator)).setText(operatorName + " > Choose Package:");
        selectedText = (TextView) findViewById(R.id.tv_selected_amount);
        numberInput = (EditText) findViewById(R.id.input_number);
        pinInput = (EditText) findViewById(R.id.input_pin);
        packageList = (RecyclerView) findViewById(R.id.recycler_view_pack);
        packageList.setLayoutManager(new LinearLayoutManager(this));
        // The tapped package's amount is the one sent.
        packageList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedAmount = packages.get(position).getAmount();
                selectedText.setText("Amount: " + selectedAmount + ", " + packages.get(position).getOffer());
            }
        }));
        if (connected) {
            loadPackages();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
