/*
 * Shows a reseller's last-month report on an Android screen. onCreate reads session values from
 * the "MyPref" preferences and the launching intent, builds two tabs and the toolbar, adds the
 * table's header row, and calls loadLastMonthReport only when a connection is reported. That
 * method encrypts the user name and level, posts them with the user key and device id to url +
 * "/lastMonth" through Volley, then decrypts the JSON reply. On success code 1 it adds one table
 * row per report entry and fills the summary totals. Fields carry state between these steps: url,
 * userKey, deviceId and encryptedData must be set before the request is sent, and tableTotalReport
 * must be bound by addHeaderRow before any response adds rows.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportLastMonthActivity extends AppCompatActivity {
    private Toolbar toolBar;
    private TextView resellerView, totalCostView, cashBalanceView, totalView, totalReceiveView, totalReturnView, balanceView;
    /**
     * url, brand, userName and deviceId come from shared preferences and userKey from the intent;
     * encryptedData is computed in loadLastMonthReport and read later by the request's getParams.
     */
    private String userKey, brand, userName, deviceId, url, serviceName, encryptedData;
    /**
     * totalCost starts at the int field default of 0 and only grows as report rows are summed; it
     * is not reset anywhere in this class.
     */
    private int userType, securityLevel, transfer, returned, balance, totalCost, total, netTransfer;
    /**
     * Parallel arrays: index i in each holds the service id, amount and cost of the i-th report
     * entry.
     */
    private int[] serviceIds, amounts, costs;
    private TableLayout tableTotalReport;
    private NetworkChecker networkChecker;
    private Boolean isOnline = false;
    private EasyRechargeDbHelper serviceDb;
    private ProgressDialog progressDialog;

    /**
     * Sends one encrypted POST for the last-month figures; all UI updates happen later on Volley's
     * response or error callback, not in this method.
     */
    private void loadLastMonthReport() {
        // The map's toString form, for example {KEY_USERNAME=ali, KEY_USERLEVEL=2} with key order
        // set by HashMap, is the exact text that gets encrypted.
        final Map<String, String> postParams = new HashMap<>();
        postParams.put("KEY_USERNAME", userName);
        postParams.put("KEY_USERLEVEL", String.valueOf(userType));
        try {
            // If encryption throws, a toast shows the exception and encryptedData keeps its
            // earlier value (null on the first call), yet the request below is still built and
            // sent.
            encryptedData = Crypto.encode(new Crypto().encrypt(postParams.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so the success, exception and error paths each dismiss it.
        progressDialog.show();
        StringRequest lastMonthReport = new StringRequest(Request.Method.POST, url+"/lastMonth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            //Decrypt Here
                            Crypto crypto = new Crypto();
                            String decryptedResponse = new String(crypto.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decryptedResponse);
                            // Code 0 does nothing beyond closing the dialog; 1 fills the report;
                            // 2, 3 and any other code show a toast and restart at FakeActivity.
                            int success = jsonObject.getInt("success");
                            switch (success) {
                                case 0:

                                    break;
                                case 1:
                                    transfer = jsonObject.getInt("transfer");
                                    returned = jsonObject.getInt("return");
                                    balance = jsonObject.getInt("balance");

                                    JSONArray jsonArray = jsonObject.getJSONArray("report");
                                    if (!jsonArray.equals(null)) {
                                        // Arrays are sized to the entry count; an empty report
                                        // adds no rows and leaves totalCost at its current value.
                                        serviceIds = new int[jsonArray.length()];
                                        amounts =  new int[jsonArray.length()];
                                        costs = new int[jsonArray.length()];
                                        for (int i=0; i<jsonArray.length(); i++) {
                                            JSONObject reportObject = jsonArray.getJSONObject(i);
                                            serviceIds[i] = reportObject.getInt("service_id");
                                            amounts[i] = reportObject.getInt("amount");
                                            costs[i] = reportObject.getInt("cost");
                                            // Example: costs 50 and 30 give totalCost 80 after the
                                            // loop.
                                            totalCost = totalCost + costs[i];

                                            //FIND SERVICE NAME
                                            Cursor cursor = serviceDb.getServiceTitles(String.valueOf(serviceIds[i]));
                                            // When several titles match the id, the last one read
                                            // is shown; with none, the id itself.
                                            serviceName = String.valueOf(serviceIds[i]);
                                            if (cursor.getCount() > 0) {
                                                while (cursor.moveToNext()) {
                                                    serviceName = cursor.getString(0);
                                                }
                                            }
                                            // Closed on every iteration so one cursor per entry is
                                            // not left open.
                                            cursor.close();
                                            //DYNAMICALLY ADD ROWS
                                            TableRow tableRow = new TableRow(ReportLastMonthActivity.this);
                                            tableRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                            // Rows alternate by index: i = 0 is white, i = 1 uses
                                            // odd_row_color, i = 2 white again.
                                            if (i % 2 != 0) tableRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                            else tableRow.setBackgroundColor(Color.WHITE);

                                            TextView textView1 = new TextView(ReportLastMonthActivity.this);
                                            textView1.setText(String.valueOf(serviceName));
                                            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            textView1.setPadding(10, 5, 10, 5);
                                            tableRow.addView(textView1);

                                            TextView textView2 = new TextView(ReportLastMonthActivity.this);
                                            textView2.setText(String.valueOf(amounts[i]));
                                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            textView2.setPadding(10, 5, 10, 5);
                                            textView2.setGravity(Gravity.RIGHT);
                                            tableRow.addView(textView2);

                                            TextView textView3 = new TextView(ReportLastMonthActivity.this);
                                            textView3.setText(String.valueOf(costs[i]));
                                            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            textView3.setPadding(10, 5, 10, 5);
                                            textView3.setGravity(Gravity.RIGHT);
                                            tableRow.addView(textView3);

                                            // Rows are appended after the header row that
                                            // addHeaderRow placed first.
                                            tableTotalReport.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                        }
                                    }
                                    // Example: totalCost 80 and balance 120 give total 200;
                                    // transfer 500 and returned 100 give netTransfer 400.
                                    total = totalCost + balance;
                                    netTransfer = transfer-returned;
                                    totalCostView.setText(String.valueOf(totalCost));
                                    cashBalanceView.setText(String.valueOf(balance));
                                    totalView.setText(String.valueOf(total));
                                    totalReceiveView.setText(String.valueOf(transfer));
                                    totalReturnView.setText(String.valueOf(returned));
                                    // balanceView shows transfer minus returned, while the
                                    // server's balance value goes to cashBalanceView.
                                    balanceView.setText(String.valueOf(netTransfer));
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent1 = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                    // Clearing the task means Back cannot return to this report
                                    // screen.
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent1);
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent2 = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent2);
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent3 = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent3);
                                    break;
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the form body, after loadLastMonthReport has
            // already set encryptedData.
            @Override
            protected Map<String, String> getParams() {
                // Returning parameters
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new request queue is created on each call rather than shared.
        RequestQueue requestQueue = Volley.newRequestQueue(ReportLastMonthActivity.this);
        // 120000 ms timeout with 0 retries and a backoff multiplier of 1.0, so the POST is
        // attempted once and fails after two minutes without a reply.
        lastMonthReport.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1.0F));
        requestQueue.add(lastMonthReport);
    }

    /**
     * Binds tableTotalReport and adds the bold header row; onCreate calls it before
     * loadLastMonthReport, so the field is set before any response adds rows.
     */
    public void addHeaderRow() {
        tableTotalReport = (TableLayout) findViewById(R.id.table_total_report);
        // The table background uses the odd-row colour, which also serves as the header row's
        // background since the header sets none of its own.
        tableTotalReport.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow headerRow = new TableRow(ReportLastMonthActivity.this);
        headerRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView sName = new TextView(ReportLastMonthActivity.this);
        sName.setText("Service Name");
        sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sName.setTypeface(null, Typeface.BOLD);
        sName.setPadding(10, 5, 10, 5);
        headerRow.addView(sName);

        TextView amount = new TextView(ReportLastMonthActivity.this);
        amount.setText("Amount");
        amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amount.setTypeface(null, Typeface.BOLD);
        amount.setGravity(Gravity.RIGHT);
        amount.setPadding(10, 5, 10, 5);
        headerRow.addView(amount);

        TextView cost = new TextView(ReportLastMonthActivity.this);
        cost.setText("Cost");
        cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cost.setTypeface(null, Typeface.BOLD);
        // The Cost header gets 20 left padding and default gravity, unlike the right-aligned
        // Amount header.
        cost.setPadding(20, 5, 10, 5);
        headerRow.addView(cost);

        tableTotalReport.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout is set before any findViewById, and session fields are
        // read before the toolbar, labels and request use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_last_month);
        serviceDb = new EasyRechargeDbHelper(this);

        // setup() must run before tabs are added, since the TabHost is found by id rather than
        // hosted by a TabActivity.
        TabHost tHost = (TabHost) findViewById(R.id.tabHost);
        tHost.setup();
        TabHost.TabSpec lastMonth = tHost.newTabSpec("Last Month Report");
        lastMonth.setContent(R.id.tab1);
        lastMonth.setIndicator("Last Month Report");
        tHost.addTab(lastMonth);

        TabHost.TabSpec reports = tHost.newTabSpec("Reports");
        reports.setContent(R.id.tab2);
        reports.setIndicator("Reports");
        tHost.addTab(reports);


        // Missing keys fall back to null for strings and 0 for ints.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        securityLevel = sharedPreferences.getInt("KEY_lock", 0);


        // The user key comes only from the intent and is passed on when navigating home.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        toolBar.setTitle(brand);
        setSupportActionBar(toolBar);
        final ImageView secureView = (ImageView) toolBar.findViewById(R.id.image_view_secure);

        // Only the value 1 shows the secure icon; any other value, including the default 0, shows
        // no_security.
        if (securityLevel == 1) {
            secureView.setImageResource(R.drawable.secure);
        } else {
            secureView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home button starts SecondActivity with the same user key in a cleared task instead
        // of finishing this screen.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportLastMonthActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        resellerView =  (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        cashBalanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        // Example: userName "ali" with userType 2 shows "Reseller: ali(2)".
        resellerView.setText("Reseller: "+userName+"("+userType+")");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, at creation only; the request is not retried if the
        // connection comes back later.
        isOnline = networkChecker.isConnected();

        // The SessionTracker instance is created with this activity and key but not stored.
        new SessionTracker(ReportLastMonthActivity.this, userKey);
        addHeaderRow();

        // When offline, only a toast appears; the table keeps just its header and the totals stay
        // unset.
        if (isOnline) {
            loadLastMonthReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
