/*
 * Shows a three-column grid of package operators fetched from the server and opens
 * NewRequestForPackActivity2 for the operator the user taps. onCreate reads session values from
 * the "MyPref" preferences and the launching intent, builds the tabs, toolbar and progress dialog,
 * then calls loadOperators once if a connection was detected. loadOperators posts a
 * Crypto-processed payload to apiUrl + "/pkgOptList" and, on success code 1, fills the parallel
 * operatorIds and operatorNames arrays and the operators list that backs the adapter. For each
 * operator it calls cacheFlagImage, which downloads a missing "<name>.png" flag into the app's
 * external images folder when getFreeSpaceMb reports more than 1 MB free.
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
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestForPackActivity1 extends AppCompatActivity {
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private OperatorAdapter operatorAdapter;
    private ArrayList<OperatorItem> operators;
    private Toolbar toolbar;

    /**
     * Prefix for flag downloads; downloadFlagImage appends the file name, so the name "mobileone"
     * is fetched from this prefix plus "mobileone.png".
     */
    private String flagBaseUrl = "https://cdn.example/img/flags/";

    /**
     * Read from KEY_lock in onCreate; only the value 1 selects the secure toolbar icon, and any
     * other value, including the default 0, selects no_security.
     */
    private int lockStatus;
    private String userKey, brand, balance, userName, serviceName;

    private EasyRechargeDbHelper dbHelper;

    SharedPreferences pref;
    private int userId;
    private String deviceId;
    private int userType;

    /**
     * Taken from the launching intent with default 0 and passed on unchanged to the next screen.
     */
    private int serviceId;
    /**
     * Replaced with new arrays on each successful response, so stale entries from an earlier load
     * never remain in them.
     */
    private String[] operatorIds;
    private String[] operatorNames;

    /**
     * Built in onCreate before loadOperators runs and made non-cancelable, so it stays up until a
     * response or error handler dismisses it.
     */
    private ProgressDialog progressDialog;
    // Connection detector class
    private NetworkChecker connectionDetector;
    /**
     * Checked once in onCreate; it decides whether loadOperators is called at all.
     */
    private Boolean isConnected = false;
    /**
     * apiUrl is the base from KEY_url with the endpoint path appended; encryptedData is set by
     * loadOperators before the request and read later by getParams.
     */
    private String apiUrl, encryptedData;

    private void cacheFlagImage(String imageName) {
        // Builds <external storage>/Android/data/<package name>/images, the directory shared with
        // downloadFlagImage.
        final String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext()
                .getPackageName() + "/images";
        File file = new File(sdCard);
        if (!file.exists()) {
            // Creates the folder and any missing parents so the download has a target directory.
            file.mkdirs();
        }
        File imageFile = new File(sdCard + "/" + imageName + ".png");
        // A file already at this path counts as cached, so each flag is downloaded at most once
        // while the file stays.
        if (!imageFile.exists()) {
            // Only download when more than 1 MB is free
            if (getFreeSpaceMb() > 1) {
                downloadFlagImage(sdCard, imageName);
            } else {
                Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an asynchronous download and returns at once; the file appears later at
     * sdCard/fileName.
     */
    private void downloadFlagImage(String sdCard, String imageName) {
        final String fileName = imageName + ".png";
        AndroidNetworking.download(flagBaseUrl + fileName, sdCard, fileName).build().startDownload(new DownloadListener() {
            // Nothing to do on success because the library has already written the file to the
            // requested path.
            @Override
            public void onDownloadComplete() {
            }

            // Remove a partially written file when the download fails
            @Override
            public void onError(ANError error) {
                // Deleting the leftover matters because cacheFlagImage treats any existing file as
                // cached and would never retry it.
                File partialFile = new File(sdCard + "/" + fileName);
                if (partialFile.exists()) {
                    partialFile.delete();
                }
            }
        });
    }

    /**
     * Sends the user name and level to the server, then builds the grid from the reply; the work
     * after the request runs in the Volley callbacks, not in this method.
     */
    private void loadOperators() {
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a missing preference (null) into the text "null" rather than
        // failing.
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        try {
            Crypto crypto = new Crypto();
            // The HashMap's toString text, for example "{KEY_USERNAME=demo, KEY_USERLEVEL=2}" with
            // key order set by the map, is what gets passed to Crypto.encrypt.
            byte[] encrypted = crypto.encrypt(params.toString());
            encryptedData = Crypto.encode(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        // Make a new request
        StringRequest request = new StringRequest(Request.Method.POST, apiUrl + "/pkgOptList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing first means the dialog is closed whichever success code or exception
                // follows.
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    byte[] decrypted = crypto.decrypt(response);
                    // Decoded with the platform default charset.
                    String decryptedString = new String(decrypted);
                    JSONObject jsonResponse = new JSONObject(decryptedString);
                    // getInt throws when the key is missing or not numeric, which lands in the
                    // catch below.
                    int success = jsonResponse.getInt("success");
                    if (success == 1) {
                        JSONArray jsonArrayObj = jsonResponse.getJSONArray("oparator");
                        // Both arrays are sized from the response. Index i in operatorIds and
                        // operatorNames matches position i in operators, and the click listener in
                        // onCreate relies on that.
                        operatorIds = new String[jsonArrayObj.length()];
                        operatorNames = new String[jsonArrayObj.length()];
                        for (int i = 0; i < jsonArrayObj.length(); i++) {
                            JSONObject jsonObject = jsonArrayObj.getJSONObject(i);
                            operatorIds[i] = jsonObject.getString("id");
                            operatorNames[i] = jsonObject.getString("name");
                            // Lowercases the name and strips spaces to form the flag file name,
                            // e.g. "Mobile One" becomes "mobileone" and is cached as
                            // "mobileone.png".
                            cacheFlagImage(operatorNames[i].toLowerCase().replaceAll(" ", ""));
                            // Appended to the list held by this activity, which is the same list
                            // handed to the adapter below.
                            operators.add(new OperatorItem(operatorIds[i], operatorNames[i]));
                        }
                        operatorAdapter = new OperatorAdapter(NewRequestForPackActivity1.this, operators);
                        recyclerView.setAdapter(operatorAdapter);
                        operatorAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "No Operator", Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestForPackActivity1.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestForPackActivity1.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestForPackActivity1.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestForPackActivity1.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures and for the timeout set by the retry policy below.
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity1.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Waits up to 120000 ms, that is 120 seconds, with 0 retries, so the 1.0 backoff
        // multiplier never comes into play.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        // Add a request to your RequestQueue
        requestQueue.add(request);
    }

    /**
     * Returns free external storage in megabytes as available blocks times block size, e.g. 512
     * blocks of 4096 bytes gives 2097152 bytes, which is 2.0 MB.
     */
    private float getFreeSpaceMb() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize;
        final long availableBlocks;
        // The long getters exist from API 18 (JELLY_BEAN_MR2); older devices fall back to the int
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // Dividing by a float gives fractional megabytes, so 1.5 MB free still passes the check in
        // cacheFlagImage that needs more than 1.
        return (availableBlocks * blockSize) / (1024f * 1024f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: preferences and intent extras must be read before the tabs, toolbar
        // and request use them, and the dialog and recycler view must exist before loadOperators
        // runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity1);
        dbHelper = new EasyRechargeDbHelper(this);
        operators = new ArrayList<>();

        // Missing keys fall back to 0 or null; apiUrl being null would make the request URL begin
        // with "null".
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        balance = pref.getString("KEY_balance", null);
        apiUrl = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        // Get data from intent
        Intent intent = getIntent();
        // getting attached intent data
        userKey = intent.getStringExtra("KEY_userKey");
        // A missing extra gives 0, which is forwarded as is.
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        // The first tab is tagged and labeled with serviceName and shows tab1; the second shows
        // tab2 under "Reports".
        TabHost tab_host = (TabHost) findViewById(R.id.tabHost);
        tab_host.setup();
        //Create tabs
        //Tab 1
        TabHost.TabSpec tab_view1 = tab_host.newTabSpec(serviceName);
        tab_view1.setContent(R.id.tab1);
        tab_view1.setIndicator(serviceName);
        tab_host.addTab(tab_view1);
        //Tab 2
        TabHost.TabSpec tab_view2 = tab_host.newTabSpec("Reports");
        tab_view2.setContent(R.id.tab2);
        tab_view2.setIndicator("Reports");
        tab_host.addTab(tab_view2);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = toolbar.findViewById(R.id.image_view_secure);
        // Picks the lock icon from lockStatus as described on the field.
        if (lockStatus == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button opens SecondActivity with the user key and clears the task, so this
        // screen is not returned to with back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestForPackActivity1.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionDetector = new NetworkChecker(getApplicationContext());
        // SessionTracker and ServiceListPresenter below are constructed only for their
        // constructors' effects; neither instance is kept.
        isConnected = connectionDetector.isConnected();
        // session manager
        new SessionTracker(this, userKey);
        // ServiceListPresenter class instance
        new ServiceListPresenter(this, userKey);

        // Three columns per row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView = findViewById(R.id.recycler_view_operator_pack);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The only call to loadOperators; without a connection the grid stays empty and only a
        // toast is shown.
        if (isConnected) {
            loadOperators();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // Item clicks are handled through touch events on the recycler view rather than in the
        // adapter.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Getting data from recyclerView
                String operatorId = operatorIds[position];
                // Relies on position i in the grid matching index i in both arrays, as set up in
                // loadOperators.
                String operatorName = operatorNames[position];

                // Starting the next request screen for the selected operator
                Intent next = new Intent(NewRequestForPackActivity1.this, NewRequestForPackActivity2.class);
                // Carries the session key and service details forward along with the chosen
                // operator.
                next.putExtra("KEY_userKey", userKey);
                next.putExtra("KEY_serviceId", serviceId);
                next.putExtra("KEY_serviceName", serviceName);
                next.putExtra("KEY_operatorId", operatorId);
                next.putExtra("KEY_operatorName", operatorName);
                startActivity(next);
            }
        }));
    }
}
