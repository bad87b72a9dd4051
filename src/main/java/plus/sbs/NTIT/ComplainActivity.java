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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's complaints from /complainList, shown through ComplainAdapter (a row tap opens
 * ChatActivity), and a button to ComplainNewActivity.
 */
public class ComplainActivity extends AppCompatActivity {

    /** The session key of the open list, read by ComplainAdapter when a complaint's chat opens. */
    public static String userKey;

    private String url, deviceId, brand, userName, encryptedData;
    private int userLevel, lockState;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker connectivity;
    private Boolean connected = false;
    private RecyclerView recyclerView;
    private ArrayList<ComplainItem> complains;
    private ComplainAdapter adapter;

    private void loadComplains() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        StringRequest stringRequest = new StringRequest(1, url + "/complainList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            String decrypted = new String(crypto.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decrypted);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("complains");
                                complains.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    complains.add(new ComplainItem(jo.getString("id"), jo.getString("subject"),
                                            jo.getString("category"), jo.getString("time"),
                                            jo.getString("type"), jo.getInt("status")));
                                }
                                adapter.notifyDataSetChanged();
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Complains");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Complains");
        host.addTab(spec);
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        host.addTab(spec2);

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        lockState = pref.getInt("KEY_lock", 0);

        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1) {
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        new SessionTracker(this, userKey);

        complains = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_complain);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ComplainAdapter(this, complains, recyclerView);
        recyclerView.setAdapter(adapter);

        Button newButton = (Button) findViewById(R.id.btn_new_complain);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, ComplainNewActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }
        });

        connectivity = new NetworkChecker(getApplicationContext());
        connected = connectivity.isConnected();
        if (connected) {
            loadComplains();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
