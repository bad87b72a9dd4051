/*
 * Shows history records from the server's "/history" endpoint in the "BillPay History" tab, with
 * swipe-to-refresh and load-more paging. onCreate sets page to 1, reads preferences and the user
 * key, builds the adapter on the shared records list and posts the first loadHistory call to run
 * once the RecyclerView is ready. loadHistory encrypts a request map carrying the user name, level
 * and row limit into encryptedData, posts it with the user key and device id, and its callbacks
 * decrypt the JSON reply and turn each history item into a BillRecord. The fields page, limit and
 * refreshing are shared by onLoadMore, onRefresh, loadHistory and its callbacks, which use them to
 * choose between the progress dialog, the placeholder row and clearing the list.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryBillActivity extends AppCompatActivity implements android
        .support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    private String url, deviceId, brand, userName;
    private ProgressDialog progressDialog;
    private EasyRechargeDbHelper dbHelper;
    private RecyclerView recyclerView;
    private ArrayList<BillRecord> records;
    private BillHistoryAdapter adapter;
    /**
     * Refilled on each successful reply, sized to that reply's history array, and used only to
     * build the BillRecord objects.
     */
    private String[] senders,titles,costs,ips,times,receivers,acTitles,acAreas,amounts,balances,refIds,refNumbers,lastUpdates;
    private int[] statuses;
    private Toolbar toolbar;
    private int userLevel;
    private String encryptedData;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so all instances of this activity share one value, overwritten by each onCreate from
     * its Intent.
     */
    public static  String userKey ;
    /**
     * Row count sent as KEY_LIMIT: 20 for the first load, raised by 20 for each load-more, reset
     * to 20 by onRefresh and lowered by 20 when dropFailedPage gives a page back.
     */
    private int limit = 20;NetworkChecker connectivity;Boolean connected = false;
    protected Handler handler;
    /**
     * 0 until onCreate sets it to 1; values below 2 mean first-page handling with the progress
     * dialog, and values above 1 mean load-more handling with the placeholder row.
     */
    private int page = 0;
    /**
     * Set to true by onRefresh so the next reply replaces the list and the dialog is skipped; set
     * back to false only by a load-more.
     */
    private Boolean refreshing = false;
    private int lockState;
    /**
     * Builds the encrypted request for the current limit and queues one POST; the callbacks read
     * page and refreshing when the reply arrives, not when the request was made.
     */
    private void loadHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL",String.valueOf(userLevel));
        params.put("KEY_LIMIT", String.valueOf(limit));
        params.put("KEY_SERVICE", "4");
        try {
            Crypto crypto = new Crypto();
            // HashMap.toString gives a "{KEY=value, ...}" text whose key order is not fixed; it is
            // encrypted, encoded and stored for getParams. An exception here is only toasted and
            // the request is still queued.
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog appears only for the first page and not during a swipe refresh;
        // load-more shows the placeholder row instead.
        if (page < 2 && !refreshing)
            progressDialog.show();

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"/history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        if (page < 2)
                            progressDialog.dismiss();
                        // Callbacks close the dialog only while page is below 2, matching the case
                        // in which it was shown.
                        try {
                            Crypto crypto = new Crypto();
                            String decrypted = new String((crypto.decrypt(response)));
                            JSONObject jsonObject = new JSONObject(decrypted);
                            int success = jsonObject.getInt("success");
                            if (success==1)
                            {   int data = jsonObject.getInt("data");
                                // data 1 means a "history" array is present; data 0 means there
                                // are no more rows.
                                if (data == 1) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("history");
                                    senders = new String[jsonArray.length()];
                                    receivers = new String[jsonArray.length()];
                                    acTitles = new String[jsonArray.length()];
                                    amounts = new String[jsonArray.length()];
                                    acAreas = new String[jsonArray.length()];
                                    titles = new String[jsonArray.length()];
                                    costs = new String[jsonArray.length()];
                                    balances = new String[jsonArray.length()];
                                    refIds = new String[jsonArray.length()];
                                    refNumbers = new String[jsonArray.length()];
                                    lastUpdates = new String[jsonArray.length()];
                                    times = new String[jsonArray.length()];
                                    ips = new String[jsonArray.length()];
                                    statuses = new int[jsonArray.length()];

                                    // On a load-more the last row is the null placeholder added by
                                    // onLoadMore. Example: 20 rows plus the placeholder make 21;
                                    // removing index 20 leaves 20, and the removed position equals
                                    // the new size, 20.
                                    if (page > 1) {
                                        records.remove(records.size() - 1);
                                        adapter.notifyItemRemoved(records.size());
                                    }

                                    // During a refresh the old rows are cleared before the new
                                    // ones are added, so the reply replaces the list rather than
                                    // extending it.
                                    if (refreshing)
                                        records.clear();

                                    // A missing key in any item throws a JSONException into the
                                    // catch below, while the items already added stay in records.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        senders[i] = jo.getString("sender");
                                        receivers[i] = jo.getString("receiver");
                                        acTitles[i] = jo.getString("ac_title");
                                        amounts[i] = jo.getString("amount");
                                        acAreas[i] = jo.getString("ac_area");
                                        titles[i] = jo.getString("title");
                                        costs[i] = jo.getString("cost");
                                        balances[i] = jo.getString("bal");
                                        refIds[i] = jo.getString("ref_id");
                                        refNumbers[i] = jo.getString("ref_number");
                                        lastUpdates[i] = jo.getString("last_update");
                                        times[i] = jo.getString("time");
                                        ips[i] = jo.getString("ip");
                                        statuses[i] = jo.getInt("status");
                                        records.add(new BillRecord(senders[i], titles[i], amounts[i], costs[i],
                                                balances[i], refIds[i], times[i], receivers[i],
                                                acTitles[i], acAreas[i], refNumbers[i], lastUpdates[i],
                                                ips[i], statuses[i])
                                        );
                                        if(page > 1)
                                            adapter.notifyItemInserted(records.size());
                                    }
                                    // The whole list is redrawn after every successful page,
                                    // including the first.
                                    adapter.notifyDataSetChanged();
                                    // setLoaded is called only after a load-more page, not after
                                    // the first load or a refresh.
                                    if (page > 1)
                                        adapter.setLoaded();

                                }
                                else if (data == 0) {
                                    // Data 0, like success 0 below, drops the load-more
                                    // placeholder row when the list ends with one.
                                    if (records.size() > 0 && records.get(records.size() - 1) == null) {
                                        records.remove(records.size() - 1);

                                        adapter.notifyItemRemoved(records.size());
                                    }
                                }
                            }
                            else if (success == 0) {
                                if (records.size() > 0 && records.get(records.size() - 1) == null) {
                                    records.remove(records.size() - 1);

                                    adapter.notifyItemRemoved(records.size());
                                }
                            }
                            else if (success == 2) {
                                // As in GetCodeActivity, success 2, success 3 and any other value
                                // start FakeActivity in a cleared task; only the toast text
                                // differs.
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                HistoryBillActivity.this.startActivity(intent);}
                            else if (success == 3) {
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                HistoryBillActivity.this.startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                HistoryBillActivity.this.startActivity(intent);}
                        } catch (Exception e) {
                            // A decrypt or parse failure closes the first-page dialog, gives back
                            // a failed load-more page, then shows the exception text.
                            if (page < 2)
                                progressDialog.dismiss();
                            dropFailedPage();

                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        if (page < 2)
                            progressDialog.dismiss();
                        // Network errors, the 120 s timeout and error statuses take the same path
                        // as a parse failure: close the dialog if it was shown and give back the
                        // page.
                        dropFailedPage();
                        Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // Only KEY_DATA is encrypted; the user key and device id are sent as plain form
                // fields.
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // One attempt with a 120000 ms timeout and no retries; a slower reply goes to the error
        // listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(stringRequest);
    }
    /**
     * A load-more that failed gives its page back, so the next scroll asks for the same page
     * again.
     */
    private void dropFailedPage() {
        // Page and limit go back only when the adapter reports that it removed a progress row.
        // Example: a failed third page with page 3 and limit 60 returns to page 2 and limit 40.
        if (adapter.dropProgressRow()) {
            page -= 1;
            limit -= 20;
        }
    }

    @Override
    public void onRefresh() {
        // The limit returns to the first-page size and refreshing makes the reply clear the list;
        // page keeps its current value.
        limit = 20;
        refreshing = true;
        refreshLayout.setRefreshing(true);

        if (connected) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

        // loadHistory only queues the request, so the refresh indicator is hidden right away
        // rather than when the reply arrives.
        refreshLayout.setRefreshing(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bill);
        dbHelper = new EasyRechargeDbHelper(this);
        handler = new Handler();
        records = new ArrayList<>();
        // Starting at 1 makes the first load take the first-page path, with the dialog shown and
        // no placeholder to remove.
        page = 1;
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("BillPay History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("BillPay History");
        host.addTab(spec);
        //Tab 2
        TabHost.TabSpec spec3 = host.newTabSpec("Reports");
        spec3.setContent(R.id.tab2);
        spec3.setIndicator("Reports");
        host.addTab(spec3);
        //get data from shared preferences
        SharedPreferences getPrefs = getSharedPreferences("MyPref",
                MODE_PRIVATE);
        brand = getPrefs.getString("KEY_brand", null);
        userName = getPrefs.getString("KEY_userName", null);
        userLevel = getPrefs.getInt("KEY_type", 0);
        deviceId = getPrefs.getString("KEY_deviceId", null);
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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryBillActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                HistoryBillActivity.this.startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectivity = new NetworkChecker(getApplicationContext());
        // Connectivity is read once here; the first load, every refresh and every load-more use
        // this same value.
        connected = connectivity.isConnected();
        new SessionTracker(this, userKey);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bill_history);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        // The adapter is given the same records list that the callbacks change, and each change is
        // then reported to it through the notify calls.
        adapter = new BillHistoryAdapter(this,records,recyclerView);
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_bill_history);
        refreshLayout.setOnRefreshListener(this);

        // The first load runs on the main thread after onCreate has finished, once the
        // RecyclerView is attached.
        recyclerView.post(new Runnable() {
            public void run() {
                if (connected) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null placeholder, then load the next page
                records.add(null);
                // The placeholder sits at index size - 1; the next successful page removes it
                // before appending.
                adapter.notifyItemInserted(records.size() - 1);

                // Page, limit and refreshing change only when this delayed task runs, 2000 ms
                // after the placeholder appears.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // loading data here

                        page = page + 1;
                        // Each load-more raises page by 1 and the row limit by 20: the first
                        // load-more asks with page 2 and limit 40, the second with page 3 and
                        // limit 60.
                        limit += 20;
                        refreshing = false;

                        if (connected) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });

    }

}
