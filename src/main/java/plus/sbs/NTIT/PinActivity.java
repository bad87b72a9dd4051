/*
 * Lets a signed-in user change their PIN. onCreate builds a two-tab screen, loads user and server
 * settings from the "MyPref" shared preferences and the user key from the launching intent, then,
 * if a network is available, asks the server for the minimum PIN length. Text watchers re-run each
 * field's validator on every edit, and changePin runs them again before copying the fields into
 * currentPin, newPin and confirmPin and calling submitPinChange. Both server calls are Volley
 * POSTs whose replies are decrypted, parsed as JSON and switched on an integer "success" code.
 * Several of those codes restart the app at FakeActivity as the only activity in a new task.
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

import org.json.JSONObject;

public class PinActivity extends AppCompatActivity {

    private int  userId;
    private int  userLevel;
    /**
     * Minimum new-PIN length, taken from the "options" field of the options reply. It stays 0
     * until that reply arrives, so before then validateNewPin only rejects an empty PIN.
     */
    private int  minPinLength;
    /**
     * Read from "KEY_lock" with default 0. Only the value 1 selects the secure toolbar icon; any
     * other value selects no_security.
     */
    private int  lockStatus;
    private ProgressDialog progressDialog;
    private String  deviceId;
    private String  userName;
    private String  userKey;
    private String  brand;
    private String  baseUrl;
    /**
     * currentPin, newPin and confirmPin are filled by changePin just before submitPinChange packs
     * them into the encrypted payload.
     */
    private String  currentPin;
    private String  newPin;
    private String  confirmPin;
    /**
     * Set by submitPinChange before the request is queued. The request's getParams reads it when
     * Volley builds the body, so it must be assigned first.
     */
    private String  encryptedData;
    NetworkChecker connectionChecker;
    private Boolean connected = false;
    private EditText oldPinField, newPinField, confirmPinField,passField;
    private TextInputLayout oldPinLayout, newPinLayout, confirmPinLayout,passLayout;
    private Button submitButton;
    private Toolbar toolbar;

    /**
     * Asks for the soft keyboard to stay visible only when the view actually accepted focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows the blocking progress dialog and posts the user key, device id and an option name to
     * the "/options" endpoint. Every listener path dismisses the dialog. Only a success code of 1
     * changes state, by setting minPinLength.
     */
    private void fetchPinOptions(){
        progressDialog.show();
        StringRequest strRequest = new StringRequest(
                Request.Method.POST,
                baseUrl+"/options",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try{
                            String decrypted;
                            Crypto crypto = new Crypto();
                            // The raw response body is passed to Crypto.decrypt before JSON
                            // parsing. A decryption or parse failure, or a missing "success" key,
                            // lands in the catch below, which shows the exception text.
                            decrypted = new String(crypto.decrypt(response));
                            JSONObject jObj = new JSONObject(decrypted);
                            int success = jObj.getInt("success");
                            // Code 1 stores the length, 0 shows the server's "error" text and
                            // keeps the user here, and 2, 3 and any other value restart at
                            // FakeActivity.
                            if( success==1){
                                // For example, if options is 4, a new PIN of "123" is rejected by
                                // validateNewPin while "1234" passes.
                                minPinLength = jObj.getInt("options");
                            }else if(success == 0){
                                String  error = jObj.getString("error");
                                Toast.makeText(getApplicationContext(), error,Toast.LENGTH_SHORT).show();
                            }else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }else{
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {
            // These form fields are sent as plain POST parameters and are not run through Crypto.
            // KEY_OPTION names the option being requested.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_OPTION","pin_len");
                return params;
            }
        };
        // A new request queue is created for each call rather than shared across the activity.
        RequestQueue requestQueue =Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        // 120000 ms gives a two-minute timeout. With 0 retries the request is attempted once, so
        // the 1.0 backoff multiplier has no effect.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,1.0f);
        strRequest.setRetryPolicy(policy);
        requestQueue.add(strRequest);
    }

    /**
     * Builds the PIN-change fields and encrypts them into encryptedData. It then posts that blob
     * with the user key and device id to "/pinChange" and handles the reply with the same
     * success-code switch as fetchPinOptions.
     */
    private void submitPinChange () {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_PIN", currentPin);
        params.put("KEY_NEWPIN", newPin);
        params.put("KEY_CONPIN", confirmPin);
        try{
            Crypto crypto = new Crypto();
            // The map's toString form, such as {KEY_PIN=..., KEY_NEWPIN=...}, is what gets
            // encrypted. HashMap gives no fixed key order in that text.
            encryptedData=Crypto.encode(crypto.encrypt(params.toString()));

        }catch (Exception e){
            // On an encryption failure the exception is shown, but execution continues and the
            // request below is still sent.
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown only after encryption, so an encryption error toast appears before
        // the spinner.
        progressDialog.show();

        StringRequest strRequest = new StringRequest(
                Request.Method.POST,
                baseUrl+"/pinChange",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try{
                            String decrypted;
                            Crypto crypto = new Crypto();
                            decrypted = new String(crypto.decrypt(response));
                            JSONObject jObj = new JSONObject(decrypted);
                            int success = jObj.getInt("success");
                            // A success of 1 still leaves the screen. The server's message is read
                            // from the "error" key, shown, and the app restarts at FakeActivity.
                            if( success==1){
                                String message = jObj.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }else if(success == 0){
                                String  error = jObj.getString("error");
                                Toast.makeText(getApplicationContext(), error,Toast.LENGTH_SHORT).show();
                            }else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }else{
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent fakeActivity = new Intent(PinActivity.this,FakeActivity.class);
                                // Flag - this flag use for clear all activities, and make new root activity
                                fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fakeActivity);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {
            // The three PIN values travel only inside KEY_DATA. The user key and device id are
            // sent alongside it as separate form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }

        };
        RequestQueue requestQueue =Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,1.0f);
        strRequest.setRetryPolicy(policy);
        requestQueue.add(strRequest);
    }

    /**
     * The text is trimmed before checking, so input of only spaces counts as empty and gets the
     * error and focus.
     */
    private boolean validateCurrentPin() {
        boolean valid = false;
        String current_pin = oldPinField.getText().toString().trim();
        if (current_pin.isEmpty()) {
            oldPinLayout.setError("Enter Current PIN");
            focusView(oldPinField);
        } else {
            oldPinLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * The length is measured after trimming. With minPinLength 4, "12" shows "PIN not less then 4
     * character." and keeps focus on the field. Before the options reply, when the minimum is 0,
     * any non-empty value passes.
     */
    private boolean validateNewPin() {
        boolean valid = false;
        String new_pin = newPinField.getText().toString().trim();
        if (new_pin.isEmpty()) {
            newPinLayout.setError("Enter New PIN");
            focusView(newPinField);
        } else if (new_pin.length() < minPinLength) {
            newPinLayout.setError("PIN not less then "+String.valueOf(minPinLength)+" character.");
            focusView(newPinField);
        } else {
            newPinLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Both fields are compared after trimming, so a confirm value of "1234 " matches a new PIN of
     * "1234". Because the new-PIN field is re-read here, this check reflects the current new PIN
     * each time it runs.
     */
    private boolean validateConfirmPin() {
        boolean valid = false;
        String confirm_pin = confirmPinField.getText().toString().trim();
        String new_pin = newPinField.getText().toString().trim();
        if (confirm_pin.isEmpty()) {
            confirmPinLayout.setError("Enter confirm PIN");
            focusView(confirmPinField);
        } else if (!confirm_pin.equals(new_pin)) {
            confirmPinLayout.setError("Not match confirm PIN.");
            focusView(confirmPinField);
        } else {
            confirmPinLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Reached only from PinTextWatcher's et_pass case. It follows the same empty-check pattern as
     * the other validators.
     */
    private boolean validatePassword() {
        boolean valid = false;
        String password = passField.getText().toString().trim();
        if (password.isEmpty()) {
            passLayout.setError("Enter you pass");
            focusView(passField);
        } else {
            passLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Closes this screen. The public method with a View parameter has the form Android uses for
     * handlers named in a layout's onClick attribute.
     */
    public void cancelUpdatePin(View view){
        finish();
    }

    /**
     * The && chain stops at the first failing validator, so only that field shows its error and
     * takes focus. Connectivity is checked fresh on every click instead of reusing the result from
     * onCreate.
     */
    public void changePin(View view){
        if(validateCurrentPin() && validateNewPin() && validateConfirmPin() ){
            connectionChecker = new NetworkChecker(getApplicationContext());
            connected = connectionChecker.isConnected();
            if (connected) {
                // The new PIN is read trimmed, as it passed validation.
                currentPin = oldPinField.getText().toString();
                newPin = newPinField.getText().toString().trim();
                confirmPin = confirmPinField.getText().toString().trim();
                submitPinChange();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        TabHost host = ((TabHost) findViewById(R.id.tabHost));
        // setup() must be called on a TabHost found by id before tabs can be added to it.
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Change pin");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Change pin");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        //get values
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = prefs.getInt("KEY_id", 0); // 0 is the default value.
        userName =   prefs.getString("KEY_userName",null);
        userLevel =   prefs.getInt("KEY_type", 0);
        deviceId =   prefs.getString("KEY_deviceId", null);
        brand =   prefs.getString("KEY_brand", null);
        baseUrl =   prefs.getString("KEY_url", null);
        lockStatus =   prefs.getInt("KEY_lock", 0);
        // The user key comes from the launching intent rather than preferences. It is forwarded to
        // SecondActivity, SessionTracker, ServiceListPresenter and every request.
        userKey = getIntent().getStringExtra("KEY_userKey");
        // Toolbar integration here
        toolbar =(Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        final ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if(lockStatus ==1 ) {
            secure.setImageResource(R.drawable.secure);
        }else{
            secure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home indicator opens SecondActivity as the root of a new task and passes along the
        // user key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent secondActivity = new Intent(PinActivity.this,SecondActivity.class);
                secondActivity.putExtra("KEY_userKey",userKey);
                // Flag - this flag use for clear all activities, and make new root activity
                secondActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(secondActivity);
            }
        });
        // Made non-cancelable so it blocks the screen until a response or error listener dismisses
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        connected = connectionChecker.isConnected();

        oldPinLayout = (TextInputLayout) findViewById(R.id.input_layout_old_pin);
        newPinLayout = (TextInputLayout) findViewById(R.id.input_layout_new_pin);
        confirmPinLayout = (TextInputLayout) findViewById(R.id.input_layout_con_pin);
        oldPinField = (EditText) findViewById(R.id.input_old_pin);
        newPinField = (EditText) findViewById(R.id.input_new_pin);
        confirmPinField = (EditText) findViewById(R.id.input_con_pin);
        submitButton = (Button) findViewById(R.id.btn_submitChangePin);
        // The keyboard's done action clicks the submit button, so it takes the same path as a tap.
        // Other editor actions are left to default handling by returning false.
        confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Each watcher keeps its own field, so every edit re-validates only that field.
        oldPinField.addTextChangedListener(new PinTextWatcher(oldPinField));
        newPinField.addTextChangedListener(new PinTextWatcher(newPinField));
        confirmPinField.addTextChangedListener(new PinTextWatcher(confirmPinField));
        // These objects are created with the activity and user key, and the references are not
        // kept.
        new SessionTracker(PinActivity.this,userKey);
        new ServiceListPresenter(PinActivity.this,userKey);
        // The options request is made only if a network was found at creation. Otherwise
        // minPinLength stays 0 for the life of this screen.
        if (connected) {
            fetchPinOptions();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * One watcher class serves every input. It routes each text change to the matching validator
     * by the watched view's id.
     */
    private class PinTextWatcher implements TextWatcher {
        private View view;
        private PinTextWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // There is no default branch, so a view with any other id is ignored.
            switch (view.getId()) {
                case R.id.input_old_pin:
                    validateCurrentPin();
                    break;
                case R.id.input_new_pin:
                    validateNewPin();
                    break;
                case R.id.input_con_pin:
                    validateConfirmPin();
                    break;
                case R.id.et_pass:
                    validatePassword();
                    break;
            }
        }
    }
}
