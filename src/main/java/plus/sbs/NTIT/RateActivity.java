/*
 * Shows the locally stored rate rows as a table and offers a menu action that asks the server to
 * sync rates. onCreate reads the user's details from shared preferences and the launching intent,
 * loads every row from database.getRates() into parallel lists, and copies them into parallel
 * arrays. If rows exist and the device is online, it calls requestBillRates. That request posts
 * encrypted user fields to the bill title endpoint, and its response draws the header row,
 * supplies the id-to-title pairs that name rows of type 4, and then appends one row per stored
 * rate. syncRates posts a similar encrypted payload and, on any decoded reply, restarts the task
 * at FakeActivity. Both requests share one progress dialog and handle success codes 2 and 3 the
 * same way.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateActivity extends AppCompatActivity {
    /**
     * The seven lists are filled in lockstep, one entry per cursor row in onCreate, so index i in
     * each list refers to the same rate row. They only stage the values before conversion to the
     * arrays below.
     */
    private List<Integer> typeList = new ArrayList<>();
    private List<Integer> subTypeList = new ArrayList<>();
    private List<String> codeList = new ArrayList<>();
    private List<String> rateList = new ArrayList<>();
    private List<String> commissionList = new ArrayList<>();
    private List<String> chargeList = new ArrayList<>();
    private List<Integer> statusList = new ArrayList<>();

    /**
     * All three come from shared preferences, with 0 as the default when a key is missing.
     */
    private int userId, userLevel, securityLock;
    /**
     * syncData and billData hold the encoded payloads built just before each request. serviceName
     * and rateCode are scratch values, overwritten for every row drawn in requestBillRates.
     */
    private String userName, deviceId, baseUrl, brand, syncData, billData, serviceName, rateCode;

    /**
     * Filled from the billPay array of a successful bill title response. billPayIds[i] and
     * billPayTitles[i] describe the same entry, and findIndex searches the ids.
     */
    private int[] billPayIds;
    private String[] billPayTitles;
    private String userKey;
    private Toolbar toolbar;
    private EasyRechargeDbHelper database;
    private ProgressDialog progressDialog;
    NetworkChecker connectionChecker;
    /**
     * Sampled once in onCreate and not refreshed anywhere else in this class.
     */
    Boolean connected = false;
    /**
     * Both tables are looked up from the same view id, table_ac_data, so header and data rows go
     * into one table, header first.
     */
    private TableLayout headerTable, dataTable;
    private TableRow headerRow, dataRow;

    /**
     * These parallel arrays are copied from the lists in onCreate and stay null when getRates
     * returns no rows. That is why requestBillRates is only called from the branch that found
     * rows.
     */
    Integer[] types;
    Integer[] subTypes;
    String[] codes;
    String[] rates;
    String[] commissions;
    String[] charges;
    Integer[] statuses;

    //----------------------------- request bill rate data -----------------------------
    private void requestBillRates(){

        // The map's toString() form, not JSON, is what gets encrypted and sent as KEY_DATA.
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID",String.valueOf(userId));
        params.put("KEY_USERNAME",userName);
        params.put("KEY_USERLEVEL",String.valueOf(userLevel));

        try {
            Crypto crypto = new Crypto();

            byte[] encryptedInfo = crypto.encrypt(params.toString());

            billData = Crypto.encode(encryptedInfo);
        }catch (Exception e){
            // Only a toast is shown here; the request below still goes out carrying billData's
            // current value.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog was made non-cancelable in onCreate, and each callback path below dismisses
        // it.
        progressDialog.show();
        // Volley delivers both listeners on the main thread, so onResponse can build and add views
        // directly.
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/billTitel", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The header row is built before the reply is decrypted, so it appears even when
                // the reply carries an error code or fails to parse.
                headerTable = (TableLayout) findViewById(R.id.table_ac_data);
                headerTable.setBackgroundColor(Color.WHITE);
                headerRow = new TableRow(RateActivity.this);
                headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
                headerRow.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

                TextView service_view = new TextView(RateActivity.this);
                service_view.setText("Service Name");
                service_view.setTextColor(getResources().getColor(R.color.header_text_color));
                service_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                service_view.setPadding(10, 10, 5, 10);
                service_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(service_view);

                TextView prefix_view = new TextView(RateActivity.this);
                prefix_view.setText("Prefix");
                prefix_view.setTextColor(getResources().getColor(R.color.header_text_color));
                prefix_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                prefix_view.setPadding(5, 10, 5, 10);
                prefix_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(prefix_view);

                TextView rate_view = new TextView(RateActivity.this);
                rate_view.setText("Rate");
                rate_view.setTextColor(getResources().getColor(R.color.header_text_color));
                rate_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                rate_view.setPadding(5, 10, 5, 10);
                rate_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(rate_view);

                TextView commission_view = new TextView(RateActivity.this);
                commission_view.setText("Com.%");
                commission_view.setTextColor(getResources().getColor(R.color.header_text_color));
                commission_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                commission_view.setPadding(5, 10, 5, 10);
                commission_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(commission_view);

                TextView charge_view = new TextView(RateActivity.this);
                charge_view.setText("Char.%");
                charge_view.setTextColor(getResources().getColor(R.color.header_text_color));
                charge_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                charge_view.setPadding(5, 10, 5, 10);
                charge_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(charge_view);

                // The sixth header cell is blank because the matching data column holds the status
                // image rather than text.
                TextView blank_view = new TextView(RateActivity.this);
                blank_view.setText(" ");
                blank_view.setTextColor(getResources().getColor(R.color.header_text_color));
                blank_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                blank_view.setPadding(5, 10, 10, 10);
                blank_view.setTypeface(null, Typeface.BOLD);
                headerRow.addView(blank_view);

                headerTable.addView(headerRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.MATCH_PARENT));

                // Any exception lands in the catch below and stops row drawing at that point.
                // Sources include decryption, JSON parsing, missing keys, or findIndex meeting a
                // non-numeric code. Rows appended before the failure stay in the table.
                try {
                    Crypto crypto = new Crypto();
                    String str = new String(crypto.decrypt(response));
                    JSONObject serverResponse = new JSONObject(str);
                    // success picks the branch. A value of 1 draws the rows and 0 only shows a
                    // toast. A value of 2, 3 or anything else shows a toast and restarts at
                    // FakeActivity with the back stack cleared.
                    int success = serverResponse.getInt("success");

                    if (success == 1) {
                        JSONArray billPay = serverResponse.getJSONArray("billPay");

                        // Both arrays are sized to billPay.length(). An empty billPay gives
                        // zero-length arrays, so every type 4 row then takes the not-found branch.
                        billPayIds = new int[billPay.length()];
                        billPayTitles = new String[billPay.length()];
                        for (int i = 0; i < billPay.length(); i++) {

                            JSONObject obj = billPay.getJSONObject(i);
                            billPayIds[i] = obj.getInt("id");
                            billPayTitles[i] = obj.getString("title");
                        }

                        // One table row per stored rate row; i indexes all the parallel arrays at
                        // once.
                        for(int i = 0; i < types.length; i++){

                            // serviceName ends up as the last title the cursor returns. If the
                            // cursor is empty, it is the type itself.
                            Cursor cursor = database.getServiceTitles(String.valueOf(types[i]));
                            serviceName = String.valueOf(types[i]);
                            if(cursor.getCount() > 0) {

                                while (cursor.moveToNext()) {
                                    serviceName = cursor.getString(0);

                                }
                            }
                            cursor.close();
                            // Looked up again for every row, though it resolves to the same table
                            // as headerTable.
                            dataTable = (TableLayout) findViewById(R.id.table_ac_data);
                            dataTable.setBackgroundColor(Color.WHITE);

                            dataRow = new TableRow(RateActivity.this);
                            dataRow.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));

                            // Rows alternate backgrounds: even i is white and odd i uses
                            // odd_row_color, so the first data row (i = 0) is white.
                            if(i%2 != 0) dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                            else  dataRow.setBackgroundColor(Color.WHITE);

                            // For type 4 the stored code is a bill id. If it matches an entry, the
                            // row shows that entry's title and "0" in the prefix column. Otherwise
                            // the title becomes "BillPay(Error)" and the raw code is shown.
                            // Example: codes[i] "12" with billPayIds {5, 12} gives index 1, so
                            // serviceName becomes billPayTitles[1].
                            if(types[i] == 4){

                                String rCode = codes[i];

                                // findIndex calls Integer.parseInt on rCode, so a non-numeric code
                                // throws into the catch of onResponse.
                                int index = findIndex(billPayIds, rCode);

                                if(index != -1){
                                    serviceName = billPayTitles[index];
                                    rateCode = "0";
                                }else {
                                    serviceName = "BillPay(Error)";
                                    rateCode =  rCode;
                                }


                            }else {

                                // For every type other than 4, the stored code is shown as it is.
                                rateCode = codes[i];
                            }

                            int mType = types[i];
                            int mSubType = subTypes[i];

                            // A suffix is appended to the name chosen above, but only for the
                            // listed type and subtype pairs; any other pair keeps the name
                            // unchanged. Example: type 8, subtype 2 and name "X" give "X
                            // postpaid". Type 4 is not listed, so bill titles never get a suffix.
                            if(mType == 8 && mSubType == 1){
                                serviceName = serviceName+" prepaid";
                            }else if(mType == 8 && mSubType == 2){
                                serviceName = serviceName+" postpaid";
                            }else if(mType == 32 && mSubType == 1){
                                serviceName = serviceName+" cashin";
                            }else if(mType == 32 && mSubType == 2){
                                serviceName = serviceName+" cashout";
                            }else if(mType == 64 && mSubType == 1){
                                serviceName = serviceName+" cashin";
                            }else if(mType == 64 && mSubType == 2){
                                serviceName = serviceName+" cashout";
                            }else if(mType == 128 && mSubType == 1){
                                serviceName = serviceName+" FSIBL";
                            }else if(mType == 128 && mSubType == 2){
                                serviceName = serviceName+" BCBL";
                            }else if(mType == 128 && mSubType == 3){
                                serviceName = serviceName+" JBL";
                            }else if(mType == 128 && mSubType == 4){
                                serviceName = serviceName+" RBL";
                            }else if(mType == 256 && mSubType == 1){
                                serviceName = serviceName+" DBBL";
                            }else if(mType == 256 && mSubType == 2){
                                serviceName = serviceName+" mCash";
                            }else if(mType == 256 && mSubType == 3){
                                serviceName = serviceName+" UCash";
                            }else if(mType == 256 && mSubType == 4){
                                serviceName = serviceName+" MYCash";
                            }else if(mType == 256 && mSubType == 5){
                                serviceName = serviceName+" IFIC";
                            }else if(mType == 256 && mSubType == 6){
                                serviceName = serviceName+" OK";
                            }


                            // Cells are added in the header's column order: name, code, rate,
                            // commission, charge, then the status image.
                            TextView serviceTitle = new TextView(RateActivity.this);
                            serviceTitle.setText(serviceName);
                            serviceTitle.setTextColor(Color.BLACK);
                            serviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            serviceTitle.setTypeface(null, Typeface.BOLD);
                            serviceTitle.setPadding(10, 10, 5, 10);
                            dataRow.addView(serviceTitle);

                            TextView serviceCode = new TextView(RateActivity.this);
                            serviceCode.setText(rateCode);
                            serviceCode.setTextColor(Color.BLACK);
                            serviceCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            serviceCode.setPadding(5, 10, 5, 10);
                            serviceCode.setGravity(Gravity.CENTER);
                            dataRow.addView(serviceCode);

                            TextView serviceRate = new TextView(RateActivity.this);
                            serviceRate.setText(rates[i]);
                            serviceRate.setTextColor(Color.BLACK);
                            serviceRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            serviceRate.setPadding(5, 10, 5, 10);
                            serviceRate.setGravity(Gravity.CENTER);
                            dataRow.addView(serviceRate);

                            TextView serviceCommission = new TextView(RateActivity.this);
                            serviceCommission.setText(commissions[i]);
                            serviceCommission.setTextColor(Color.BLACK);
                            serviceCommission.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            serviceCommission.setPadding(5, 10, 5, 10);
                            serviceCommission.setGravity(Gravity.CENTER);
                            dataRow.addView(serviceCommission);

                            TextView serviceCharge = new TextView(RateActivity.this);
                            serviceCharge.setText(charges[i]);
                            serviceCharge.setTextColor(Color.BLACK);
                            serviceCharge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            serviceCharge.setPadding(5, 10, 5, 10);
                            serviceCharge.setGravity(Gravity.CENTER);
                            dataRow.addView(serviceCharge);

                            ImageView serviceStatus = new ImageView(RateActivity.this);
                            // Any status above 0 shows the right drawable; 0 or a negative value
                            // shows wrong.
                            if(statuses[i] > 0) serviceStatus.setImageResource(R.drawable.right);
                            else serviceStatus.setImageResource(R.drawable.wrong);
                            serviceStatus.setPadding(5, 20, 10, 0);
                            dataRow.addView(serviceStatus);

                            dataTable.addView(dataRow, new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.MATCH_PARENT));

                        }




                    } else if (success == 0) {
                        // Code 0 only shows a toast and stays on this screen, unlike the other
                        // non-success codes.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                    }else if(success == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        // The clear-task flags make FakeActivity the root of a fresh task, so
                        // pressing back does not return here.
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else{
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // The exception text is shown; rows already appended before the failure remain
                    // visible.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and the two-minute timeout arrive here. The dialog closes and
                // the Volley error text is shown, leaving at most an empty table.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls getParams when it builds the POST body, after requestBillRates has
            // returned. billData is read at that moment, so it must already hold the payload
            // encoded above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", billData);
                return params;
            }
        };
        //----------------------------- set time -----------------------------
        RequestQueue queue = Volley.newRequestQueue(RateActivity.this);
        // The timeout is 120 seconds with 0 retries and a backoff multiplier of 1.0, so a slow
        // server gets a single attempt of up to two minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 0, 1.0F));
        //----------------------------- add request to queue -----------------------------
        queue.add(request);
    }
    //----------------------------- sync rates request-----------------------------
    private void syncRates(){

        // KEY_USERNAME and KEY_RSNAME both carry userName. Unlike the bill request, no user id
        // goes into this payload.
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME",userName);
        params.put("KEY_USERLEVEL",String.valueOf(userLevel));
        params.put("KEY_RSNAME",userName);


        try {
            Crypto crypto = new Crypto();

            byte[] encryptedInfo = crypto.encrypt(params.toString());

            syncData = Crypto.encode(encryptedInfo);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // This is the same dialog requestBillRates uses, still non-cancelable while the sync runs.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/rateSync", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    String str = new String(crypto.decrypt(response));
                    JSONObject serverResponse = new JSONObject(str);
                    int success = serverResponse.getInt("success");

                    // Every decoded reply ends by restarting at FakeActivity, whatever its code;
                    // only the toast text differs. Code 3 reports a blocked IP, and 2 and any
                    // other value besides 1 both show Time Out.
                    if (success == 1){
                        Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // A decryption or parse failure keeps the user on this screen and shows the
                    // error text, with no navigation.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout the user stays here and sees the Volley error
                // text.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // These form fields match requestBillRates, except that KEY_DATA carries syncData,
                // which is also read only when Volley builds the body.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", syncData);
                return params;
            }
        };
        //----------------------------- set time -----------------------------
        RequestQueue queue = Volley.newRequestQueue(RateActivity.this);
        // Same single two-minute attempt as the bill request.
        request.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 0, 1.0F));
        //----------------------------- add request to queue -----------------------------
        queue.add(request);
    }
    //----------------------------- index finder -----------------------------
    public int findIndex(int[] ids, String code)
    {
        // Returns the position of the last element of ids equal to code parsed as an int, or -1 if
        // none matches. Example: ids {3, 7, 7} and code "7" give 2. Because code is parsed inside
        // the loop, an empty ids array returns -1 without ever parsing. With a non-empty array, a
        // non-numeric code throws NumberFormatException to the caller.
        int index = -1;

        // traverse the array; the last match wins
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] ==  Integer.parseInt(code))
                index = i;
        }
        return index;
    }
    //----------------------------- override method -----------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, which read views from
        // activity_rate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        //----------------------------- initialize object -----------------------------
        database = new EasyRechargeDbHelper(this);
        // setup() must be called before tabs are added. The two tabs show the tab1 and tab2
        // containers from the layout.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        //----------------------------- set tab -----------------------------
        tabHost.setup();
        //----------------------------- set first tab -----------------------------
        TabHost.TabSpec tabOne = tabHost.newTabSpec("My Rates");
        tabOne.setContent(R.id.tab1);
        tabOne.setIndicator("My Rates");
        tabHost.addTab(tabOne);

        //----------------------------- set last tab -----------------------------
        TabHost.TabSpec tabThree = tabHost.newTabSpec("Reports");
        tabThree.setContent(R.id.tab2);
        tabThree.setIndicator("Reports");
        tabHost.addTab(tabThree);
        //----------------------------- read pref file -----------------------------
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys fall back to 0 for the ints and null for the strings. baseUrl is prepended
        // to both request paths.
        userId = pref.getInt("KEY_id" ,0);
        userName = pref.getString("KEY_userName" , null);
        userLevel= pref.getInt("KEY_type" ,0);
        deviceId= pref.getString("KEY_deviceId" , null);
        brand= pref.getString("KEY_brand" , null);
        baseUrl = pref.getString("KEY_url" , null);
        securityLock = pref.getInt("KEY_lock" ,0);

        //----------------------------- get bundle value -----------------------------
        Intent intent = getIntent();
        // userKey comes from the launching intent. It is sent as KEY_USERKEY by both requests and
        // forwarded to SecondActivity on home navigation.
        userKey = intent.getStringExtra("KEY_userKey");
        //----------------------------- set toolbar -----------------------------
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView custom_img = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; any other value, including the default 0, shows
        // no_security.
        if(securityLock == 1) custom_img.setImageResource(R.drawable.secure);
        else custom_img.setImageResource(R.drawable.no_security);
        // Display home button with home icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Set action on home button click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home navigation starts SecondActivity as a fresh task instead of finishing this
                // screen, passing userKey along so the next screen has it.
                Intent intent = new Intent(RateActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });

        // The dialog is built before any request so both requests can show it.
        // setCancelable(false) keeps the back key from closing it while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Creating a new network checker object so that we can check internet connection while app is in used
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Getting our app connection status and storing it in connected
        connected = connectionChecker.isConnected();

        new SessionTracker(this, userKey);

        new ServiceListPresenter(this, userKey);

        // Columns are read by position: 0 type, 1 subtype, 3 rate, 4 commission, 5 charge, 6
        // status, 7 code. Column 2 is not read.
        Cursor cursor = database.getRates();
        if(cursor.getCount() > 0) {

            while (cursor.moveToNext()) {

                 int mType = cursor.getInt(0);
                 int mSubType = cursor.getInt(1);
                 String mRate = cursor.getString(3);
                 String mCommission = cursor.getString(4);
                 String mCharge = cursor.getString(5);
                 int mStatus = cursor.getInt(6);
                 String mCode = cursor.getString(7);

                typeList.add(mType);
                subTypeList.add(mSubType);
                codeList.add(mCode);
                rateList.add(mRate);
                commissionList.add(mCommission);
                chargeList.add(mCharge);
                statusList.add(mStatus);

            }

            // The conversion must happen before requestBillRates, which reads only the arrays.
            // Each array has the same length as the cursor's row count.
            types = typeList.toArray(new Integer[typeList.size()]);
            subTypes = subTypeList.toArray(new Integer[subTypeList.size()]);
            codes = codeList.toArray(new String[codeList.size()]);
            rates = rateList.toArray(new String[rateList.size()]);
            commissions = commissionList.toArray(new String[commissionList.size()]);
            charges = chargeList.toArray(new String[chargeList.size()]);
            statuses = statusList.toArray(new Integer[statusList.size()]);

            //----------------------------- check connected or not -----------------------------
            if (connected) requestBillRates();
            else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }else {
            // With no rows the arrays stay null and no request is made, so nothing is drawn.
            Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
        }
        // The cursor is closed after either branch, once the lists hold copies of its values.
        cursor.close();
    }
    //----------------------------- inflate menu layout -----------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        return true;
    }
    //----------------------------- get menu item -----------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
       // The sync item triggers syncRates. Every item, including this one, is still passed to
       // super, whose result is returned.
       if(id == R.id.action_sync){
           syncRates();
        }

        return super.onOptionsItemSelected(item);
    }
}
