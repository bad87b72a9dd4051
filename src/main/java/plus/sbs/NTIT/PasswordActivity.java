/*
 * Lets a signed-in user change their password and submit the change to the server. Session values
 * come from the "MyPref" shared preferences and the user key comes from the launching intent.
 * Three password fields are checked as the user types and again on submit. changePassword copies
 * the field text into members and then calls sendPasswordChange, which reads those members, so the
 * copy must come first. The server's reply is decrypted and parsed as JSON, and its "success" code
 * decides whether the screen stays open or the task is cleared for FakeActivity. After a
 * successful change, the stored preferences are wiped except for the base URL.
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

public class PasswordActivity extends AppCompatActivity{
    private TextInputLayout oldPassLayout;
    private TextInputLayout newPassLayout;
    private TextInputLayout confirmPassLayout;
    private TextInputLayout pinLayout;

    private EditText oldPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;
    private EditText pinEdit;

    private Button changeButton;

    /**
     * Filled by changePassword just before sendPasswordChange reads them; they stay null until a
     * submit first passes validation.
     */
    private String oldPass;
    private String newPass;
    private String confirmPass;

    /**
     * A value of 1 shows the secure icon; any other value shows the no-security icon, including
     * the default 0 when the key is absent.
     */
    private int lockState;
    private int userId;

    private String userName;
    private String deviceId;
    private String brand;
    private String baseUrl;
    private String userKey;
    private int userType;

    /**
     * Assigned in sendPasswordChange and read later, when Volley calls getParams to build the
     * body, so it must be set before the request is queued.
     */
    private String encryptedData;

    /**
     * Refreshed in changePassword right before each send; the value read in onCreate does not gate
     * sending.
     */
    private Boolean isConnected = false;

    private ProgressDialog progressDialog;
    private Toolbar toolbar;

    private NetworkChecker connectionChecker;

    private EasyRechargeDbHelper dbHelper;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_password );

        dbHelper = new EasyRechargeDbHelper( this );

        TabHost tabs = (TabHost) findViewById( R.id.tabHost );
        tabs.setup();

        // The tag strings only identify the tabs inside TabHost; the indicator text is the visible
        // label, and the content ids pick the layout panel for each tab.
        TabHost.TabSpec spec = tabs.newTabSpec( "New Request" );
        spec.setContent( R.id.tab1 );
        spec.setIndicator( "Change password" );
        tabs.addTab( spec );

        TabHost.TabSpec spec1 = tabs.newTabSpec( "Reports" );
        spec1.setContent( R.id.tab2 );
        spec1.setIndicator( "Reports" );
        tabs.addTab( spec1 );

        //  get shared pref
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing int keys read as 0 and missing string keys as null, so these fields carry those
        // defaults when no session has been stored.
        userId = preferences.getInt( "KEY_id",0 );
        userName = preferences.getString( "KEY_userName", null );
        userType = preferences.getInt( "KEY_type", 0 );
        deviceId = preferences.getString( "KEY_deviceId",null );
        brand = preferences.getString( "KEY_brand",null );
        baseUrl = preferences.getString( "KEY_url",null);
        lockState = preferences.getInt( "KEY_lock",0 );

        //  get extra from intent
        userKey = getIntent().getStringExtra( "KEY_userKey" );

        // set the toolbar as the action bar
        toolbar = (Toolbar) findViewById( R.id.tool_bar );
        toolbar.setTitle( brand );
        setSupportActionBar( toolbar );

        ImageView security = (ImageView) toolbar.findViewById( R.id.image_view_secure );
        if (lockState == 1) {
            security.setImageResource( R.drawable.secure );
        } else {
            security.setImageResource( R.drawable.no_security );
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_home );

        // Clear-task flags remove this screen and everything below it, so back from SecondActivity
        // does not return here; the user key is forwarded because SecondActivity reads it from its
        // extras.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( PasswordActivity.this,SecondActivity.class );
                intent.putExtra( "KEY_userKey",userKey );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity( intent );
            }
        } );

        // prepare for a progress bar dialog
        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( "Loading....." );
        // With cancel disabled, the dialog stays until a response or error listener dismisses it.
        progressDialog.setCancelable( false );
        // check internet connection
        connectionChecker = new NetworkChecker( getApplicationContext() );
        isConnected = connectionChecker.isConnected();

        oldPassLayout = (TextInputLayout) findViewById( R.id.input_layout_old_pass );
        newPassLayout = (TextInputLayout) findViewById( R.id.input_layout_new_pass );
        confirmPassLayout = (TextInputLayout) findViewById( R.id.input_layout_con_pass );

        oldPassEdit = (EditText) findViewById( R.id.input_old_pass );
        newPassEdit = (EditText) findViewById( R.id.input_new_pass );
        confirmPassEdit = (EditText) findViewById( R.id.input_con_pass );

        changeButton = (Button) findViewById( R.id.btn_changePass );

        // Done key on the keyboard submits the form
        confirmPassEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    changeButton.performClick();
                    return true;
                }
                return false;
            }
        } );

        // Each watcher re-runs its own field's validator after every edit, so error text appears
        // and clears while typing.
        oldPassEdit.addTextChangedListener( new FieldTextWatcher( oldPassEdit ) );
        newPassEdit.addTextChangedListener( new FieldTextWatcher( newPassEdit ) );
        confirmPassEdit.addTextChangedListener( new FieldTextWatcher( confirmPassEdit ) );

        // Neither object is kept in a field, so any effect they have comes from their
        // constructors.
        new SessionTracker ( PasswordActivity.this,userKey );

        new ServiceListPresenter(PasswordActivity.this,userKey);
    }


    /**
     * Builds the inner form from the stored members, encrypts it into encryptedData, shows the
     * dialog, and queues a POST to baseUrl + "/passChange". The outer form carries the user key,
     * the device id and the encrypted text.
     */
    private void sendPasswordChange() {
        // prepare data with key & value
        Map<String, String> params = new HashMap ();
        params.put( "KEY_USERNAME", userName );
        params.put( "KEY_USERLEVEL", String.valueOf(userType) );
        params.put( "KEY_PASS", oldPass );
        params.put( "KEY_NEWPASS", newPass );
        params.put( "KEY_CONPASS", confirmPass );

        // encrypted the data
        try{
            Crypto crypto = new Crypto();
            // The plaintext is params.toString(), a HashMap rendering such as "{KEY_PASS=...,
            // KEY_USERNAME=...}" rather than JSON; its key order follows hashing, not insertion
            // order.
            encryptedData = Crypto.encode( crypto.encrypt( params.toString() ) );
        }
        catch (Exception e){
            // On an encryption failure the exception text is shown, and the method still goes on
            // to show the dialog and queue the request.
            Toast.makeText( getApplicationContext(), e.toString(), Toast.LENGTH_SHORT ).show();
        }

        // show progress dialog
        progressDialog.show();

        // post the encrypted data using Volley
        StringRequest volleyRequest = new StringRequest( Request.Method.POST,
                baseUrl + "/passChange",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissing first means every branch below, including a parse failure,
                        // leaves no dialog on screen.
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            // The body is decrypted before JSON parsing; a body that cannot be
                            // decrypted or parsed goes to the catch below.
                            String responseData = new String(crypto.decrypt(response));

                            JSONObject obj = new JSONObject( responseData );
                            // Codes: 1 means changed, 0 means rejected with a message and the user
                            // stays here, 3 means a blocked IP, and 2 or any other value means
                            // timeout. Every code except 0 clears the task and opens FakeActivity.
                            // A missing "success" key throws and is caught.
                            int success = obj.getInt( "success" );
                            if (success == 1) {
                                String error = obj.getString( "error" );
                                Toast.makeText( getApplicationContext(), error, Toast.LENGTH_SHORT ).show();

                                Intent intent3 = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                                SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);

                                // For editing the preferences, first call edit() method then put your data  and finally call commit().
                                SharedPreferences.Editor editor = preferences.edit();

                                // Clears old session data from shared preferences
                                editor.clear().commit();

                                // Base url stored in shared preferences.
                                editor.putString( "KEY_url", baseUrl).commit();

                            } else if (success == 0) {
                                String error = obj.getString( "error" );
                                Toast.makeText( getApplicationContext(), error, Toast.LENGTH_SHORT ).show();

                            }
                            else if(success == 2)
                            {
                                Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                            else if(success == 3)
                            {
                                Toast.makeText( getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                            else {
                                Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                        } catch (Exception e) {
                            // Catches decryption failures, malformed JSON and missing keys, and
                            // shows the exception text.
                            progressDialog.dismiss();
                            Toast.makeText( getApplicationContext(),e.toString(),Toast.LENGTH_SHORT ).show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                progressDialog.dismiss();
                // Volley routes network failures and HTTP error statuses here.
                Toast.makeText( getApplicationContext(),error.toString(),Toast.LENGTH_SHORT ).show();

            }
        }) {
            // extra parameters sent with the request
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>(  );
                params.put( "KEY_USERKEY",userKey );
                params.put( "KEY_DEVICE",deviceId );
                params.put( "KEY_DATA",encryptedData );
                return params;
            }
        };
        int socketTimeout =120000; // 120 seconds
        // A 120-second timeout with zero retries and a backoff of 1.0 means Volley sends this POST
        // once and never repeats it.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,1.0f);
        volleyRequest.setRetryPolicy( policy );

        // get a request queue
        RequestQueue requestQueue = Volley.newRequestQueue( PasswordActivity.this );
        requestQueue.add( volleyRequest );
    }

    /**
     * Validation old password
     */
    private boolean validateOldPassword(){
        boolean valid = true;
        // Trimming makes input that is only spaces count as empty.
        if (oldPassEdit.getText().toString().trim().isEmpty()) {
            oldPassLayout.setError("Enter password");
            focusView(oldPassEdit);
            valid = false;
        } else {
            // setErrorEnabled(false) removes both the error text and the space reserved for it
            // below the field.
            oldPassLayout.setErrorEnabled(false);
        }
        return  valid;
    }

    /**
     * Validation new password
     */
    private boolean validateNewPassword(){
        boolean valid = true;
        String userPassword = newPassEdit.getText().toString().trim();
        Pattern pattern;
        Matcher matcher;
        // The first character must be a letter or digit, followed by 5 to 19 letters, digits or
        // characters from !@#$%^&*()_+, for 6 to 20 characters in all. For example, "abc12!"
        // passes, "!abc12" fails on its first character, and "ab1" is too short.
        final String Password_Pattern = "^[A-Za-z\\d][A-Za-z\\d!@#$%^&*()_+]{5,19}$";
        pattern = Pattern.compile( Password_Pattern );
        matcher = pattern.matcher( userPassword );

        // Check for passwords and confirm passwords validity
        if (userPassword.isEmpty()) {
            newPassLayout.setError( getString( R.string.err_msg_password ) );
            focusView(newPassEdit);
            valid = false;
        }else if (!matcher.matches()){
            newPassLayout.setError( "Invalid Password." );
            focusView(newPassEdit);
            valid = false;
        }else {
            newPassLayout.setErrorEnabled(false);
        }
        return valid;
    }

    /**
     * Validation confirm password
     */
    private boolean validateConfirmPassword(){
        boolean valid = true;
        String confirmPassword = confirmPassEdit.getText().toString().trim();
        String userPassword = newPassEdit.getText().toString().trim();

        // Check for passwords and confirm passwords validity
        if (confirmPassword.isEmpty()) {
            confirmPassLayout.setError("Enter confirm password");
            focusView(confirmPassEdit);
            valid = false;
        }else if (!confirmPassword.equals( userPassword )){
            confirmPassLayout.setError("Not match confirm password.");
            focusView(confirmPassEdit);
            valid = false;
        }else {
            confirmPassLayout.setErrorEnabled(false);
        }
        return valid;
    }

    /**
     * Validation pin number
     */
    private boolean validatePin(){
        boolean valid = true;
        // Same blank check as validateOldPassword, applied to the PIN field.
        if (pinEdit.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusView(pinEdit);
            valid = false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return  valid;
    }

    /**
     * Cancel Button under in Layout
     */
    public void cancelUpdatePass(View view) {
        // Closes only this screen and returns to whatever is below it on the back stack, unlike
        // the toolbar home button, which clears the task.
        finish();
    }


    // Update password
    public void changePassword(View view) {
        // Because && stops at the first false, on submit only the first failing field gets an
        // error and takes focus.
        if(validateOldPassword() && validateNewPassword() && validateConfirmPassword()) {
            // check internet connection
            connectionChecker = new NetworkChecker( getApplicationContext() );
            isConnected = connectionChecker.isConnected();
            // check internet connection
            if (isConnected) {
                // The new password is stored as validated, trimmed, and sendPasswordChange reads
                // these members.
                oldPass = oldPassEdit.getText().toString();
                newPass = newPassEdit.getText().toString().trim();
                confirmPass = confirmPassEdit.getText().toString().trim();
                sendPasswordChange();

            } else {
                Toast.makeText( getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT ).show();
            }
        }
    }

    /**
     * Requests focus for the view and shows the keyboard
     */

    private void focusView(View view) {
        // The keyboard is forced visible only when the view actually takes focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Routes each text change to the validator for the field it was attached to, matched by view
     * id; an id outside the switch does nothing. The validators call focusView, so a failing check
     * during typing also keeps focus on that field.
     */
    private class FieldTextWatcher implements TextWatcher {

        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_old_pass:
                    validateOldPassword();
                    break;
                case R.id.input_new_pass:
                    validateNewPassword();
                    break;
                case R.id.input_con_pass:
                    validateConfirmPassword();
                    break;
                case R.id.et_pin:
                    validatePin ();
                    break;
            }
        }
    }
}
