/*
 * Drives an ePIN screen: on construction it binds views from the host activity, requests the list
 * of card services from the stored base URL and shows them in a three-column grid, and sets up a
 * check-status dialog. Tapping a grid cell opens EPinActivity with the id and name at the same
 * index in serviceIds and serviceNames, which loadEPins fills in step with the adapter's items.
 * The check dialog validates its PIN and number fields, reads connectivity again, then calls
 * checkEpinRequest, which reads those same fields and shows the server's status reply in a second
 * dialog. Both requests go through Volley with a two-minute timeout and no retries.
 */
package plus.sbs.NTIT;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor looks up views by id at once, so it must run after the activity's content view
 * is set, or those lookups come back empty.
 */
public class EPinController {
    private EditText numberInput, pinInput;
    private LinearLayout llMain, llBottom;
    private TextView checkStatusView, noCardView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Backing list handed to OperatorAdapter; entry i matches index i of serviceNames and
     * serviceIds, and the grid click handler depends on that match.
     */
    private ArrayList<OperatorItem> items;
    private OperatorAdapter ePinAdapter;
    /**
     * Parallel arrays sized to the card list and null until a load succeeds; the grid gets its
     * adapter in that same step, so no cell can be tapped before they exist.
     */
    private String[] serviceNames, serviceIds;
    private NetworkChecker network;
    /**
     * Holds the result of the latest connectivity check, not a live value; it is overwritten on
     * each check.
     */
    private Boolean isOnline = false;
    /**
     * baseUrl is read once from the MyPref preferences under KEY_url and each endpoint path is
     * appended to it; pinCode and number are copied from the dialog fields when checkEpinRequest
     * starts.
     */
    private String baseUrl, pinCode, number;
    public Activity activity;
    /**
     * Shown only while checkEpinRequest waits; not cancelable, so it stays up until the reply or
     * the error arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * All setup happens here: read the URL, bind views, configure the grid, start the card
     * download if online, and attach both click listeners whether or not the download ran.
     */
    public EPinController(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setCancelable(false);
        baseUrl = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("KEY_url", null);
        network = new NetworkChecker(this.activity);
        // Connectivity is read here for the card list, and again by the check-ePIN button.
        this.isOnline = network.isConnected();
        this.items = new ArrayList();
        this.llMain = (LinearLayout) this.activity.findViewById(R.id.ll_main);
        this.llBottom = (LinearLayout) this.activity.findViewById(R.id.ll_bottom);
        this.checkStatusView = (TextView) this.activity.findViewById(R.id.check_epin_status);
        this.noCardView = (TextView) this.activity.findViewById(R.id.tv_no_card);

        // Three cards per row.
        this.layoutManager = new GridLayoutManager(this.activity, 3);

        this.recyclerView = (RecyclerView) this.activity.findViewById(R.id.recycler_view_epin);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The card list is requested only here; when offline the grid gets no adapter and stays
        // empty.
        if (this.isOnline) {
            this.loadEPins();
        } else {
            Toast.makeText(this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }


        // Create an onClickListener for the recyclerView
        this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the arrays filled by loadEPins, so tapping the third cell
                // passes serviceIds[2] and serviceNames[2].
                String id = serviceIds[position];
                String serviceName = serviceNames[position];
                Intent intent = new Intent(EPinController.this.activity, EPinActivity.class);
                intent.putExtra("strServiceId", id);
                intent.putExtra("strServiceName", serviceName);
                EPinController.this.activity.startActivity(intent);

            }
        }));

        this.checkStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and pinInput and numberInput are pointed at
                // its fields, so the validators and checkEpinRequest read the dialog that is
                // currently open.
                final Dialog dialog = new Dialog(EPinController.this.activity);
                // The title must be dropped before setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_check_epin);
                // Not cancelable: only the check and cancel buttons close it.
                dialog.setCancelable(false);
                dialog.show();
                pinInput = (EditText) dialog.findViewById(R.id.et_epin);
                numberInput = (EditText) dialog.findViewById(R.id.et_number);
                Button checkEpin = (Button) dialog.findViewById(R.id.btn_check_epin);
                Button cancelCheckEpin = (Button) dialog.findViewById(R.id.btn_cancel_epin);
                checkEpin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The PIN is checked first; if both fields are bad, only the PIN gets the
                        // error and the focus, and the number is checked on a later tap.
                        if (!validatePin()) {
                            return;
                        }
                        if (!validateNumber()) {
                            return;
                        }
                        // When offline, the dialog stays open with what was typed, so the user can
                        // tap check again.
                        isOnline = network.isConnected();
                        if (isOnline) {
                            // The keyboard closes along with the dialog.
                            EPinController.this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dialog.dismiss();
                            // Runs after the dismiss; the dismissed dialog's EditTexts still hold
                            // the text that checkEpinRequest reads.
                            checkEpinRequest();
                        } else {
                            Toast.makeText(EPinController.this.activity, "No Internet Connection.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                cancelCheckEpin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EPinController.this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        dialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Posts to baseUrl + "/ePin" and branches on the integer "success" field: 1 fills the grid, 0
     * hides the main and bottom layouts and shows the no-card view, and 2, 3 or any other value
     * shows a toast and opens FakeActivity in a new task. A parse failure or network error only
     * shows a toast.
     */
    private void loadEPins() {
        // Sent with an empty parameter map.
        StringRequest request = new StringRequest(Request.Method.POST, this.baseUrl + "/ePin", new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws if the key is missing or not numeric, which lands in the catch
                    // below.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // The cards come under "error". Each entry's "type" serves as the
                        // service id passed to EPinActivity.
                        JSONArray cards = jsonObject.getJSONArray("error");
                        // Both arrays are sized to the reply, so a reply with 4 cards gives
                        // indices 0 to 3 in each.
                        serviceNames = new String[cards.length()];
                        serviceIds = new String[cards.length()];
                        for (int i = 0; i < cards.length(); i++) {
                            JSONObject cardInfo = cards.getJSONObject(i);

                            serviceNames[i] = cardInfo.getString("title");
                            serviceIds[i] = cardInfo.getString("type");

                            // OperatorItem takes the id first and the title second.
                            OperatorItem card = new OperatorItem(serviceIds[i], serviceNames[i]);
                            items.add(card);
                        }
                        // The adapter is attached only after every card has parsed; an entry
                        // without "title" or "type" throws before this point, so no partial grid
                        // is shown.
                        ePinAdapter = new OperatorAdapter(activity, EPinController.this.items);
                        recyclerView.setAdapter(ePinAdapter);
                        ePinAdapter.notifyDataSetChanged();
                    } else if (success == 0) {
                        noCardView.setVisibility(View.VISIBLE);
                        llMain.setVisibility(View.GONE);
                        llBottom.setVisibility(View.GONE);
                    } else if (success == 2) {
                        Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(activity, FakeActivity.class);
                        // A new task clears the back stack so the user cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(activity, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(activity, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(activity, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            protected Map<String, String> getParams() {
                return new HashMap();
            }
        };
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(activity);
        // Timeout of 120000 ms (two minutes), 0 retries and backoff multiplier 1.0: the request is
        // tried only once.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(request);
    }


    /**
     * Both validators call this to move the cursor to the field that failed.
     */
    private void focusField(View view) {
        if (view.requestFocus()) {
            // The keyboard is shown only when the field actually took focus.
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Posts the PIN and number to baseUrl + "/checkEreq" with the progress dialog up. Only success
     * == 1 leads to more output, a status dialog with the number, amount, request time,
     * transaction id and a status label; for any other success value the reply ends once the
     * progress dialog closes.
     */
    private void checkEpinRequest() {
        // Copied into fields because getParams runs later, when Volley builds the request body.
        pinCode = pinInput.getText().toString();
        number = numberInput.getText().toString();

        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/checkEreq", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so it closes on every reply, including one that then
                // fails to parse.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // The "error" key holds a status code string, which is mapped to a label
                        // below.
                        String error = jsonObject.getString("error");
                        String trxId = jsonObject.getString("trxid");
                        String amount = jsonObject.getString("amount");
                        String req_time = jsonObject.getString("req_time");

                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_epin_ststus);
                        dialog.setCancelable(false);
                        dialog.show();

                        TextView tv_number = (TextView) dialog.findViewById(R.id.tv_number);
                        TextView tv_amount = (TextView) dialog.findViewById(R.id.tv_amount);
                        TextView tv_status = (TextView) dialog.findViewById(R.id.tv_status);
                        TextView tv_req_time = (TextView) dialog.findViewById(R.id.tv_req_time);
                        TextView tv_tid = (TextView) dialog.findViewById(R.id.tv_tid);
                        Button btn_close = (Button) dialog.findViewById(R.id.btn_close);


                        // Shows the local copy taken before sending, not a value from the reply.
                        tv_number.setText(number);
                        tv_amount.setText(amount);
                        tv_req_time.setText(req_time);
                        tv_tid.setText(trxId);
                        // The raw code goes in first, so a code outside "0" to "5" stays on screen
                        // as received; for example "7" shows as 7 in the default color.
                        tv_status.setText(error);
                        // Codes map as 0 Pending, 1 Process, 2 Failed, 3 Cancel, 4 Complete, 5
                        // Cancelled; code 5 uses the failed color.
                        if (error.equals("0")) {
                            tv_status.setText("Pending");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.pending_color));
                        }
                        if (error.equals("1")) {
                            tv_status.setText("Process");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.processed_color));
                        }
                        if (error.equals("2")) {
                            tv_status.setText("Failed");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.failed_color));
                        }
                        if (error.equals("3")) {
                            tv_status.setText("Cancel");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.canceled_color));
                        }
                        if (error.equals("4")) {
                            tv_status.setText("Complete");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.completed_color));
                        }
                        if (error.equals("5")) {
                            tv_status.setText("Cancelled");
                            tv_status.setTextColor(ContextCompat.getColor(activity, R.color.failed_color));
                        }
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                    }
                } catch (Exception e) {
                    // The progress dialog was already closed above; calling dismiss on a closed
                    // dialog has no effect.
                    progressDialog.dismiss();
                    Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here, with the error text shown in a toast.
                progressDialog.dismiss();
                Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_PIN", pinCode);
                params.put("KEY_NUMBER", number);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(activity);
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(request);
    }

    /**
     * Accepts one or more digits and nothing else: "1234" passes, while "" and "12a4" fail. On
     * failure it sets an error on the field and focuses it.
     */
    private boolean validatePin() {
        Matcher matcher = Pattern.compile("\\d+").matcher(this.pinInput.getText().toString());
        if (matcher.matches()) {
            // Clearing the error removes a message left by an earlier failed attempt.
            this.pinInput.setError(null);
            return true;
        }
        this.pinInput.setError("Enter Valid ePIN");
        focusField(this.pinInput);
        return false;
    }

    /**
     * Requires at least nine characters, all digits: "123456789" passes, "12345678" fails on
     * length and "+123456789" fails on the sign.
     */
    private boolean validateNumber() {
        // matches() already has to cover the whole input, so the anchors do not change the result.
        Matcher numberMatcher = Pattern.compile("^[0-9]{9,}$").matcher(this.numberInput.getText().toString());
        if (numberMatcher.matches()) {
            this.numberInput.setError(null);
            return true;
        }
        this.numberInput.setError("Enter Valid Number");
        focusField(this.numberInput);
        return false;
    }


}
