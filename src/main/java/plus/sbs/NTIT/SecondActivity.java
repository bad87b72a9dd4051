/*
 * Runs the signed-in user's home screen. It loads the locally stored services into a dashboard
 * grid, shows a three-entry reports grid and asks the server for the account summary. onCreate
 * reads session values from the "MyPref" preferences and the launching intent, fills four parallel
 * service arrays from the database and starts image downloads, then calls fetchDashboard. That
 * reply updates the header, saves the profile and may open expiry or notice dialogs. The lock flow
 * runs from the reminder dialog or the menu through showLockDialog to sendLockRequest, which
 * stores the confirmed state.
 */
package plus.sbs.NTIT;

import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.error.ANError;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.support.v7.app.AppCompatActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Session values, dialog state and the parallel service arrays live in fields because request
 * callbacks and dialog listeners run later and read them from the activity.
 */
public class SecondActivity extends AppCompatActivity {

    /**
     * serviceNames, serviceIds, serviceEnabled and serviceCountryIds are parallel: index i in each
     * describes the same service, and that index equals the dashboard position, since
     * buildDashboardItems walks the same order. They stay null when the database returns no
     * services.
     */
    private String[] serviceNames;
    private Integer[] serviceIds, serviceEnabled, serviceCountryIds;
    private GridView barGrid;
    private MainMenuAdapter barAdapter;
    private RecyclerView dashRecycler;
    private DashboardAdapter dashAdapter;
    private GridLayoutManager gridLayout;
    /**
     * Server root read from KEY_url; the dashboard, lock and logout requests append "/deshboard",
     * "/rsLock" and "/logout" to it, and logout writes it back after clearing the preferences.
     */
    private String baseUrl;
    /**
     * Created in onCreate and again on each options menu selection; its result is cached in
     * connected.
     */
    private NetworkChecker connectivity;

    /**
     * Views of the lock dialog, reassigned each time showLockDialog inflates a new layout, so
     * validatePin checks the most recently opened dialog.
     */
    private TextView lockTitle;
    private CheckBox lockCheck;
    private EditText pinEdit;
    private TextInputLayout pinLayout;

    /**
     * lockStored is KEY_lock at onCreate time and drives the toolbar icon and the reminder check;
     * lockState is KEY_lock re-read when the lock dialog opens; lockValue is the state chosen in
     * that dialog, sent to the server and saved only after a success reply; lockReminder becomes 1
     * once the user ticks the box in the reminder dialog.
     */
    private int lockValue, lockState, lockStored, lockReminder;
    /**
     * pin and encryptedData carry the lock dialog input into sendLockRequest, whose getParams
     * reads encryptedData when the request body is built.
     */
    private String pin, encryptedData;
    /**
     * Dialogs are kept in fields so their own button listeners can cancel them; expiryDialog is
     * shared by the PIN and password reminders, and the reply logic opens at most one of them.
     */
    private AlertDialog lockDialog, deviceLockDialog, expiryDialog;
    /**
     * Set in onCreateOptionsMenu; fetchDashboard hides it when the reply's notice is empty.
     */
    private MenuItem noticeItem;

    /**
     * One-shot flags read from preferences in onCreate; a positive value lets the matching dialog
     * appear, and the stored key is written back as 0 once that dialog is shown, so the next
     * onCreate reads 0.
     */
    private int deviceDialogFlag, passDialogFlag, pinDialogFlag, noticeDialogFlag;
    /**
     * Base of each image download address; downloadImage appends the image title and ".png".
     */
    private String flagUrl = "https://images.example/img/flags/";

    private Toolbar toolbar;

    /**
     * Profile values first come from the preferences in onCreate and are overwritten by the
     * dashboard reply; userKey and deviceId go with every request.
     */
    private String brand, balance = "0.00", userName = "", fullName = "", email = "",
            mobile = "", deviceId, userKey;

    private TextView balanceText, nameText, emailText;

    /**
     * Text from the last dashboard reply, shown by showNoticeDialog; empty until a reply arrives.
     */
    private String notice = "";

    private EasyRechargeDbHelper dbHelper;

    /**
     * Growable lists filled from the database cursor, then copied into the fixed arrays above.
     */
    private List<String> serviceNameList = new ArrayList<>();
    private List<Integer> serviceIdList = new ArrayList<>();
    private List<Integer> serviceEnabledList = new ArrayList<>();
    private List<Integer> serviceCountryList = new ArrayList<>();

    /**
     * userLevel comes from KEY_type; values above 1 unlock the Add Reseller and Resellers entries.
     * pinDays and passDays are the days left before expiry as reported by the server.
     */
    private int userLevel, pinDays, passDays;
    /**
     * The order fixes the positions the reports click handler tests: 0 Add Reseller, 1 History, 2
     * Resellers.
     */
    private String[] menuItems = {"Add Reseller", "History", "Resellers"};

    /**
     * Connectivity result cached at onCreate and refreshed in onOptionsItemSelected; the grid and
     * lock dialog handlers read this cached value rather than checking again.
     */
    private Boolean connected = false;
    /**
     * Non-cancelable spinner shown for each server call and dismissed in every response and error
     * path.
     */
    private ProgressDialog progressDialog;

    /**
     * Ensures a local PNG named after a service exists, downloading it only when absent and when
     * more than 1 MB of external storage is free. Example: the title "global" targets <external
     * storage>/Android/data/<package>/images/global.png.
     */
    private void downloadImageIfNeeded(String img_title) {

        String extStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String savePath = extStorageDir + "/Android/data/" + getApplicationContext().getPackageName() + "/images";

        File folder = new File(savePath);
        // mkdirs also creates any missing parent folders of the images folder.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(savePath + "/" + img_title + ".png");
        // An existing file, even one left from an earlier run, is never downloaded again.
        if (!file.exists()) {

            float freeSpace_MB = getFreeSpaceMb();

            // Example: 1000 free blocks of 4096 bytes give 4096000 / 1048576 ≈ 3.9 MB, above the
            // threshold, so the download starts; at 1 MB or less only the toast appears.
            if (freeSpace_MB > 1) {

                //Download Image
                downloadImage(savePath, img_title);

            } else {

                Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an asynchronous download of flagUrl + title + ".png" into savePath under the same
     * file name; the call returns at once and the outcome arrives in the listener.
     */
    private void downloadImage(final String savePath, final String img_title) {

        final String imageNamePng = img_title + ".png";

        ANRequest.DownloadBuilder downloader = AndroidNetworking.download(
                flagUrl + imageNamePng,
                savePath,
                imageNamePng);

        downloader.build().startDownload(new DownloadListener() {
            // Nothing to do on success; the file is already in place under its final name.
            @Override
            public void onDownloadComplete() {
            }

            // Removing the partial file matters because downloadImageIfNeeded skips any title
            // whose file exists, so a truncated file would otherwise never be fetched again.
            @Override
            public void onError(ANError error) {

                // remove the partially downloaded file
                File file = new File(savePath + "/" + imageNamePng);

                if (file.exists()) {

                    file.delete();

                }

            }
        });
    }

    /**
     * Turns the parallel arrays into dashboard items in index order, pairing each id with its
     * name; returns an empty list when no services were loaded.
     */
    private ArrayList<ServiceItem> buildDashboardItems() {
        ArrayList<ServiceItem> items = new ArrayList<>();
        if (serviceIds != null) {
            for (int i = 0; i < serviceIds.length; i++) {
                items.add(new ServiceItem(serviceIds[i], serviceNames[i]));
            }
        }
        return items;
    }

    /**
     * Wraps each label of menuItems in a MainMenuItem, keeping the order the reports click handler
     * relies on.
     */
    private ArrayList<MainMenuItem> buildGridItems() {
        ArrayList<MainMenuItem> mItems = new ArrayList<>();
        for (int i = 0; i < menuItems.length; i++) {
            mItems.add(new MainMenuItem(menuItems[i]));
        }
        return mItems;
    }

    /**
     * Posts the user key, device id and user name to the dashboard endpoint and applies the
     * encrypted JSON reply. On success it refreshes the header, saves the profile and routes on
     * the expiry counters; other codes show an error or end the session.
     */
    private void fetchDashboard() {

        // Dismissed on every path: at the top of onResponse, in the error listener and again in
        // the catch.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/deshboard",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();


                        try {

                            // The reply body is ciphertext; decrypting it yields the JSON bytes,
                            // and a decrypt or parse failure lands in the catch below as a toast.
                            Crypto cipher = new Crypto();

                            String jsonData = new String(cipher.decrypt(response));
                            JSONObject jObj = new JSONObject(jsonData);

                            int success = jObj.getInt("success");

                            // success codes: 1 normal reply, 0 error text in "error", 3 blocked
                            // IP, and 2 or any unknown code treated as a time-out; all codes
                            // except 1 and 0 send the user to FakeActivity.
                            if (success == 1) {

                                balance = jObj.getString("balance");
                                fullName = jObj.getString("fullname");
                                email = jObj.getString("email");
                                mobile = jObj.getString("mobile");
                                notice = jObj.getString("notice");
                                // Days left before the PIN and password expire; 1 or less forces a
                                // change, exactly 2 allows a one-time reminder.
                                pinDays = jObj.getInt("pinDate");
                                passDays = jObj.getInt("passDate");

                                // The menu entry is hidden when the reply has no notice.
                                if(notice.isEmpty()){

                                    noticeItem.setVisible(false);
                                }

                                // The balance string is shown as received, prefixed with "Tk. ".
                                balanceText.setText("Tk. " + balance);
                                emailText.setText(email);

                                // The header falls back to the login user name when the server
                                // sends an empty full name.
                                if(!fullName.isEmpty()){

                                    nameText.setText(fullName);

                                }else {

                                    nameText.setText(userName);
                                }

                                // save the user data in the shared pref
                                SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("KEY_fullName", fullName);
                                editor.putString("KEY_mobile", mobile);
                                editor.putString("KEY_email", email);
                                editor.putString("KEY_balance", balance);
                                // deviceId is written back unchanged so the stored profile keeps
                                // it alongside the refreshed values.
                                editor.putString("KEY_deviceId", deviceId);
                                // commit writes the values synchronously on this thread before the
                                // routing below may start another activity.
                                editor.commit();

                                // The branches are exclusive and checked in this order, so a
                                // forced change outranks any reminder and the password reminder
                                // outranks the PIN one. Example: pinDays 2, passDays 2 and both
                                // flags 1 show only the password reminder and clear only
                                // dialog_pass; both expired opens PasswordActivity, not
                                // PinActivity.
                                if(pinDays <= 1 && passDays <= 1) {

                                    Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " Password & PIN Expired. ", Toast.LENGTH_SHORT).show();

                                }else if(passDays <= 1) {

                                    // A password-only expiry opens the same screen as the double
                                    // expiry, with its own toast.
                                    Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " Password Expired. ", Toast.LENGTH_SHORT).show();

                                }else if(pinDays <= 1) {

                                    // A PIN-only expiry opens PinActivity instead.
                                    Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " PIN Expired. ", Toast.LENGTH_SHORT).show();

                                }else if(passDays > 1 && passDays <= 2 && passDialogFlag > 0) {

                                    // show pass expire remainder dialog
                                    showPasswordExpiryDialog();

                                    // save the password dialog flag in sharedPref
                                    SharedPreferences mpref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor mEditor = mpref.edit();
                                    // Only the stored key is cleared, so the next onCreate skips
                                    // the reminder; the field keeps its value for this activity
                                    // instance.
                                    mEditor.putInt("dialog_pass", 0);
                                    mEditor.commit();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }else if(pinDays > 1 && pinDays <= 2 && pinDialogFlag > 0) {

                                    // show pin expire remainder dialog
                                    showPinExpiryDialog();

                                    // save the pin dialog flag in sharedPref
                                    SharedPreferences mpref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor mEditor = mpref.edit();
                                    mEditor.putInt("dialog_pin", 0);
                                    mEditor.commit();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // Checked independently of the expiry branches, so the notice can
                                // open on top of a reminder or after a forced-change screen was
                                // started.
                                if(noticeDialogFlag > 0){

                                    // show notice dialog
                                    showNoticeDialog();

                                    // save the notice dialog flag in sharedPref
                                    SharedPreferences mpref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor mEditor = mpref.edit();
                                    mEditor.putInt("dialog_notice", 0);
                                    mEditor.commit();

                                }

                            }else if(success==0){

                                // The server's error text is shown as it arrives.
                                String error = jObj.getString("error");

                                progressDialog.dismiss();
                                Toast.makeText(SecondActivity.this, error, Toast.LENGTH_SHORT).show();

                            } else if(success==2){

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // CLEAR_TASK together with NEW_TASK removes this activity and the
                                // rest of its task, so Back cannot return to the dashboard.
                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);

                            }else if(success==3){

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);

                            } else {

                                // Any unknown code is handled like the time-out code 2.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);

                            }


                        } catch (Exception e) {
                            // Reached on decrypt, JSON or missing-key failures; the exception text
                            // is shown to the user.
                            progressDialog.dismiss();
                            Toast.makeText(SecondActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and the two-minute timeout end here, leaving the header with
                // the stored values.
                progressDialog.dismiss();
                Toast.makeText(SecondActivity.this, error.toString(), Toast.LENGTH_SHORT).show();

            }

        }) {

            // Volley sends these as form-encoded POST body fields.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);

                return params;
            }

        };

        // A new request queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms socket timeout, 0 retries and backoff multiplier 1.0, so a slow reply fails
        // once after two minutes instead of being resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                0,
                1.0f));
        requestQueue.add(stringRequest);

    }


    /**
     * Order matters: preferences and the intent extra are read before any request, because
     * getParams and the click handlers use userKey, deviceId, userName and baseUrl; the service
     * arrays are filled before the dashboard adapter is built from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);


        dbHelper = new EasyRechargeDbHelper(this);

        //Create View for TabHost---------------------------------
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must run before tabs are added when the TabHost is found by id rather than hosted
        // by a TabActivity.
        tabHost.setup();

        //---------Dashboard Tab------------
        TabHost.TabSpec dashSpec = tabHost.newTabSpec("Dashboard");
        dashSpec.setContent(R.id.tab1);
        dashSpec.setIndicator("Dashboard");
        tabHost.addTab(dashSpec);

        //---------Reports Tab------------
        TabHost.TabSpec reportSpec = tabHost.newTabSpec("Reports");
        reportSpec.setContent(R.id.tab2);
        reportSpec.setIndicator("Reports");
        tabHost.addTab(reportSpec);

        SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        // String keys default to null when absent; KEY_type defaults to 0, which denies the
        // reseller entries.
        brand = sharedpreferences.getString("KEY_brand", null);
        balance = sharedpreferences.getString("KEY_balance", null);
        userName = sharedpreferences.getString("KEY_userName", null);
        fullName = sharedpreferences.getString("KEY_fullName", null);
        email = sharedpreferences.getString("KEY_email", null);
        deviceId = sharedpreferences.getString("KEY_deviceId", null);
        baseUrl = sharedpreferences.getString("KEY_url", null);
        userLevel = sharedpreferences.getInt("KEY_type", 0);

        // lockStored picks the toolbar icon; lockReminder, together with the device dialog flag,
        // decides whether the lock reminder opens at the end of onCreate.
        lockStored = sharedpreferences.getInt("KEY_lock",0);
        lockReminder = sharedpreferences.getInt("KEY_lock_reminder",0);

        deviceDialogFlag = sharedpreferences.getInt("dialog_device", 0);
        passDialogFlag = sharedpreferences.getInt("dialog_pass", 0);
        pinDialogFlag = sharedpreferences.getInt("dialog_pin", 0);
        noticeDialogFlag = sharedpreferences.getInt("dialog_notice", 0);

        Intent intent = getIntent();
        // The user key from the launching intent is sent with each request and passed on to every
        // activity started here.
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        // Request focus on the toolbar
        focusAndShowKeyboard(toolbar);

        // The icon reflects the lock state as of this onCreate; a later successful lock request
        // updates KEY_lock but not this icon.
        ImageView lock = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        if(lockStored == 1){

            lock.setImageResource(R.drawable.secure);

        }else{

            lock.setImageResource(R.drawable.no_security);

        }

        progressDialog = new ProgressDialog(SecondActivity.this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a request is running.
        progressDialog.setCancelable(false);

        connectivity = new NetworkChecker(getApplicationContext());
        // get Internet status
        connected = connectivity.isConnected();

        // SessionTracker is constructed with the user key; no reference to it is kept here.
        new SessionTracker(this, userKey);

        nameText = (TextView) findViewById(R.id.user_name);
        balanceText = (TextView) findViewById(R.id.user_balance);
        emailText = (TextView) findViewById(R.id.email);

        // getting services from database
        Cursor cursor = dbHelper.getServices();

        // With no rows the arrays stay null, only a toast appears, and the dashboard is built
        // empty.
        if (cursor.getCount() > 0) {

            while (cursor.moveToNext()) {

                // Column order from getServices: 0 name, 1 id, 2 enabled flag, 3 country id.
                String service_name = cursor.getString(0);
                int service_id = cursor.getInt(1);
                int enabled = cursor.getInt(2);
                int country_id = cursor.getInt(3);

                serviceNameList.add(service_name);
                serviceIdList.add(service_id);
                serviceEnabledList.add(enabled);
                serviceCountryList.add(country_id);

            }

            // When any service has id 8, two extra enabled entries named "Global" and "Package"
            // are appended, both with id 8 and country 0. Example: rows A (id 1) and B (id 8) give
            // four entries in the order A, B, Global, Package.
            if(serviceIdList.contains(8)){

                serviceNameList.add("Global");
                serviceNameList.add("Package");

                serviceIdList.add(8);
                serviceIdList.add(8);

                serviceEnabledList.add(1);
                serviceEnabledList.add(1);

                serviceCountryList.add(0);
                serviceCountryList.add(0);

            }

            // The arrays freeze the final order, which becomes the dashboard positions.
            serviceNames = serviceNameList.toArray(new String[serviceNameList.size()]);
            serviceIds = serviceIdList.toArray(new Integer[serviceIdList.size()]);
            serviceEnabled = serviceEnabledList.toArray(new Integer[serviceEnabledList.size()]);
            serviceCountryIds = serviceCountryList.toArray(new Integer[serviceCountryList.size()]);

            for (int i = 0; i < serviceNames.length; i++) {

                // The image title is the lower-cased name with spaces removed, so "Top Up" becomes
                // "topup" and maps to topup.png; the appended entries are included.
                String imageTitle = serviceNames[i].toLowerCase()
                        .replaceAll(" ", "");

                downloadImageIfNeeded(imageTitle);

            }



        }else {

            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
        }
        // Closed on both branches once the rows are copied.
        cursor.close();


        // Dashboard
        gridLayout = new GridLayoutManager(this, 3);
        dashRecycler = (RecyclerView) findViewById(R.id.recycler_view_dash);
        dashRecycler.setHasFixedSize(true);
        dashRecycler.setLayoutManager(gridLayout);
        // The adapter items come from the same arrays in the same order, so a click position
        // indexes all four arrays directly.
        dashAdapter = new DashboardAdapter(SecondActivity.this, buildDashboardItems());
        dashRecycler.setAdapter(dashAdapter);
        dashAdapter.notifyDataSetChanged();
        dashRecycler.addOnItemTouchListener(new RecyclerItemClickListener(SecondActivity.this, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {


                // Entries whose enabled value is 0 only show a toast.
                if(serviceEnabled[position] > 0){

                    String serviceName = serviceNames[position];
                    int serviceId = serviceIds[position];
                    int countryId = serviceCountryIds[position];

                    // A positive country id opens the international flow with the country
                    // preselected; the service name doubles as the country name, and the id is
                    // passed as a string.
                    if ( countryId > 0 ) {

                        Intent intent = new Intent(SecondActivity.this, NewRequestInterFlActivity2.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_serviceId", serviceId);
                        intent.putExtra("KEY_serviceName", serviceName);
                        intent.putExtra("KEY_countryId", String.valueOf(countryId));
                        intent.putExtra("KEY_countryName", serviceName);
                        startActivity(intent);

                    }else {

                        // Without a country the id picks the screen: 1 SMS, 2 card, 4 bill pay,
                        // the entries appended as "Global" and "Package" under id 8, and any other
                        // case the flexi request screen.
                        if (serviceId == 1) {

                            Intent intent = new Intent(SecondActivity.this, NewRequestSmsActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        } else if (serviceId == 2) {

                            Intent intent = new Intent(SecondActivity.this, NewRequestCardActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        } else if (serviceId == 4) {

                            Intent intent = new Intent(SecondActivity.this, NewRequestBillPayActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        }else if (serviceId == 8 && serviceName == "Global") {

                            Intent intent = new Intent(SecondActivity.this, NewRequestInterFlActivity1.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        }else if (serviceId == 8 && serviceName == "Package") {

                            Intent intent = new Intent(SecondActivity.this, NewRequestForPackActivity1.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        } else {

                            // Fallback for every service that matched none of the cases above.
                            Intent intent = new Intent(SecondActivity.this, NewRequestFlActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);

                        }
                    }

                }else {

                    Toast.makeText(getApplicationContext(), serviceNames[position] + " is disabled.", Toast.LENGTH_SHORT).show();
                }

            }
        }));

        // Bar GridView
        barGrid = (GridView) findViewById(R.id.gridView1);
        barAdapter = new MainMenuAdapter(this, R.layout.item_grid_bar, buildGridItems());
        barGrid.setAdapter(barAdapter);

        barGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {


                // Uses connectivity cached at onCreate or the last menu selection, not a fresh
                // check.
                if (connected) {


                    if (position == 0) {

                        // Reseller screens need userLevel above 1; levels 0 and 1 only get a
                        // toast.
                        if(userLevel > 1) {

                            Intent intent = new Intent(SecondActivity.this, ResellerAddActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            startActivity(intent);

                        }else {

                            Toast.makeText(getApplicationContext(), "You have no permission.", Toast.LENGTH_SHORT).show();

                        }
                    }
                    // History is open to every level.
                    if (position == 1) {

                        Intent intent = new Intent(SecondActivity.this, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                    if (position == 2) {

                        if(userLevel > 1) {

                            Intent intent = new Intent(SecondActivity.this, ResellersActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            startActivity(intent);

                        }else {

                            Toast.makeText(getApplicationContext(), "You have no permission.", Toast.LENGTH_SHORT).show();

                        }


                    }

                } else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

                }
            }
        });


        // Without connectivity the header keeps the values read from the preferences.
        if (connected) {

            fetchDashboard();

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // The reminder opens only when the account is unlocked, the user has not ticked the box
        // (lockReminder 0) and the one-shot flag is set; it shows while the dashboard reply is
        // still pending, so that reply's dialogs can open on top of it.
        if(lockStored == 0 && lockReminder == 0 && deviceDialogFlag > 0){

            showDeviceLockDialog();

            // save the device dialog flag in sharedPref
            SharedPreferences mpref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mpref.edit();
            mEditor.putInt("dialog_device", 0);
            mEditor.commit();

        }

    }

    // Requests focus on the view and shows the soft keyboard
    private void focusAndShowKeyboard(View view) {

        // The keyboard mode is set only when the view takes focus; ALWAYS_VISIBLE stays on the
        // window until another mode replaces it, as the lock dialog does with ALWAYS_HIDDEN.
        if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows a non-cancelable reminder with pinDays in its text; "Later" closes it, "Change Now"
     * closes it and opens PinActivity.
     */
    private void showPinExpiryDialog(){


        View layoutView = getLayoutInflater().inflate(R.layout.dialog_pin_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setView(layoutView);
        builder.setCancelable(false);


        TextView title = (TextView) layoutView.findViewById(R.id.tv_title_pin_expire);
        TextView pin_expire = (TextView) layoutView.findViewById(R.id.tv_pin_ex_date);

        title.setText("PIN Change Notice");
        // Example: pinDays 2 reads "PIN expire within 2 days".
        pin_expire.setText("PIN expire within "+ pinDays +" days");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                expiryDialog.cancel();


            }});

        // An empty listener is registered so the button exists; the real handler is attached after
        // show, because getButton returns null before the dialog is shown.
        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        expiryDialog = builder.create();
        expiryDialog.show();

        // Replacing the button's click listener also stops the dialog's automatic dismiss, so the
        // handler cancels it itself.
        expiryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                expiryDialog.cancel();

                Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);


            }
        });

    }

    /**
     * Same layout and flow as the PIN reminder, with passDays in the text and PasswordActivity as
     * the target.
     */
    private void showPasswordExpiryDialog(){

        View layoutView = getLayoutInflater().inflate(R.layout.dialog_pin_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setView(layoutView);
        builder.setCancelable(false);

        TextView title = (TextView) layoutView.findViewById(R.id.tv_title_pin_expire);
        TextView pass_expire = (TextView) layoutView.findViewById(R.id.tv_pin_ex_date);

        title.setText("Password Change Notice");
        pass_expire.setText("Password expire within "+ passDays +" days");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                expiryDialog.cancel();


            }});

        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Reuses expiryDialog, which is safe here because the reply logic opens at most one of the
        // two reminders.
        expiryDialog = builder.create();
        expiryDialog.show();

        expiryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                expiryDialog.cancel();

                Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);


            }
        });

    }

    /**
     * Reminder to lock the account; its checkbox records whether to stop reminding, saved as
     * KEY_lock_reminder by either button, and "Lock Now" then opens the lock dialog.
     */
    private void showDeviceLockDialog(){


        View layoutView = getLayoutInflater().inflate(R.layout.dialog_device_lock_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setView(layoutView);
        builder.setCancelable(false);

        final CheckBox deviceLock = (CheckBox) layoutView.findViewById(R.id.cb_deviceLock);

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Checked stores 1, which keeps onCreate from showing the reminder again;
                // unchecked stores 0.
                if(deviceLock.isChecked()){

                    lockReminder = 1;

                }else {

                    lockReminder = 0;

                }

                SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("KEY_lock_reminder", lockReminder);
                editor.commit();

                deviceLockDialog.cancel();


            }});

        builder.setPositiveButton("Lock Now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        deviceLockDialog = builder.create();
        deviceLockDialog.show();

        // Attached after show for the same reason as in the expiry dialogs; the reminder is
        // cancelled before showLockDialog opens the next dialog.
        deviceLockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(deviceLock.isChecked()){

                    lockReminder = 1;

                }else {

                    lockReminder = 0;

                }

                SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("KEY_lock_reminder", lockReminder);
                editor.commit();

                deviceLockDialog.cancel();

                showLockDialog();

            }
        });



    }

    /**
     * Full-width notice dialog without a title bar; its text is the notice field as last set by
     * fetchDashboard, so before any reply it is empty.
     */
    private void showNoticeDialog(){

        final Dialog dialog = new Dialog(SecondActivity.this);
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notice);
        // The size is set twice: MATCH_PARENT both ways before show, then width MATCH_PARENT and
        // height WRAP_CONTENT after show, and the later call decides the final size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Back or an outside tap can close it as well as the close button.
        dialog.setCancelable(true);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final TextView noticeText = (TextView) dialog.findViewById(R.id.tv_notice);
        Button closeButton = (Button) dialog.findViewById(R.id.btn_notice_close);

        noticeText.setText(notice);

        //adding click listener to button
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

    }

    /**
     * Builds the lock or unlock dialog from KEY_lock, read fresh so it reflects the last
     * successful request rather than lockStored. Ok and the keyboard Done action both validate the
     * PIN, take lockValue from the checkbox, close the dialog and call sendLockRequest when
     * connected.
     */
    private void showLockDialog(){

        SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        lockState = sharedpreferences.getInt("KEY_lock", 0);

        View layoutView = getLayoutInflater().inflate(R.layout.dialog_device_lock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setView(layoutView);
        builder.setCancelable(false);

        lockTitle = (TextView) layoutView.findViewById(R.id.title_lock_device);
        lockCheck = (CheckBox) layoutView.findViewById(R.id.cb_deviceLock);
        pinLayout = (TextInputLayout) layoutView.findViewById(R.id.input_layout_pin);
        pinEdit = (EditText) layoutView.findViewById(R.id.et_pin_lock);
        // Re-validates on every edit, so the "Enter PIN" error clears as soon as a digit is typed.
        pinEdit.addTextChangedListener(new PinTextWatcher(pinEdit));
        // Accepts digits only, with no sign and no decimal point.
        pinEdit.setKeyListener(DigitsKeyListener.getInstance(false, false));

        // A locked account preselects the checkbox and titles the dialog "Unlock Account"; the
        // value sent is whatever the checkbox shows when the PIN is confirmed, not a toggle of
        // lockState.
        if(lockState == 1){

            lockCheck.setChecked(true);
            lockTitle.setText("Unlock Account");

        }else{

            lockCheck.setChecked(false);
            lockTitle.setText("Lock Account");

        }

        pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; returning false for others leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A blank PIN keeps the dialog open with the error shown, and handled stays
                    // false.
                    if(validatePin()) {

                        pin = pinEdit.getText().toString();

                        if (lockCheck.isChecked()) {

                            lockValue = 1;

                        }else {

                            lockValue = 0;
                        }

                        // The dialog closes before the request, so after a failure the user
                        // reopens it from the menu.
                        lockDialog.cancel();
                        //hide keyboard
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        if (connected) {

                            sendLockRequest();

                        } else {

                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                    }

                }
                return handled;
            }
        });


        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                lockDialog.cancel();
                //hide keyboard
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }});

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        lockDialog = builder.create();
        lockDialog.show();

        // Overriding the positive button after show keeps the dialog open when validatePin fails;
        // it closes only on a non-blank PIN.
        lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (validatePin()) {

                    pin = pinEdit.getText().toString();

                    if (lockCheck.isChecked()) {

                        lockValue = 1;

                    }else {

                        lockValue = 0;
                    }

                    lockDialog.cancel();
                    //hide keyboard
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    if (connected) {

                        sendLockRequest();

                    } else {

                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });

    }

    /**
     * Sends the chosen lock state with the PIN to the lock endpoint. User name, level, lock value
     * and PIN are encrypted together into KEY_DATA, while the user key and device id travel as
     * plain form fields; on success the new state is stored as KEY_lock.
     */
    private void sendLockRequest() {

        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("KEY_USERNAME", String.valueOf(userName));
        jsonParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        jsonParams.put("LOCK", String.valueOf(lockValue));
        jsonParams.put("KEY_USERPIN", pin);

        try{

            Crypto crypto = new Crypto();
            // The map's toString form, such as {LOCK=1, KEY_USERPIN=1234, ...} in HashMap order,
            // is the text that is encrypted and then passed through Crypto.encode.
            encryptedData = Crypto.encode(crypto.encrypt(jsonParams.toString()));


        }catch (Exception e){

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }

        progressDialog.show();

        // Request a string response from the provided URL.
        StringRequest stringReq = new StringRequest(Request.Method.POST, baseUrl + "/rsLock", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();


                try {

                    Crypto cipher = new Crypto();

                    String jsonData = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(jsonData);

                    int success = jObj.getInt("success");

                    // success 1 confirms the change; the toast wording follows lockValue.
                    if (success == 1) {

                        if(lockValue==1) {

                            Toast.makeText(getApplicationContext(), "Your device is locked successfully", Toast.LENGTH_SHORT).show();

                        }else {

                            Toast.makeText(getApplicationContext(), "Your device is unlocked successfully", Toast.LENGTH_SHORT).show();


                        }


                        // save the lock status in shared pref
                        SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // Stored only after the server confirms, so a failed request leaves
                        // KEY_lock, and with it the next lock dialog, unchanged.
                        editor.putInt("KEY_lock", lockValue);
                        editor.commit();



                    } else if (success == 0) {

                        // Code 0 shows a fixed message without any server text.
                        Toast.makeText(getApplicationContext(), "Wrong information", Toast.LENGTH_SHORT).show();

                    }else if(success==2){

                        // Codes 2, 3 and unknown codes end the session as in fetchDashboard.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                    }else if(success==3){

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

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

            // encryptedData is read when Volley builds the body, after the encryption step above
            // has run.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Same two-minute, no-retry policy as the other requests.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(120000,
                0,
                1.0f));
        requestQueue.add(stringReq);


    }

    /**
     * Tells the server to end the session, then on any reply, without reading it, opens
     * FakeActivity on a cleared task and wipes the preferences except the server address.
     */
    private void logout(){

        progressDialog.show();

        // Request a string response from the provided URL.
        StringRequest stringReq = new StringRequest(Request.Method.POST, baseUrl + "/logout", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Dismissed before navigation because this activity is about to be cleared from
                // the task.
                progressDialog.dismiss();

                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);


                SharedPreferences sharedpreferences = getSharedPreferences("MyPref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // clear and put share one editor and are committed separately: the first commit
                // empties the preferences, the second writes KEY_url back, so the next sign-in
                // still knows the server root.
                editor.clear()
                        .commit();
                editor.putString("KEY_url", baseUrl)
                        .commit();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the user stays on this screen and the preferences are
                // untouched.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);

                return params;
            }

        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        stringReq.setRetryPolicy(new DefaultRetryPolicy(120000,
                0,
                1.0f));
        requestQueue.add(stringReq);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so fetchDashboard can hide the notice entry when the reply has no notice.
        noticeItem = menu.findItem(R.id.action_notice);
        return true;
    }

    /**
     * Re-checks connectivity on each selection and refreshes the cached connected flag; with no
     * connection no item acts, logout included. Always returns true, so every selection counts as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        connectivity = new NetworkChecker(getApplicationContext());
        // get Internet status
        connected = connectivity.isConnected();

        // Handle item selection
        int id = item.getItemId();

        if (connected) {

            // Shows the last loaded notice; the entry is hidden when the reply had none.
            if (id == R.id.action_notice) {

                showNoticeDialog();

            }

            if (id == R.id.action_complain) {


                Intent intent = new Intent(SecondActivity.this, ComplainActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.action_profile) {


                Intent intent = new Intent(SecondActivity.this, ProfileActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.action_pin) {

                Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.action_pass) {

                Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.action_rate) {

                Intent intent = new Intent(SecondActivity.this, RateActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.action_logs) {

                Intent intent = new Intent(SecondActivity.this, AccessLogsActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            // Opens the lock dialog directly, skipping the reminder.
            if (id == R.id.action_deviceLock) {

                showLockDialog();

            }

            if (id == R.id.action_code) {

                if (connected) {

                    Intent intent = new Intent(SecondActivity.this, GetCodeActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);

                }else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

                }


            }

            if (id == R.id.action_pay_req) {

                if (connected) {

                    Intent intent = new Intent(SecondActivity.this, AccountInfoActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                }else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

                }


            }


            // Confirmation with two exits: "Close" runs finishAffinity, finishing this activity
            // and those below it in the task without contacting the server; "Logout" calls logout,
            // which clears the stored data.
            if (id == R.id.action_logout) {


                AlertDialog.Builder builder1 = new AlertDialog.Builder(SecondActivity.this);
                builder1.setTitle("Clear Data");
                builder1.setMessage("Are you sure? You want to clear your all data?");
                builder1.setCancelable(false);

                builder1.setPositiveButton(
                        "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finishAffinity();
                            }
                        });

                builder1.setNegativeButton(
                        "Logout",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                logout();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }


        return true;
    }

    /**
     * Returns false and shows "Enter PIN" with focus and keyboard when the field is blank after
     * trimming, so "   " counts as empty; otherwise clears the error and returns true. Only
     * emptiness is checked, not length.
     */
    private boolean validatePin() {

        if (pinEdit.getText().toString().trim().isEmpty()) {

            pinLayout.setError("Enter PIN");
            focusAndShowKeyboard(pinEdit);
            return false;

        } else {

            pinLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Returns free external storage in megabytes as available blocks times block size divided by
     * 1048576.
     */
    private float getFreeSpaceMb() {

        // Get free space
        File path = Environment.getExternalStorageDirectory();
        StatFs fs = new StatFs(path.getPath());

        long availableBlocks, blockSize;

        @SuppressWarnings("deprecation")
        long result = 0;


        // The long-returning StatFs getters exist from API 18; older versions use the int getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

            blockSize = fs.getBlockSizeLong();
            availableBlocks = fs.getAvailableBlocksLong();
            result = availableBlocks * blockSize;

        }else{

            blockSize = fs.getBlockSize();
            availableBlocks = fs.getAvailableBlocks();
            // Both operands are long variables here, so the product is computed in long arithmetic
            // even on the old path.
            result = availableBlocks * blockSize;

        }

        // Convert bytes to megabytes
        return result / 1048576f;
    }

    /**
     * TextWatcher that re-runs validatePin after each change; the switch on the view id limits it
     * to the lock dialog's PIN field.
     */
    private class PinTextWatcher implements TextWatcher {

        private View view;

        private PinTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * afterTextChanged runs once the edit is applied, so validatePin sees the new text.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_pin_lock:
                    validatePin();
                    break;
            }
        }
    }


}
