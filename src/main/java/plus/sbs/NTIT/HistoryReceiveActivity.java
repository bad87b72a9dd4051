/*
 * Shows a paged, swipe-refreshable list of balance history rows for the user name and key taken
 * from preferences and the intent, filtered by the payment type passed in the intent. onCreate
 * reads that state, builds a RecyclerView over historyItems (a list shared with
 * ReceiveHistoryAdapter) and posts the first loadHistory call. loadHistory encrypts the query,
 * POSTs it to serverUrl + "/balanceHistory", decrypts the reply and appends rows to historyItems.
 * Scrolling to the end triggers load-more, which adds a null placeholder row and, 2000 ms later,
 * advances pageNumber and offset before loading again; dropFailedPage undoes that advance when a
 * load-more fails. The floating filter menu restarts this activity with a different payment type.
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
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryReceiveActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used only to delay each load-more request by 2000 ms; created in onCreate, so its runnables
     * run on the main thread.
     */
    protected Handler handler;

    private Toolbar toolbar;

    /**
     * securityLock picks the toolbar lock icon. offset is sent as OFFSET: it starts at 20, grows
     * by 20 per load-more and goes back to 20 on refresh. userLevel comes from preference
     * KEY_type, 0 if absent.
     */
    private int securityLock, offset = 20, userLevel;

    /**
     * Rebuilt on each successful page, sized to that page's row count, and filled only while
     * building the ReceiveHistoryItem objects.
     */
    private String[]  balToNames,
                      amounts, actuals, times, notes, types;

    /**
     * encryptedData holds the most recently encrypted query and is read by the request's getParams
     * when Volley builds the body.
     */
    private String brand, userName, userKey, deviceId, serverUrl, encryptedData, paymentType;

    /**
     * Not cancelable; shown only for a first-page, non-refresh load.
     */
    private ProgressDialog progressDialog;

    // creating connection detector class instance
    private NetworkChecker connectionDetector;

    // Internet Connection Detection
    private Boolean isInternetPresent = false;

    /**
     * Set to 1 in onCreate, incremented by load-more and given back by dropFailedPage when a
     * load-more fails. Values above 1 mean the list ends with a null placeholder row that the
     * response handler removes.
     */
    private int pageNumber = 0;
    /**
     * True after a swipe refresh, so the next page replaces the list instead of extending it;
     * load-more sets it back to false.
     */
    private Boolean isRefresh = false;

    private RecyclerView recyclerView;
    /**
     * The adapter gets this same list, so every change here must be followed by a notify call; a
     * trailing null element is the load-more placeholder.
     */
    private ArrayList<ReceiveHistoryItem> historyItems;
    private ReceiveHistoryAdapter historyAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Floating Menu
    private FloatingActionMenu floatingMenu;
    /**
     * Each button restarts this activity with a different KEY_payment_type.
     */
    private FloatingActionButton allFab, refundFab, returnedFab, transferFab;


    /**
     * Sends one page request and applies the reply. success 1 with data 1 appends rows; data 0 or
     * success 0 only removes a leftover placeholder. success 2, 3 or any other code shows a toast
     * and replaces the whole task with FakeActivity.
     */
    private void loadHistory() {
        // Prepare parameter
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // For example, the first page sends 20 and the page after two load-mores sends 60.
        params.put("OFFSET", String.valueOf(offset));
        // paymentType is a String, so String.valueOf sends the text "null" when the intent had no
        // KEY_payment_type extra.
        params.put("P_TYPE", String.valueOf(paymentType));

        // getting encrypted data
        try {
            // If encryption throws, only a toast appears and the request still goes out with
            // whatever encryptedData held before, which is null on the first call.
            Crypto crypto = new Crypto();
            byte[] encryptedText = crypto.encrypt(params.toString());
            // Encode the encrypted bytes as a string
            encryptedData = Crypto.encode(encryptedText);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Show Progress Dialog
        if (pageNumber < 2 && !isRefresh)
            progressDialog.show();

        // Volley calls both listeners on the main thread, so they can change views and
        // historyItems directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                serverUrl + "/balanceHistory", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Hide Progress Dialog
                if (pageNumber < 2)
                    progressDialog.dismiss();

                try {
                    Crypto crypto = new Crypto();
                    // new String uses the platform default charset to turn the decrypted bytes
                    // into JSON text.
                    byte[] rawText = crypto.decrypt(response);
                    String decrypted = new String(rawText);

                    JSONObject jsonObject = new JSONObject(decrypted);

                    // A missing or non-integer key throws JSONException, which the catch below
                    // treats like a failed load.
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        int data = jsonObject.getInt("data");

                        // Any data value other than 1 or 0 leaves the list unchanged.
                        if (data == 1) {
                            // Got response
                            // Convert string to json array object
                            JSONArray jsonArray = jsonObject.getJSONArray("history");

                            // Setting length of string array
                            balToNames = new String[jsonArray.length()];
                            amounts = new String[jsonArray.length()];
                            actuals = new String[jsonArray.length()];
                            times = new String[jsonArray.length()];
                            notes = new String[jsonArray.length()];
                            types = new String[jsonArray.length()];

                            // remove previous "Load More" progress bar
                            if (pageNumber > 1) {
                                // pageNumber above 1 means this reply answers a load-more whose
                                // null row is still last; it is taken out before new rows are
                                // appended so it does not end up in the middle of the list.
                                historyItems.remove(historyItems.size() - 1);
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }

                            // remove previous list items
                            if (isRefresh) {
                                // Clearing here, after the placeholder step, makes a refreshed
                                // first page replace the old rows rather than being added after
                                // them.
                                historyItems.clear();
                            }

                            // Add each history row to historyItems
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonElement = jsonArray.getJSONObject(i);

                                // Every row needs all six keys. A missing key throws after earlier
                                // rows of this page were already added, and those rows stay in the
                                // list.
                                balToNames[i] = jsonElement.getString("bal_to_name");
                                amounts[i] = jsonElement.getString("amount");
                                actuals[i] = jsonElement.getString("actual");
                                times[i] = jsonElement.getString("time");
                                notes[i] = jsonElement.getString("note");
                                types[i] = jsonElement.getString("type");

                                //Add history item to array list of recyclerview
                                historyItems.add(new ReceiveHistoryItem(
                                        balToNames[i], amounts[i], actuals[i], times[i], notes[i], types[i]
                                ));

                                if (pageNumber > 1)
                                    historyAdapter.notifyItemInserted(historyItems.size());
                            }

                            // notify the recyclerView adapter
                            historyAdapter.notifyDataSetChanged();
                            // Only load-more replies call setLoaded; first-page and refresh
                            // replies skip it.
                            if (pageNumber > 1)
                                historyAdapter.setLoaded();

                        } else if (data == 0) {
                            // No more log available

                            // remove "Load More" progress bar
                            if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                                // The null check makes this a no-op for a first page. After a
                                // load-more, the placeholder goes but pageNumber and offset stay
                                // advanced.
                                historyItems.remove(historyItems.size() - 1);

                                // notify the no more available data
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                        }
                    } else if (success == 0) {
                        // remove "Load More" progress bar
                        if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                            // A success code of 0 is handled exactly like data 0: only a trailing
                            // placeholder is removed.
                            historyItems.remove(historyItems.size() - 1);

                            // notify the no more available data
                            historyAdapter.notifyItemRemoved(historyItems.size());
                        }

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops the whole back stack, this
                        // activity included, so FakeActivity becomes the only screen.
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        startActivity(resultIntent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        startActivity(resultIntent);
                    } else {
                        // Any unrecognised success code gets the same handling as code 2.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        startActivity(resultIntent);
                    }

                } catch (Exception e) {

                    if (pageNumber < 2)
                        progressDialog.dismiss();
                    // Bad ciphertext or JSON on a load-more gives the page back so the next scroll
                    // retries it.
                    dropFailedPage();

                    // JSON error
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // Network or server error: the dialog, a failed load-more's placeholder and a toast
            // are handled.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide Progress Dialog
                if (pageNumber < 2)
                    progressDialog.dismiss();
                // Without this, a failed load-more would keep its placeholder and its extra 20 of
                // offset, and the next load-more would ask for the offset after the missing page.
                dropFailedPage();

                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                // Runs when Volley builds the body, so it sends the encryptedData field as it is
                // then, not necessarily the value computed earlier in this loadHistory call.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }

        };

        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Set a 120 second timeout with no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                120000, 0, 1.0f));
        // Each call creates a fresh RequestQueue through Volley.newRequestQueue rather than
        // sharing one.
        requestQueue.add(strReq);
    }

    private void setupMenuIconAnimation() {
        // Scale the menu icon down and back up, swapping the icon while it grows

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        // The shrink takes 50 ms and the grow 150 ms and starts after scaleOutX ends, so one
        // toggle lasts about 200 ms.
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The choice between the close and filter icons depends on floatingMenu.isOpened() at the
                // start of the grow phase, not when the animation set was built.
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Set on the whole AnimatorSet, the tension-2 overshoot applies to all four animators: the
        // shrink dips briefly below 0.2 and the grow passes 1.0 before settling.
        set.setInterpolator(new OvershootInterpolator(2));

        // The menu runs this set each time it is toggled.
        floatingMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * A load-more that failed gives its page back, so the next scroll asks for the same page
     * again.
     */
    private void dropFailedPage() {
        // The counters are rolled back only when the adapter reports that it removed a progress
        // row. Example: after two load-mores pageNumber is 3 and offset is 60; a failure brings
        // them to 2 and 40, so the next load-more asks for offset 60 again.
        if (historyAdapter.dropProgressRow()) {
            pageNumber -= 1;
            offset -= 20;
        }
    }

    // refresh layout
    @Override
    public void onRefresh() {
        // reset the offset
        offset = 20;
        // isRefresh stays true until a load-more resets it, so later refresh replies also clear
        // the list, and the progress dialog is never shown for them.
        isRefresh = true;
        swipeRefreshLayout.setRefreshing(true);

        // get latest history every init page refresh
        if (isInternetPresent)
            loadHistory();
        else
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        // loadHistory only queues the request, so the spinner is switched off right after queuing,
        // not when the reply arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_receive);

        // Must exist before the adapter is built, because the adapter is given this same list.
        historyItems = new ArrayList<>();
        handler = new Handler();

        // Init the page number
        pageNumber = 1;

        // Tab host
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before addTab on a TabHost that is found by id.
        tabHost.setup();
        TabHost.TabSpec receiveHistory = tabHost.newTabSpec("Received History");
        receiveHistory.setContent(R.id.tab1);
        receiveHistory.setIndicator("Received History");
        tabHost.addTab(receiveHistory);

        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);

        // receive shared preferences values
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing string preferences come back as null and missing ints as 0, so brand, serverUrl
        // and the rest can be null here.
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        serverUrl = sharedPreferences.getString("KEY_url", null);
        securityLock = sharedPreferences.getInt("KEY_lock", 0);

        //take intent extra values
        Intent intent = getIntent();
        // Both extras are null if the starting intent did not supply them.
        userKey = intent.getStringExtra("KEY_userKey");
        paymentType = intent.getStringExtra("KEY_payment_type");

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        // Secure action - secure or no security
        ImageView secImage1 = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Any KEY_lock value other than 1, including the default 0, shows the no_security icon.
        if (securityLock == 1)
            secImage1.setImageResource(R.drawable.secure);
        else
            secImage1.setImageResource(R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home goes to SecondActivity in a cleared task, passing userKey on.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HistoryReceiveActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //Creating connection detector instance
        connectionDetector = new NetworkChecker(this.getApplicationContext());
        // Getting Internet connection status
        isInternetPresent = connectionDetector.isConnected();

        //Creating Session tracker instance
        new SessionTracker(this, userKey);

        //------------Recycler view--------------//
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_receive_history);
        recyclerView.setHasFixedSize(true);

        // define recyclerView layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Build the adapter
        historyAdapter = new ReceiveHistoryAdapter(this, historyItems, recyclerView);
        // set adapter on recyclerView
        recyclerView.setAdapter(historyAdapter);

        // configure the swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_receive_history);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting queues the first load as a message, so it runs after onCreate returns, not
        // during it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // isInternetPresent was read once during onCreate; neither this call nor later
                // refreshes or load-mores check connectivity again.
                if (isInternetPresent) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // implement more load list listener
        historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Add progress item
                historyItems.add(null);
                // The placeholder appears at once, while the request itself waits 2000 ms.
                historyAdapter.notifyItemInserted(historyItems.size() - 1);

                // Load more items
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Increment the page number
                        pageNumber += 1;
                        // Increase the offset number
                        offset = offset + 20;
                        // The counters change only inside this delayed runnable, so the reply
                        // handler sees pageNumber above 1 and removes the placeholder. Clearing
                        // isRefresh keeps the list from being wiped.
                        isRefresh = false;
                        // When offline, only the toast appears; the placeholder stays and the
                        // counters stay advanced.
                        if (isInternetPresent)
                            loadHistory();
                        else
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }, 2000);
            }
        });
        //--------------------------------------//

        // Floating Menu
        floatingMenu = (FloatingActionMenu) findViewById(R.id.menu_green);
        floatingMenu.setClosedOnTouchOutside(true);
        // Installs the icon shrink-and-grow animation before any button is wired.
        setupMenuIconAnimation();

        allFab = (FloatingActionButton) findViewById(R.id.fab_all);
        refundFab = (FloatingActionButton) findViewById(R.id.fab_refund);
        returnedFab = (FloatingActionButton) findViewById(R.id.fab_returned);
        transferFab = (FloatingActionButton) findViewById(R.id.fab_transfer);

        // All
        allFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fab_all button sends "0", fab_transfer "1", fab_returned "2" and fab_refund
                // "3"; each button keeps the same userKey.
                final Intent i = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.putExtra("KEY_payment_type", "0");
                startActivity(i);
                // finish removes the current instance, so only the newly filtered list stays on
                // the back stack.
                finish();
            }
        });

        // Refund
        refundFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.putExtra("KEY_payment_type", "3");
                startActivity(i);
                finish();
            }
        });

        // Returned
        returnedFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.putExtra("KEY_payment_type", "2");
                startActivity(i);
                finish();
            }
        });

        // Transfer
        transferFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                i.putExtra("KEY_userKey", userKey);
                // Same restart as the other three buttons; only the payment type value differs.
                i.putExtra("KEY_payment_type", "1");
                startActivity(i);
                finish();
            }
        });
    }
}
