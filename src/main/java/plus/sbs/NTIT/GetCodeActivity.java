/*
 * Requests a code from the server for the signed-in user and shows it with copy and reload
 * actions. onCreate reads the server address, device id, brand, user name and lock state from the
 * "MyPref" preferences and the user key from the launching Intent, sets up two tabs and the
 * toolbar, checks connectivity once and, if connected, calls loadCode. loadCode posts the user
 * key, device id and user name to url + "/getCode", decrypts the reply as JSON and branches on its
 * "success" value to show the code, show an error, or start FakeActivity in a cleared task. The
 * progress dialog is shared by loadCode, its two callbacks and onDestroy.
 */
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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetCodeActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    /**
     * url is the server base address from preferences, with "/getCode" appended per request;
     * userKey comes from the launching Intent rather than preferences and is passed on by the
     * navigation button and by reload.
     */
    private String url, deviceId, brand,userKey,userName;
    private EasyRechargeDbHelper dbHelper;
    /**
     * Set once in onCreate from NetworkChecker and not updated afterwards.
     */
    private NetworkChecker connectivity; private Boolean connected = false;
    private Toolbar toolbar;
    private TextView codeView,errorView;
    private LinearLayout codeLayout;

    /**
     * Read from the "KEY_lock" preference; 1 selects the secure toolbar icon, and any other value,
     * including the default 0, selects the no_security icon.
     */
    private int lockState;
    private Button reloadButton;
    /**
     * Shows the blocking dialog and queues one POST; the result is handled later in the listener
     * callbacks on the main thread. It relies on progressDialog, url and the view fields being
     * set, which onCreate does before calling it.
     */
    private void loadCode(){

        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"/getCode",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            // The reply body is decrypted with Crypto and parsed as JSON; a
                            // decrypt failure, malformed JSON or a missing "success" key throws
                            // and is handled by the catch below.
                            String decrypted = new String((crypto.decrypt(response)));
                            JSONObject jsonObject = new JSONObject(decrypted);
                            int success = jsonObject.getInt("success");
                            // Success 1 reveals the code layout and the reload button, then puts
                            // the "otpCode" value into codeView for copyCode to read.
                            if (success==1) {
                                codeLayout.setVisibility(View.VISIBLE);
                                reloadButton.setVisibility(View.VISIBLE);
                                String code = jsonObject.getString("otpCode");
                                codeView.setText(code);

                            }else if(success == 0){
                                // Success 0 shows the server's "error" text twice: as a toast and
                                // in the now visible errorView.
                                errorView.setVisibility(View.VISIBLE);
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
                                errorView.setText(error);
                            }
                            else if (success == 2) {
                                // Success 2, success 3 and any other value all end the same way,
                                // by starting FakeActivity; only the toast differs, with 3 getting
                                // the blocked-IP message.
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                                // CLEAR_TASK together with NEW_TASK starts FakeActivity as the
                                // root of a cleared task, so Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                GetCodeActivity.this.startActivity(intent);}
                            else if (success == 3) {
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                GetCodeActivity.this.startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                GetCodeActivity.this.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any exception from decrypting or parsing ends here, and its text is
                            // shown as a toast.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progressDialog.dismiss();
                        // Volley failures such as no connection, the 120 s timeout or an error
                        // status arrive here instead of onResponse; the dialog is closed and the
                        // error text toasted.
                        Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }
        };
        // Volley.newRequestQueue creates and starts a new queue on every call of loadCode.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Timeout 120000 ms, 0 retries, backoff multiplier 1.0: a single attempt, and a reply
        // slower than two minutes goes to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(stringRequest);
    }
    /**
     * Copies whatever codeView currently shows; before a successful load that is the layout's
     * initial text, which is still copied and still confirmed with the toast.
     */
    public void copyCode(View v){
        String code = codeView.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", code);
        clipboard.setPrimaryClip(clip);

        // Display a message on screen
        Toast.makeText(getApplicationContext(), "Code Copied", Toast.LENGTH_SHORT).show();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_code);
        dbHelper = new EasyRechargeDbHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be cancelled by the user, so only the response or error callback, or
        // onDestroy, closes it.
        progressDialog.setCancelable(false);
        // TabHost.setup() has to run before addTab on a TabHost obtained through findViewById.
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Get Code");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Get Code");
        host.addTab(spec);
        //Tab 2
        TabHost.TabSpec spec3 = host.newTabSpec("Reports");
        spec3.setContent(R.id.tab2);
        spec3.setIndicator("Reports");
        host.addTab(spec3);
        //get data from shared preferences
        SharedPreferences getPrefs = getSharedPreferences("MyPref",
                MODE_PRIVATE);
        // Missing preferences leave these fields null and lockState at 0.
        userName = getPrefs.getString("KEY_userName", null);
        deviceId = getPrefs.getString("KEY_deviceId", null);
        brand = getPrefs.getString("KEY_brand", null);
        url = getPrefs.getString("KEY_url",null);
        lockState = getPrefs.getInt("KEY_lock",0);

        //get userKey from previous page
        userKey = getIntent().getStringExtra("KEY_userKey");
        //toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView)toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1){
            imageView.setImageResource(R.drawable.secure);
        }
        else {
            imageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Navigation opens SecondActivity with the same user key and clears the current task, so
        // this screen is not kept.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetCodeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                GetCodeActivity.this.startActivity(intent);
            }
        });
        connectivity = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, here. With no connection nothing is requested and the
        // screen stays empty.
        connected = connectivity.isConnected();
        // The two instances are created with this activity and the user key and are not stored in
        // fields.
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this,userKey);
        codeView = (TextView) findViewById(R.id.tv_code);
        codeLayout = (LinearLayout) findViewById(R.id.my_ll);
        reloadButton = (Button) findViewById(R.id.btn_reload);
        errorView = (TextView) findViewById(R.id.tv_error);
        //check Net
        if (connected)
        {
            // loadCode uses progressDialog, created above, and url, read from preferences above,
            // so it has to stay after both.
            loadCode();
        }
        else{
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A screen that ends, or is recreated, while its code request is pending takes its dialog
     * along, so the window does not leak and the late reply finds it closed.
     */
    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Starts a fresh instance with the same user key and no flags, so this one stays below it on
     * the back stack; the new instance repeats onCreate, including the connectivity check and the
     * request.
     */
    public void reload(View v) {
        Intent intent = new Intent(GetCodeActivity.this, GetCodeActivity.class);
        intent.putExtra("KEY_userKey",userKey);
        startActivity(intent);
    }
}
