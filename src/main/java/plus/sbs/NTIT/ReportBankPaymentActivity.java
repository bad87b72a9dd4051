/*
 * Shows a user's bank payment records in a list and opens a detail dialog for a tapped row.
 * onCreate reads the server base url, device id, user name, title and lock flag from MyPref and
 * takes the user key from the launching intent. It then builds two tabs, the toolbar and the list,
 * and posts one fetch to run after the current UI work. fetchReports posts the key, device and
 * user name, passes the reply through Crypto.decrypt, and on success code 1 fills parallel arrays
 * and the adapter's list with one entry per record. The row click listener later reads those
 * arrays by position.
 */
package plus.sbs.NTIT;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * reports feeds the adapter, while the parallel arrays keep the same records for the detail
 * dialog. Index i in each array and position i in reports refer to the same record, because
 * reports starts empty in onCreate and is filled in the same loop as the arrays.
 */
public class ReportBankPaymentActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Boolean isConnected = false;
    protected Handler handler;
    private RecyclerView recyclerView;
    private BankPayAdapter adapter;
    private ArrayList<BankPayItem> reports;
    /**
     * These arrays are sized to the latest report array and stay null until a fetch returns
     * success code 1.
     */
    private String[] amounts, charges, details, notes, updatedDates, createdDates, shortNames;
    private int[] statuses;
    private String userKey, deviceId, url, brand, userName;
    /**
     * A value of 1 selects the secure toolbar icon; any other value, including the default 0 when
     * the key is missing, selects the other icon.
     */
    private int lockState;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;
    private EasyRechargeDbHelper dbHelper;

    // fetch bank payment reports
    private void fetchReports(){
        // The non-cancelable dialog covers the screen until one of the callbacks below dismisses
        // it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, (url + "/payReport"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            // Any exception from decrypting or from JSON parsing is caught below,
                            // and its text is shown in a toast.
                            String decodeResponse = new String(crypto.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decodeResponse);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("report");
                                // Every array is reallocated to the record count, for example
                                // length 3 for 3 records, and filled in the same loop that appends
                                // to reports, so array index and list position line up.
                                amounts = new String[jsonArray.length()];
                                charges = new String[jsonArray.length()];
                                details = new String[jsonArray.length()];
                                notes = new String[jsonArray.length()];
                                updatedDates = new String[jsonArray.length()];
                                createdDates = new String[jsonArray.length()];
                                shortNames = new String[jsonArray.length()];
                                statuses = new int[jsonArray.length()];
                                // A record that lacks any of the eight keys throws out of the
                                // loop. Records before it have already been appended to reports,
                                // but notifyDataSetChanged is not reached.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject report = jsonArray.getJSONObject(i);
                                    amounts[i] = report.getString("amount");
                                    charges[i] = report.getString("charge");
                                    details[i] = report.getString("details");
                                    notes[i] = report.getString("note");
                                    updatedDates[i] = report.getString("updated");
                                    createdDates[i] = report.getString("created");
                                    shortNames[i] = report.getString("short_name");
                                    statuses[i] = report.getInt("status");
                                    reports.add(new BankPayItem(amounts[i], charges[i], details[i], notes[i], updatedDates[i], createdDates[i], shortNames[i], statuses[i]));
                                }
                                // The list is refreshed once after the loop rather than once per
                                // added item.
                                adapter.notifyDataSetChanged();
                            } else if(success == 0){
                                // Code 0 keeps this screen and shows the server's error text.
                                // Codes 2 and 3, and any other value, start FakeActivity as the
                                // root of a fresh task.
                                String errorMessage = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                                // CLEAR_TASK with NEW_TASK drops this activity from the back
                                // stack, so Back from FakeActivity does not return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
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
                        // Connection errors and the 120000 ms timeout land here; the retry policy
                        // below allows zero retries, so nothing is resent.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("KEY_USERKEY", userKey);
                map.put("KEY_DEVICE", deviceId);
                map.put("KEY_USERNAME", userName);
                return map;
            }

        };
        // A new request queue is created for each fetch.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        int socketTimeout = 120000; // 2 minutes
        // Sets a 120000 ms timeout, zero retries and a backoff multiplier of 1.0.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(policy); // time out

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bank_payment);
        dbHelper = new EasyRechargeDbHelper(this);
        handler = new Handler();
        // Created before the adapter, so the adapter and fetchReports share this one list.
        reports = new ArrayList<>();

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Bank Report");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Bank Report");
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        // A missing string key reads as null, and a missing lock key reads as 0.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        url = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // userKey comes only from the intent, not from preferences; it is forwarded to
        // SecondActivity, SessionTracker, ServiceListPresenter and the fetch.
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar  = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        // The lock icon view sits inside the toolbar layout, so it is looked up on the toolbar.
        ImageView lockImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if(lockState == 1){
            lockImage.setImageResource(R.drawable.secure);
        }else{
            lockImage.setImageResource(R.drawable.no_security);
        }

        // Tool bar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is replaced with a home icon, and the navigation listener below handles its
        // clicks.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts SecondActivity with the same user key and clears the task, so this screen
                // is not kept behind it.
                Intent intent = new Intent(ReportBankPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(ReportBankPaymentActivity.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is sampled once here; the posted fetch uses this value and no later check
        // is made.
        isConnected = connectionChecker.isConnected();

        // Neither object is stored in a field, so whatever they do happens through their
        // constructors.
        new SessionTracker(ReportBankPaymentActivity.this,userKey);
        new ServiceListPresenter(this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bank_pay);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new BankPayAdapter(this, reports);
        recyclerView.setAdapter(adapter);

        // post queues the runnable on the UI thread's message queue, so the fetch and its progress
        // dialog start only after onCreate has finished.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(isConnected){
                    fetchReports();
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // On recycler item click
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows exist only for records that were written into these arrays in the same
                // loop, so each visible row's position has matching entries.
                String amount = amounts[position];
                String charge = charges[position];
                String detail = details[position];
                String note = notes[position];
                String update = updatedDates[position];
                String create = createdDates[position];
                String shortName = shortNames[position];
                int status = statuses[position];

                final Dialog dialog = new Dialog(ReportBankPaymentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_details_bank_payment);
                // The window first fills both dimensions. After show, its attributes are copied
                // and the height set to wrap content, so the final dialog is full width and only
                // as tall as its contents.
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Not cancelable, so Back and taps outside do not close it; only the close button
                // does.
                dialog.setCancelable(false);
                dialog.show();

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

                TextView titleText = (TextView) dialog.findViewById(R.id.tv_service);
                TextView shortNameText = (TextView) dialog.findViewById(R.id.tv_acc_number);
                TextView amountText = (TextView) dialog.findViewById(R.id.tv_amount);
                TextView chargeText = (TextView) dialog.findViewById(R.id.tv_charge);
                TextView statusText = (TextView) dialog.findViewById(R.id.tv_status);
                TextView submitDate = (TextView) dialog.findViewById(R.id.tv_submit);
                TextView updateDate = (TextView) dialog.findViewById(R.id.tv_update);
                TextView noteText = (TextView) dialog.findViewById(R.id.tv_note);
                TextView detailText = (TextView) dialog.findViewById(R.id.tv_details);
                Button close = (Button) dialog.findViewById(R.id.btn_close);

                titleText.setText("Bank Payment Details");
                shortNameText.setText(shortName);
                amountText.setText(amount);
                chargeText.setText(charge);
                submitDate.setText(create);
                updateDate.setText(update);
                noteText.setText(note);
                detailText.setText(detail);

                // Only statuses 0, 4 and 5 get labels; any other value leaves the status view with
                // the text and color from the dialog layout.
                if (status == 0) {
                    statusText.setText("Pending");
                    statusText.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.pending_color));
                }

                if (status == 4) {
                    statusText.setText("Complete");
                    statusText.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.completed_color));
                }

                if (status == 5) {
                    statusText.setText("Cancel");
                    statusText.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.canceled_color));
                }

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the dialog leaves the list and the arrays unchanged.
                        dialog.dismiss();
                    }
                });

            }
        }));
    }
}
