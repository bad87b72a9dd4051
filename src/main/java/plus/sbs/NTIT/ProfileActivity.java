/*
 * Shows and edits the signed-in user's profile (full name, mobile, email) on the first of two
 * tabs, talking to the server through encrypted POST requests. onCreate reads session values from
 * the "MyPref" preferences and the intent, builds the toolbar, and calls loadProfile when a
 * connection is present. That response fills the three input fields. updateProfile asks for the
 * password in a dialog, copies the field texts into the shared fullName, mobile, email and
 * password fields, and only then calls submitProfileUpdate, which reads those fields. Both
 * requests decrypt a JSON reply whose "success" code picks a toast, a move to SecondActivity, or a
 * restart into FakeActivity.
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private int userId;
    /**
     * Session values are filled in onCreate; fullName, mobile, email and password are overwritten
     * from the inputs just before each update request is built.
     */
    private String userName, userKey, brand, serverUrl, deviceId, email, mobile, fullName, password;
    /**
     * lockStatus of 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects the other icon.
     */
    private int userType, lockStatus;
    private ProgressDialog progressDialog;
    private EditText fullNameInput, mobileInput, emailInput;
    private TextInputLayout inputLayoutPass;
    private EditText passInput;
    /**
     * Kept as a field because the dialog's own button and editor listeners must cancel the dialog
     * they belong to.
     */
    private AlertDialog passDialog;
    private Button submitButton;
    NetworkChecker connectivity;
    private EasyRechargeDbHelper dbHelper;
    /**
     * Set in onCreate and set again by each updateProfile call, so it reflects the latest check
     * rather than a live state.
     */
    Boolean connected = false;
    /**
     * getParams reads these when Volley sends the request, so each must be assigned before its
     * request is added to the queue.
     */
    private String encryptedProfileData, encryptedUpdateData;

    // focuses the view and keeps the soft keyboard visible
    private void focusWithSoftInput(View targetView) {
        Window window = getWindow();
        // The keyboard mode changes only when focus is actually taken; if requestFocus returns
        // false nothing else happens.
        if (targetView.requestFocus()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Sends the username and level, encrypted, to the "/profile" endpoint and puts the returned
     * name, mobile and email into the input fields.
     */
    private void loadProfile() {
        Map map = new HashMap<String, String>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userType));

        try {
            Crypto crypto = new Crypto();
            // The payload is the HashMap's toString text, in the form {KEY_USERNAME=...,
            // KEY_USERLEVEL=...}, not JSON; HashMap does not fix the order of the entries.
            byte[] cipher = crypto.encrypt(map.toString());
            encryptedProfileData = Crypto.encode(cipher);   //encoded encrypted data to upload
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog cannot be cancelled by the user, so every path in both listeners dismisses
        // it.
        progressDialog.show();
        final String URL = serverUrl + "/profile";

        //request to communicate with the url
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    // Runs on the main thread, so it can update views and start activities
                    // directly.
                    @Override
                    public void onResponse(String encryptedResponse) {
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            // The body is expected to be encrypted text; a decrypt or JSON failure
                            // lands in the catch below and only shows the exception text.
                            byte[] clearText = crypto.decrypt(encryptedResponse);
                            String str = new String(clearText);
                            JSONObject jsonObject = new JSONObject(str);

                            // Codes: 1 fills the form, 0 shows the server's "error" text, and 2, 3
                            // and any other value send the user to FakeActivity.
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                fullName = jsonObject.getString("fullname");
                                mobile = jsonObject.getString("mobile");
                                email = jsonObject.getString("email");

                                fullNameInput.setText(fullName);
                                mobileInput.setText(mobile);
                                emailInput.setText(email);
                            } else if (success == 0) {
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops the current task, so
                                // Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // Dismissing again is harmless; the dialog was already dismissed at
                            // the top of onResponse.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers timeouts, connection failures and HTTP error statuses that Volley
                        // reports; the form keeps whatever text it had.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Only the user key and device id travel in clear; the profile fields are inside
                // KEY_DATA.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedProfileData);
                return params;
            }
        };
        //Creating a Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // With zero retries the backoff multiplier has no effect, and one slow reply can hold the
        // progress dialog for up to 120000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,  //timeout is 2 minutes
                0,      //num retries
                1.0F));
        //Adding the request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Encrypts the edited profile plus the entered password and posts it to "/profileUpdate"; it
     * relies on updateProfile having set the four fields first.
     */
    private void submitProfileUpdate() {
        Map map = new HashMap<String, String>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userType));
        map.put("KEY_USERFULLNAME", fullName);
        map.put("KEY_USERMOBILE", mobile);
        map.put("KEY_USEREMAIL", email);
        // The password is the raw dialog text; validatePassword trims only to test for emptiness,
        // so surrounding spaces are still sent.
        map.put("KEY_PASS", password);

        try {
            Crypto crypto = new Crypto();
            byte[] cipher = crypto.encrypt(map.toString());
            encryptedUpdateData = Crypto.encode(cipher);   //encoded encrypted data
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        final String URL = serverUrl + "/profileUpdate";

        //request to communicate with the url
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Same success codes as loadProfile, except that 1 now means the update
                        // went through.
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            byte[] clearText = crypto.decrypt(response);
                            String str = new String(clearText);
                            JSONObject jsonObject = new JSONObject(str);

                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // On success the server's message still comes under the "error"
                                // key and is shown as a toast.
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ProfileActivity.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                // Restarts SecondActivity as the only activity of a new task,
                                // passing the user key on so that screen keeps the session.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 0) {
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing is retried after a failure; the user must confirm the password
                        // again to resend.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Built on each send, so it picks up encryptedUpdateData from the latest
                // submitProfileUpdate call.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedUpdateData);
                return params;
            }
        };
        //Creating a Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // Same policy as the profile load: a single try with a two-minute timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,  //timeout is 2 minutes
                0,      //num retries
                1.0F));
        //Adding the request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Revalidates the password after every edit so the error under the field clears as soon as
     * text appears.
     */
    private class PassTextWatcher implements TextWatcher {
        private View watchedView;

        private PassTextWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the password field's id triggers validation; any other view passed in is
            // ignored.
            switch (watchedView.getId()) {
                case R.id.et_pass:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Returns false for empty or whitespace-only input, e.g. "   " trims to "" and fails, after
     * showing the error and refocusing the field.
     */
    private boolean validatePassword() {
        if (passInput.getText().toString().trim().isEmpty()) {
            inputLayoutPass.setError("Enter you pass");
            focusWithSoftInput(passInput);
            return false;
        } else {
            // Disabling error mode removes the message and the space reserved for it.
            inputLayoutPass.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Closes this screen without saving; the edited text is discarded.
     */
    public void cancelUpdateProfile(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The profile layout must be set before any findViewById below, or every lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        dbHelper = new EasyRechargeDbHelper(this);

        // setup must run before addTab when the TabHost is found in a layout rather than in a
        // TabActivity.
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();

        TabHost.TabSpec spec1 = tabs.newTabSpec("Update Profile");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Update Profile");
        tabs.addTab(spec1);

        TabHost.TabSpec spec2 = tabs.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabs.addTab(spec2);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Non-cancellable so the user cannot dismiss the spinner while a request is in flight.
        progressDialog.setCancelable(false);

        //our shared preferences with name MyPref will hold all the data of USER info...
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Missing ints default to 0 and missing strings to null, so a blank preferences file
        // leaves serverUrl null and the request URL becomes "null/profile".
        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        serverUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);

        // The session key comes only from the launching intent, not from preferences; every screen
        // started from here passes it on.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The brand stored in preferences becomes the toolbar title; it is null if never saved.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockIcon = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus == 1) {
            lockIcon.setImageResource(R.drawable.secure);
        } else {
            lockIcon.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow does not finish this activity; it rebuilds the task with SecondActivity
        // at the root.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // The connection is checked once here; loadProfile is skipped entirely when offline and is
        // not retried later.
        connectivity = new NetworkChecker(getApplicationContext());
        connected = connectivity.isConnected();       //returns true or false

        fullNameInput = (EditText) findViewById(R.id.input_full_name);
        mobileInput = (EditText) findViewById(R.id.input_mobile);
        emailInput = (EditText) findViewById(R.id.input_email);
        submitButton = (Button) findViewById(R.id.btn_submitUpdtaeProfile);

        // Pressing Done on the email keyboard acts like a tap on the submit button.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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

        // Both objects are built with this activity and the user key and not stored; any work they
        // do must start in their constructors.
        new SessionTracker(ProfileActivity.this, userKey);
        new ServiceListPresenter(this, userKey);

        if (connected) {
            loadProfile();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs each time the user submits: it rechecks the connection and, when online, opens a fresh
     * password dialog with new listeners.
     */
    public void updateProfile(View view) {
        connectivity = new NetworkChecker(getApplicationContext());
        connected = connectivity.isConnected();       //returns true or false
        if (connected) {
            // A null parent is used because the AlertDialog supplies the container that hosts this
            // view.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_pass, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            // Back and outside taps cannot close the dialog; only "No" or a valid password does.
            builder.setCancelable(false);

            passInput = (EditText) dialogView.findViewById(R.id.et_pass);
            inputLayoutPass = (TextInputLayout) dialogView.findViewById(R.id.input_layout_pass);

            passInput.addTextChangedListener(new PassTextWatcher(passInput));
            // Showing the keyboard is posted to the view's queue so it runs after focus has
            // settled and the window is ready to accept input.
            passInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean focused) {
                    passInput.post(new Runnable() {
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(passInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
            // Requested before the dialog is shown so the password field starts focused.
            passInput.requestFocus();

            passInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Done submits only when the password is non-empty; otherwise handled
                        // stays false and the keyboard keeps its default behaviour.
                        if (validatePassword()) {
                            fullName = fullNameInput.getText().toString();
                            mobile = mobileInput.getText().toString();
                            email = emailInput.getText().toString();
                            password = passInput.getText().toString();
                            // The dialog is cancelled before the request starts so the progress
                            // dialog is the only one on screen.
                            passDialog.cancel();
                            // Forces the keyboard hidden, undoing the always-visible mode that
                            // validatePassword may have set.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            submitProfileUpdate();
                            handled = true;
                        }
                    }
                    return handled;
                }
            });

            // "No" cancels without sending anything and leaves the profile fields as edited.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    passDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            // A listener is still passed so the button exists; its behaviour is replaced after
            // show().
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // overridden later to prevent close even if no password is entered...
                }
            });

            passDialog = builder.create();
            passDialog.show();
            // getButton returns a button only once the dialog is shown; a view listener set here
            // replaces the builder's, so the dialog stays open when validation fails.
            passDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the same steps as the Done key: copy the inputs, close the dialog,
                    // hide the keyboard, then send.
                    if (validatePassword()) {
                        fullName = fullNameInput.getText().toString();
                        mobile = mobileInput.getText().toString();
                        email = emailInput.getText().toString();
                        password = passInput.getText().toString();
                        passDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        submitProfileUpdate();
                    }
                }
            });
        } else {
            // Offline, no dialog is shown and the edited fields remain unsaved.
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
