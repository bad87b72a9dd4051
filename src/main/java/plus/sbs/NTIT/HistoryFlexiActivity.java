/*
 * Shows the account's flexiload history in a list with pull-to-refresh and load-more paging.
 * onCreate builds the list and queues the first loadHistory call. The adapter's load-more listener
 * appends a null placeholder row and, 2000 ms later, raises page and limit and calls loadHistory
 * again. onRefresh resets limit and sets refreshing so the next reply replaces the list instead of
 * extending it. loadHistory encrypts the user parameters with KEY_LIMIT and KEY_SERVICE 8, posts
 * them to baseUrl + /history, and applies the decrypted reply according to the shared page, limit
 * and refreshing fields.
 */
package plus.sbs.NTIT;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flexiload history: the account's flexiload requests from /history (service 8), paged by
 * KEY_LIMIT and refreshed by a pull, like HistoryBillActivity.
 */
public class HistoryFlexiActivity extends SessionActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set by loadHistory before the request is queued and read by getParams when Volley builds the
     * body. If encryption throws, it keeps whatever value it had before.
     */
    private String encryptedData;
    private RecyclerView recyclerView;
    /**
     * The list the adapter shows. A null entry at the end is the load-more placeholder row that
     * the reply handlers look for and remove.
     */
    private ArrayList<BillRecord> records;
    private BillHistoryAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /** 20 for the first page; each load-more adds 20 and a refresh resets it. */
    private int limit = 20;
    private NetworkChecker connectivity;
    /**
     * Read once in onCreate. The first load, later load-more pages and refreshes all use that
     * stored value rather than checking the network again.
     */
    private Boolean connected = false;
    protected Handler handler;
    /** 1 for the first load; above 1 the list ends with the null placeholder of a load-more. */
    private int page = 0;
    /**
     * True only for a load started by onRefresh, so the reply clears records before adding rows.
     * Each load-more sets it back to false.
     */
    private Boolean refreshing = false;

    /**
     * Builds and sends one /history request. The reply arrives later on the Volley callbacks, so
     * this method returns before any rows change.
     */
    private void loadHistory() {
        Map<String, String> params = userParams();
        params.put("KEY_LIMIT", String.valueOf(limit));
        params.put("KEY_SERVICE", "8");
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog appears only for the first page and never during a pull-to-refresh.
        // The reply and error handlers dismiss it under the same page < 2 test.
        if (page < 2 && !refreshing)
            progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page < 2)
                            progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            // The reply is encrypted as a whole. A decryption or JSON failure
                            // falls through to the catch below, which treats it like a network
                            // error.
                            JSONObject jsonObject = new JSONObject(new String(crypto.decrypt(response)));
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // 1 means the reply carries a history array; 0 means there are no
                                // more rows to show.
                                int data = jsonObject.getInt("data");
                                if (data == 1) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("history");
                                    // remove the load-more placeholder, then replace or append
                                    if (page > 1) {
                                        // With page above 1, the last element is the null row
                                        // added by onLoadMore. It must go before the new rows are
                                        // appended after it.
                                        records.remove(records.size() - 1);
                                        adapter.notifyItemRemoved(records.size());
                                    }
                                    if (refreshing)
                                        records.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        records.add(new BillRecord(jo.getString("sender"), jo.getString("title"),
                                                jo.getString("amount"), jo.getString("cost"), jo.getString("bal"),
                                                jo.getString("ref_id"), jo.getString("time"), jo.getString("receiver"),
                                                jo.getString("ac_title"), jo.getString("ac_area"),
                                                jo.getString("ref_number"), jo.getString("last_update"),
                                                jo.getString("ip"), jo.getInt("status")));
                                        if (page > 1)
                                            adapter.notifyItemInserted(records.size());
                                    }
                                    // Redraws the whole list after the loop, covering both the
                                    // cleared-and-refilled case and the appended case.
                                    adapter.notifyDataSetChanged();
                                    if (page > 1)
                                        adapter.setLoaded();
                                } else if (data == 0) {
                                    // no more rows: drop the load-more placeholder
                                    if (records.size() > 0 && records.get(records.size() - 1) == null) {
                                        records.remove(records.size() - 1);
                                        adapter.notifyItemRemoved(records.size());
                                    }
                                }
                            } else if (success == 0) {
                                // A failure code is handled like "no more rows": the placeholder
                                // is removed only when the last entry is null, so an empty list is
                                // left untouched.
                                if (records.size() > 0 && records.get(records.size() - 1) == null) {
                                    records.remove(records.size() - 1);
                                    adapter.notifyItemRemoved(records.size());
                                }
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                // CLEAR_TASK with NEW_TASK empties the task, so Back from
                                // FakeActivity cannot return to this history.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // Any success code other than 0, 1 or 3 is treated as a session
                                // time-out, with the same redirect.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            if (page < 2)
                                progressDialog.dismiss();
                            // A reply that cannot be read is handled like a failed request, so a
                            // failed load-more page can be asked for again.
                            dropFailedPage();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (page < 2)
                            progressDialog.dismiss();
                        dropFailedPage();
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
        // 120000 ms timeout with 0 retries, so each call is sent at most once. A timeout ends in
        // onErrorResponse.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * A load-more that failed gives its page back, so the next scroll asks for the same page
     * again.
     */
    private void dropFailedPage() {
        // Only when the adapter reports that it removed a progress row. For example, after one
        // load-more, page 2 and limit 40 go back to page 1 and limit 20, so the next scroll asks
        // for 40 again.
        if (adapter.dropProgressRow()) {
            page -= 1;
            limit -= 20;
        }
    }

    @Override
    public void onRefresh() {
        // Only limit goes back to 20; page keeps its value, and it decides whether the dialog
        // shows and whether a placeholder is removed.
        limit = 20;
        refreshing = true;
        refreshLayout.setRefreshing(true);
        if (connected) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // Runs right after loadHistory returns, which is before the reply arrives, so the spinner
        // stops while the request is still in flight.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_history_flexi, "Flexiload History", false);
        handler = new Handler();
        records = new ArrayList<>();
        // Makes the first load count as the first page, so it shows the dialog and does not try to
        // remove a placeholder.
        page = 1;
        connectivity = new NetworkChecker(getApplicationContext());
        connected = connectivity.isConnected();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_flexi_history);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new BillHistoryAdapter(this, records, recyclerView);
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_flexi_history);
        refreshLayout.setOnRefreshListener(this);

        // Deferred through the view's message queue, so the first load starts after onCreate has
        // finished wiring the list and the refresh layout.
        recyclerView.post(new Runnable() {
            public void run() {
                if (connected) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // null placeholder row, then the next page 2000 ms later
                records.add(null);
                adapter.notifyItemInserted(records.size() - 1);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // For example, page 1 becomes 2 and limit 20 becomes 40. dropFailedPage
                        // undoes both if this request fails.
                        page = page + 1;
                        limit += 20;
                        refreshing = false;
                        if (connected) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }
}
