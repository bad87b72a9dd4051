/*
 * Collects a sender name, a mobile number and a message, checks them, and posts them encrypted as
 * an SMS request. onCreate loads the session and sets up the tabs, the toolbar and the inputs,
 * with one FieldTextWatcher per field that updates hints and revalidates as the user types.
 * submitSms runs the three checks in turn, checks the connection again, copies the fields and
 * calls sendSms. On success the activity reopens itself with an empty form. Other reply codes show
 * the server's message or send the user to FakeActivity.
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
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NewRequestSmsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey;
    private int userId, userLevel, secureLock, serviceId;
    private String baseUrl, userName, deviceId, brand, balance;
    private EasyRechargeDbHelper dbHelper;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * submitSms copies these from the inputs just before sendSms reads them, so they always hold
     * the last values that passed validation.
     */
    private String serviceName, senderName, mobileNumber, smsText;

    private EditText senderInput, numberInput, smsInput;
    private TextInputLayout senderLayout, numberLayout, smsLayout;
    private Button submitButton;

    /**
     * Set by sendSms before the request is queued, and read by getParams when Volley builds the
     * request body.
     */
    private String encryptedData;
    private Boolean connected = false;

    /**
     * Moves focus to the view and, only when that succeeds, tells the window to keep the soft
     * keyboard visible.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts the user, level, service id, number, sender and text, encrypted as one blob, to
     * baseUrl + /sendmessege. success 1 shows the server's error text, reopens this activity with
     * the same user key and service, and finishes this one. success 0 shows that text and keeps
     * the input for correction. 2, 3 or any other value show a message and restart at FakeActivity
     * in a cleared task.
     */
    private void sendSms() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", mobileNumber);
        params.put("KEY_SENDER", senderName);
        params.put("KEY_SMS", smsText);
        // If encryption throws, a toast is shown and the request is still sent with whatever
        // encryptedData holds at that point.
        try {
            Crypto crypto = new Crypto();
            encryptedData = Crypto.encode(crypto.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog cannot be cancelled, so input is blocked until a callback dismisses it.
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, baseUrl + "/sendmessege", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Crypto crypto = new Crypto();
                    String decryptedData = new String(crypto.decrypt(response));
                    JSONObject jsonObj = new JSONObject(decryptedData);
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        String error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        // Passing only the three extras gives a fresh, empty form, and finish
                        // removes the filled one from the back stack.
                        Intent intent = new Intent(NewRequestSmsActivity.this, NewRequestSmsActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_serviceId", serviceId);
                        intent.putExtra("KEY_serviceName", serviceName);
                        startActivity(intent);
                        NewRequestSmsActivity.this.finish();
                    } else if (success == 0) {
                        String error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }){
            // Volley calls this when it builds the POST body. Only the user key, the device id and
            // the encrypted blob are sent as plain form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Sends the request once, with a two-minute timeout and no retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Accepts 1 to 11 characters with no space: ShopA passes, while Shop A or a 12-character name
     * fails. On failure it shows the error and focuses the field. On success it removes the error
     * row.
     */
    private boolean validateSenderName() {
        String senderName = senderInput.getText().toString();
        if (senderName.length() < 1 || senderName.length() > 11 || senderName.contains(" ")) {
            senderLayout.setError("Enter valid Sender Name");
            focusView(senderInput);
            return false;
        } else {
            senderLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateMobileNumber() {
        // matches() requires the whole text to fit: 01, then 1 or a digit from 5 to 9, then
        // exactly eight digits, 11 digits in all. 01700000000 passes, while 01300000000 and
        // 0170000000 fail.
        Pattern pattern = Pattern.compile("^?01[15-9]\\d{8}$");
        Matcher matcher = pattern.matcher(numberInput.getText().toString());
        if (!matcher.matches()) {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusView(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateSmsText() {
        // Text made only of whitespace counts as empty after trim.
        if (smsInput.getText().toString().trim().isEmpty()) {
            smsLayout.setError("Write your SMS");
            focusView(smsInput);
            return false;
        } else {
            smsLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Closes the screen without sending. It takes a View, as a click handler does.
     */
    public void cancelSmsRequest(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        dbHelper = new EasyRechargeDbHelper(this);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPm.getInt("KEY_id", 0);
        userName = sharedPm.getString("KEY_userName", null);
        userLevel = sharedPm.getInt("KEY_type", 0);
        deviceId = sharedPm.getString("KEY_deviceId", null);
        brand = sharedPm.getString("KEY_brand", null);
        balance = sharedPm.getString("KEY_balance", null);
        baseUrl = sharedPm.getString("KEY_url", null);
        secureLock = sharedPm.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);

        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");

        tabHost.addTab(spec2);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (secureLock == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRequestSmsActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        senderLayout = (TextInputLayout) findViewById(R.id.input_layout_sender_name);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_sender_number);
        smsLayout = (TextInputLayout) findViewById(R.id.input_layout_sms);
        senderInput = (EditText) findViewById(R.id.input_sender_name);
        numberInput = (EditText) findViewById(R.id.input_sender_number);
        smsInput = (EditText) findViewById(R.id.input_sms);
        submitButton = (Button) findViewById(R.id.btn_submitSms);
        senderInput.addTextChangedListener(new NewRequestSmsActivity.FieldTextWatcher(senderInput));
        numberInput.addTextChangedListener(new NewRequestSmsActivity.FieldTextWatcher(numberInput));
        smsInput.addTextChangedListener(new NewRequestSmsActivity.FieldTextWatcher(smsInput));
        // The Done key on the message field clicks submitButton and reports the action as handled.
        // Other actions return false and keep their default handling.
        smsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
    }

    /**
     * The && chain stops at the first check that fails, so only that field gets its error and
     * focus. For example, a bad sender name leaves the number and the message unchecked. The
     * connection is checked again on every submit, while onCreate checks it only once.
     */
    public void submitSms(View view) {
        if (validateSenderName() && validateMobileNumber() && validateSmsText()) {
            networkChecker = new NetworkChecker(getApplicationContext());
            connected = networkChecker.isConnected();
            senderName = senderInput.getText().toString();
            mobileNumber = numberInput.getText().toString();
            smsText = smsInput.getText().toString();
            if (connected) {
                sendSms();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One instance is attached to each input, and view.getId() picks which field it serves. The
     * same class therefore drives the hints and live validation for all three inputs.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The number and message hints get the current character count appended after padding
            // spaces. The message hint ends with 320/ followed by the count, e.g. 320/45. The
            // sender field has no case here, so its hint stays unchanged.
            switch (view.getId()) {
                case R.id.input_sender_number:
                    numberLayout.setHint("Mobile Number                                  " +
                            String.valueOf(numberInput.getText().toString().length()));
                    break;
                case R.id.input_sms:
                    smsLayout.setHint("Message                                             320/" +
                            String.valueOf(smsInput.getText().toString().length()));
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit revalidates only its own field, so the error appears or clears while the
            // user types. On failure these calls also move focus and keep the keyboard shown.
            switch (view.getId()) {
                case R.id.input_sender_name:
                    validateSenderName();
                    break;
                case R.id.input_sender_number:
                    validateMobileNumber();
                    break;
                case R.id.input_sms:
                    validateSmsText();
                    break;
            }
        }
    }
}
