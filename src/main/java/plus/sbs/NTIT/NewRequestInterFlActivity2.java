/*
 * Shows the international operators for a country chosen on an earlier screen and opens the next
 * step for the operator the user taps. onCreate reads the session from the MyPref preferences and
 * the intent extras, and builds two tabs and the toolbar. It then calls loadOperators once, and
 * only if a connection is found. loadOperators posts an encrypted request. On success it fills
 * three parallel arrays and the operators list, asks cacheFlag to fetch any flag image not yet
 * stored, and binds a three-column grid. A tap reads the same index from the arrays and passes
 * that operator on, along with the service and country extras.
 */
package plus.sbs.NTIT;

import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.error.ANError;
import com.androidnetworking.AndroidNetworking;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestInterFlActivity2 extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userId, userLevel, secureLock, serviceId;
    private String baseUrl, userName, deviceId, brand, balance;
    private EasyRechargeDbHelper dbHelper;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private GridLayoutManager layoutManager;
    private RecyclerView operatorList;
    private ArrayList<OperatorItem> operators;
    private String serviceName, countryId, countryName;

    /**
     * Parallel arrays filled by loadOperators. Entry i of each array belongs to the same operator
     * and to item i of operators after a single load. They stay null until a reply with success 1
     * arrives.
     */
    private String[] operatorIds;
    private String[] operatorNames;
    private String[] operatorPids;
    private OperatorAdapter operatorAdapter;

    /**
     * Set by loadOperators before the request is queued, and read later by getParams when Volley
     * builds the request body.
     */
    private String encryptedData;
    /**
     * A flag is fetched from this prefix followed by the file name, e.g. testoperator.png.
     */
    private String flagBaseUrl = "https://cdn.example/img/flags/";
    private Boolean connected = false;

    /**
     * Makes sure a PNG for the given name exists in the app's images folder on external storage,
     * and creates the folder when it is missing. A download starts only when the file is absent
     * and more than 1 MB is free. A file that already exists is not downloaded again.
     */
    private void cacheFlag(String flagName) {
        String flagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/" + getApplicationContext().getPackageName() + "/images";
        File dir = new File(flagDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = flagName + ".png";
        File file = new File(flagDirectory + "/" + fileName);
        if (!file.exists()) {
            // freeStorageMb returns megabytes, so this test asks for more than 1 MB of free space.
            if (freeStorageMb() > 1.0) {
                downloadFlag(flagDirectory, flagName);
            } else {
                Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an asynchronous AndroidNetworking download into flagDirectory/flagName.png. Nothing
     * is done on success. On error the target file is deleted, so cacheFlag finds it absent and
     * tries again on a later load.
     */
    private void downloadFlag(final String flagDirectory, String flagName) {
        final String fileName = flagName + ".png";
        AndroidNetworking.download(flagBaseUrl + fileName, flagDirectory, fileName).build().startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {

            }

            @Override
            public void onError(ANError error) {
                // Remove a partially downloaded file
                String filePath = flagDirectory + "/" + fileName;
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }

        });
    }

    /**
     * Sends the user name, level and country id, encrypted, to baseUrl + /intOptList and builds
     * the operator grid from the reply. The decrypted reply is JSON whose integer success picks
     * the branch. 1 lists the operators and 0 shows No Operator. 2, 3 and any other value show a
     * message and restart at FakeActivity in a cleared task.
     */
    private void loadOperators() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_COUNTRY", countryId);
        // The map's toString form, such as {KEY_USERNAME=..., KEY_USERLEVEL=..., KEY_COUNTRY=...},
        // is encrypted and encoded; key order follows HashMap. If this throws, a toast is shown
        // and the request below is still sent with whatever encryptedData holds at that point.
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
        // The dialog cannot be cancelled, so it covers the screen until a response or error
        // callback dismisses it.
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, baseUrl + "/intOptList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    // Any failure in decrypting or parsing, including a missing success or
                    // oparator key, goes to the catch below, which dismisses the dialog and shows
                    // the exception text.
                    String decryptedData = new String(crypto.decrypt(response));
                    JSONObject jsonObj = new JSONObject(decryptedData);
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        JSONArray oparator = jsonObj.getJSONArray("oparator");
                        operatorIds = new String[oparator.length()];
                        operatorNames = new String[oparator.length()];
                        operatorPids = new String[oparator.length()];
                        for(int i = 0; i < oparator.length(); i++) {
                            JSONObject operatorObj = oparator.getJSONObject(i);
                            operatorIds[i] = operatorObj.getString("oid");
                            operatorNames[i] = operatorObj.getString("name");
                            operatorPids[i] = operatorObj.getString("pid");
                            // The flag name is the operator name in lower case with all spaces
                            // removed. For example, Test Operator becomes testoperator, which is
                            // fetched as testoperator.png.
                            cacheFlag(operatorNames[i].toLowerCase().replaceAll(" ", ""));
                            // Items are appended, so each successful load adds to whatever
                            // operators already holds.
                            operators.add(new OperatorItem(operatorIds[i], operatorNames[i]));
                        }
                        // Initialize a new instance of RecyclerView Adapter instance
                        operatorAdapter = new OperatorAdapter(NewRequestInterFlActivity2.this , operators);
                        // Set the adapter for RecyclerView
                        operatorList.setAdapter(operatorAdapter);
                        operatorAdapter.notifyDataSetChanged();
                        TextView textView = (TextView) findViewById(R.id.tv_operator);
                        // The heading reads, for example, Nepal > Choose Operator:.
                        textView.setText(countryName + " > Choose Operator:");
                        progressDialog.dismiss();
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(NewRequestInterFlActivity2.this, "No Operator", Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops this activity and the rest of
                        // the back stack, so Back cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestInterFlActivity2.this, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(NewRequestInterFlActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }){
            // Volley calls this when it builds the POST body, so encryptedData must already be
            // set. Only the user key, the device id and the encrypted blob are sent as plain form
            // fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Sets a 120 000 ms timeout with zero retries. The request is sent once, and the error
        // callback runs if no reply arrives within two minutes.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Returns the space available on the primary external storage volume, in megabytes. For
     * example, 512 free blocks of 4096 bytes give 2 097 152 bytes, which is 2.0 MB.
     */
    private float freeStorageMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        // Before SDK 18 only the int getters exist. The product is taken in long
        // so large volumes don't overflow int, e.g. 4096 × 1 000 000 = 4.096e9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }
        // Dividing as a float keeps fractions, so 1.5 MB still passes the > 1.0 test in cacheFlag.
        return bytesAvailable / (1024.0f * 1024.0f);
    }

    /**
     * The order of steps matters here. operators must exist before loadOperators appends to it,
     * and progressDialog and operatorList must be set before it runs, because its callbacks use
     * both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_inter_fl_activity2);
        dbHelper = new EasyRechargeDbHelper(this);
        operators = new ArrayList<>();
        // Session values come from the MyPref preferences. A missing string is null and a missing
        // int is 0, so a missing lock value shows the no_security icon.
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPm.getInt("KEY_id", 0);
        userName = sharedPm.getString("KEY_userName", null);
        userLevel = sharedPm.getInt("KEY_type", 0);
        deviceId = sharedPm.getString("KEY_deviceId", null);
        brand = sharedPm.getString("KEY_brand", null);
        balance = sharedPm.getString("KEY_balance", null);
        baseUrl = sharedPm.getString("KEY_url", null);
        secureLock = sharedPm.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");
        countryName = intent.getStringExtra("KEY_countryName");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        tabHost.setup();

        // The first tab is keyed and labelled with the service name passed in the intent.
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
                // Home goes back to SecondActivity with the user key and clears the task, so this
                // screen leaves the back stack.
                Intent intent = new Intent(NewRequestInterFlActivity2.this, SecondActivity.class);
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
        // Both objects are built with this activity and the user key for their effects; no
        // reference to them is kept.
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
        // Three operator cells per row.
        layoutManager = new GridLayoutManager(this, 3);
        operatorList = (RecyclerView) findViewById(R.id.recycler_view_operator);
        operatorList.setHasFixedSize(true);
        operatorList.setLayoutManager(layoutManager);
        // The connection is checked only once, here. When offline, the grid stays empty because
        // nothing in this code calls loadOperators again.
        if (connected) {
            loadOperators();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
        }
        operatorList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the parallel arrays, which line up with the grid items as
                // filled by a single load.
                String operatorCode = operatorIds[position];
                String operatorName = operatorNames[position];
                String operatorPid = operatorPids[position];
                Intent intent = new Intent(NewRequestInterFlActivity2.this, NewRequestInterFlActivity3.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_serviceId", serviceId);
                intent.putExtra("KEY_serviceName", serviceName);
                intent.putExtra("KEY_countryId", countryId);
                intent.putExtra("KEY_countryName", countryName);
                intent.putExtra("KEY_operatorCode", operatorCode);
                intent.putExtra("KEY_operatorName", operatorName);
                intent.putExtra("KEY_pId", operatorPid);
                startActivity(intent);
            }
        }));
    }
}
