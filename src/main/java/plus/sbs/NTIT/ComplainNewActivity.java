/*
 * Collects a complaint subject and body, checks both fields as the user types, and posts them to
 * the server. onCreate reads session values from the "MyPref" preferences and the user key from
 * the launching intent, builds two tabs and attaches the field watchers. submitComplain validates
 * the fields, rechecks connectivity and copies the field text into subject and message before
 * calling sendComplain. sendComplain encrypts the user name, level, subject and message with
 * Crypto, sends the result as KEY_DATA with the user key and device id, and acts on the "success"
 * code in the decrypted reply.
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

public class ComplainNewActivity extends AppCompatActivity {

    private TextInputLayout subjectLayout, complainLayout;
    private EditText subjectField, complainField;
    private Button sendButton;
    /**
     * subject and message must be set before sendComplain runs, because it reads them.
     * encryptedPayload is written in sendComplain and read later, when Volley calls getParams to
     * build the request body.
     */
    private String brand, userName, deviceId, url, userKey, message, subject, encryptedPayload;
    private int securityLock, userId, userLevel;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionDetector;
    /**
     * Set in onCreate and read again on each submit, so the value used is the one current when the
     * user presses send.
     */
    private Boolean connected = false;

    /**
     * The keyboard is forced visible only when the view actually accepts focus; a view that
     * refuses focus leaves the input mode unchanged.
     */
    private void focusView(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The public method with one View parameter matches the signature Android needs for a click
     * handler named in a layout; it only closes this screen.
     */
    public void cancelComplain(View v){
        finish();
    }

    private void sendComplain() {

        // HashMap.toString() gives the "{KEY=value, ...}" form, not JSON, and HashMap fixes no
        // entry order. That string is what gets encrypted.
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("KEY_USERNAME", userName);
        postParam.put("KEY_USERLEVEL", String.valueOf(userLevel));
        postParam.put("SUBJECT", subject);
        postParam.put("MESSAGE", message);
        try {
            Crypto crypto = new Crypto();
            // If encrypt or encode throws, the exception text is shown as a toast and execution
            // goes on to the request below.
            encryptedPayload = Crypto.encode(crypto.encrypt(postParam.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog cannot be cancelled, so every listener path below has to dismiss it.
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST,
                url + "/complainNew",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        // The response goes through Crypto.decrypt before JSON parsing. A
                        // plain-JSON reply, or one missing "success", lands in the catch below.
                        try {
                            Crypto crypto = new Crypto();
                            String decrypted = new String(crypto.decrypt(response));
                            JSONObject jo = new JSONObject(decrypted);
                            int success = jo.getInt("success");

                            // Code 1 shows the server message, opens ComplainActivity with the
                            // same user key, and finishes this screen so Back does not return to
                            // the filled form. Code 0 shows the message and leaves the form open
                            // for correction. Codes 2 and 3 and any other value go to
                            // FakeActivity.
                            if (success == 1) {

                                String msg = jo.getString("message");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainNewActivity.this, ComplainActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                startActivity(intent);

                                finish();

                            } else if (success == 0) {

                                String msg = jo.getString("message");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ComplainNewActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // current task, so Back cannot reach this screen afterwards.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ComplainNewActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ComplainNewActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            // Volley calls this when it builds the POST body, and it sends the map form-encoded.
            // Only the user key, the device id and the encrypted blob travel as plain fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("KEY_USERKEY",userKey );
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedPayload);
                return params;
            }

        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // A 120-second timeout with zero retries means a slow POST is never resent automatically.
        // With no retries the 1.0 backoff multiplier has no effect.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0,
                1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * The text is trimmed only for this check, so a subject of only spaces counts as empty.
     * setErrorEnabled(false) removes both the message and the space kept for it.
     */
    private boolean validateSubject() {
        if (subjectField.getText().toString().trim().isEmpty()) {
            subjectLayout.setError("Enter Subject");
            focusView(subjectField);
            return false;
        } else {
            subjectLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Uses the same rule as validateSubject, applied to the complaint body and its layout.
     */
    private boolean validateComplain() {
        if (complainField.getText().toString().trim().isEmpty()) {
            complainLayout.setError("Write your Complain");
            focusView(complainField);
            return false;
        } else {
            complainLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_new);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is looked up by id rather than hosted
        // by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("New Complain");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("New Complain");
        tabHost.addTab(tabSpec);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabHost.addTab(tabSpec2);

        // Keys that are missing come back as null for strings and 0 for ints.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        url = pref.getString("KEY_url", null);
        securityLock = pref.getInt("KEY_lock", 0);

        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secureImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only the value 1 shows the secure icon. Any other value, including the default 0, shows
        // no_security.
        if (securityLock == 1) {
            secureImage.setImageResource(R.drawable.secure);
        } else {
            secureImage.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The navigation icon starts SecondActivity in a cleared task with the user key, instead
        // of just popping this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backIntent = new Intent(ComplainNewActivity.this, SecondActivity.class);
                backIntent.putExtra("KEY_userKey", userKey);
                backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backIntent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        connected = connectionDetector.isConnected();

        // A SessionTracker is built with this activity and the user key, and the instance is not
        // kept in a field.
        new SessionTracker(ComplainNewActivity.this, userKey);

        subjectLayout = (TextInputLayout)findViewById(R.id.input_layout_subject);
        complainLayout = (TextInputLayout)findViewById(R.id.input_layout_complain);
        subjectField = (EditText)findViewById(R.id.input_subject);
        complainField = (EditText)findViewById(R.id.input_complain);
        sendButton = (Button)findViewById(R.id.btn_sendCoplain);

        // The watchers validate after every edit, so an error message clears as soon as the field
        // gets non-blank text.
        subjectField.addTextChangedListener(new FieldValidationWatcher(subjectField));
        complainField.addTextChangedListener(new FieldValidationWatcher(complainField));


        // Pressing Done on the keyboard in the body field runs whatever click handler the send
        // button has.
        complainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }


    /**
     * One watcher class serves both fields and chooses the validator by the id of the view it was
     * built with. Only afterTextChanged does anything.
     */
    private class FieldValidationWatcher implements TextWatcher {

        private View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.input_subject:
                    validateSubject();
                    break;
                case R.id.input_complain:
                    validateComplain();
                    break;
            }
        }
    }

    /**
     * The subject is checked first and the method returns at the first failure, so only that field
     * takes focus. Connectivity is checked again at press time. When offline, no request is sent.
     */
    public void submitComplain(View view) {

        if (!validateSubject()) {
            return;
        }

        if (!validateComplain()) {
            return;
        }

        connectionDetector = new NetworkChecker(getApplicationContext());
        connected = connectionDetector.isConnected();

        if (connected) {

            // The raw, untrimmed text is sent, so leading and trailing spaces reach the server.
            subject = subjectField.getText().toString();
            message = complainField.getText().toString();
            sendComplain();

        }

    }
}
