/*
 * Sends a payment request against a bank account chosen before this screen opens. The account's
 * id, name, number and bank name arrive as intent extras, and the last three are shown read-only.
 * The submit button, or Done on the details field, checks that amount and details are not blank
 * and re-checks connectivity. submitPayment then encrypts the user name, account id, amount and
 * details, and posts them with the user key and device id to "/add_bankpment". The decrypted JSON
 * reply's "success" code chooses between returning to SecondActivity, staying on screen, or
 * clearing the task for FakeActivity.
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
import android.support.v7.widget.Toolbar;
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

public class PaymentReqActivity extends AppCompatActivity{
    private TextView accNameView;
    private TextView accNumberView;
    private TextView bankNameView;
    private EditText amountEdit;
    private EditText detailsEdit;
    private Button submitButton;

    /**
     * A value of 1 shows the secure toolbar icon; any other value shows the no-security icon,
     * including 0 when the key is absent.
     */
    private int lockState;

    private String userName;
    private String deviceId;

    private String brand;
    private String baseUrl;
    /**
     * Assigned in submitPayment and read when Volley calls getParams to build the body, so it must
     * be set before the request is queued.
     */
    private String encryptedData;
    private String userKey;
    /**
     * accountId is only sent to the server, while name, number and bank name are only displayed;
     * each is null if its extra is absent.
     */
    private String accountId;
    private String accountName;
    private String accountNumber;
    private String bankName;
    private String amount;
    private String details;

    private Boolean isConnected = false;

    private ProgressDialog progressDialog;
    private Toolbar toolbar;

    private NetworkChecker connectionChecker;

    private EasyRechargeDbHelper dbHelper;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_payment_req );

        dbHelper = new EasyRechargeDbHelper( this );

        // prepare for a progress bar dialog
        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( "Loading....." );
        progressDialog.setCancelable( false );

        TabHost tabs = (TabHost) findViewById( R.id.tabHost );
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec( "Payment Request" );
        spec.setContent( R.id.tab1 );
        spec.setIndicator( "Payment Request" );
        tabs.addTab( spec );

        TabHost.TabSpec spec1 = tabs.newTabSpec( "Reports" );
        spec1.setContent( R.id.tab2 );
        spec1.setIndicator( "Reports" );
        tabs.addTab( spec1 );

        //  get shared pref
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing string keys read as null and missing int keys as 0.
        userName = preferences.getString( "KEY_userName", null );
        deviceId = preferences.getString( "KEY_deviceId",null );
        brand = preferences.getString( "KEY_brand",null );
        baseUrl = preferences.getString( "KEY_url",null);
        lockState = preferences.getInt( "KEY_lock",0 );

        //  get extra from intent
        Intent intent = getIntent();
        userKey = intent.getStringExtra( "KEY_userKey" );
        accountId = intent.getStringExtra( "KEY_accId" );
        accountName = intent.getStringExtra( "KEY_accName" );
        accountNumber = intent.getStringExtra( "KEY_accNumber" );
        bankName = intent.getStringExtra( "KEY_bankName" );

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

        // Clear-task flags drop this screen from the back stack; the user key is forwarded for
        // SecondActivity to read.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( PaymentReqActivity.this,SecondActivity.class );
                intent.putExtra( "KEY_userKey",userKey );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity( intent );
            }
        } );

        // check internet connection
        connectionChecker = new NetworkChecker( getApplicationContext() );
        isConnected = connectionChecker.isConnected();

        // Neither object is stored, so any effect they have comes from their constructors.
        new SessionTracker ( PaymentReqActivity.this,userKey );

        new ServiceListPresenter(PaymentReqActivity.this,userKey);

        accNameView = (TextView) findViewById( R.id.tv_acc_name );
        accNumberView = (TextView) findViewById( R.id.tv_acc_number );
        bankNameView = (TextView) findViewById( R.id.tv_bank_name );

        amountEdit = (EditText) findViewById( R.id.et_amount );
        detailsEdit = (EditText) findViewById( R.id.et_details );
        submitButton = (Button) findViewById( R.id.btn_submit );

        accNameView.setText( accountName );
        accNumberView.setText( accountNumber );
        bankNameView.setText( bankName );

        submitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first; a failing validator calls focusView, which
                // switches it back to visible on the bad field.
                getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

                // Because && stops at the first false, details is not checked while the amount is
                // blank, so only one error shows at a time.
                if (validateAmount() && validateDetails()){
                    // check internet connection
                    isConnected = connectionChecker.isConnected();
                    if (isConnected) {
                        submitPayment();
                    } else {
                        Toast.makeText( getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        } );

        // Done key on the keyboard submits the form
        detailsEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        } );

    }

    // sent payment request
    private void submitPayment() {
        // get value from EditText fields
        amount = amountEdit.getText().toString ();
        details = detailsEdit.getText().toString ();

        // prepare data with key & value
        Map<String, String> params = new HashMap ();
        params.put( "KEY_USERNAME", userName );
        params.put( "KEY_ACCID", accountId );
        params.put( "KEY_AMOUNT", amount );
        params.put( "KEY_DETAILS", details );

        try{
            Crypto crypto = new Crypto();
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
                baseUrl + "/add_bankpment",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissing first means every branch below, including a parse failure,
                        // leaves no dialog on screen.
                        progressDialog.dismiss();
                        try {
                            Crypto crypto = new Crypto();
                            String responseData = new String(crypto.decrypt(response));

                            JSONObject obj = new JSONObject( responseData );
                            // Codes: 1 means accepted and returns to SecondActivity with the user
                            // key, 0 shows the server's message and stays here, 3 means a blocked
                            // IP, and 2 or any other value means timeout. The last three clear the
                            // task and open FakeActivity.
                            int success = obj.getInt( "success" );
                            if (success == 1) {
                                String error = obj.getString( "error" );
                                Toast.makeText( getApplicationContext(), error, Toast.LENGTH_SHORT ).show();

                                Intent intent3 = new Intent(PaymentReqActivity.this, SecondActivity.class);
                                intent3.putExtra( "KEY_userKey",userKey );
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            } else if (success == 0) {
                                String error = obj.getString( "error" );
                                Toast.makeText( getApplicationContext(), error, Toast.LENGTH_SHORT ).show();
                            }
                            else if(success == 2)
                            {
                                Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                            else if(success == 3)
                            {
                                Toast.makeText( getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                            else {
                                Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                Intent intent3 = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                startActivity( intent3 );

                            }
                        } catch (Exception e) {
                            // Catches decryption failures, malformed JSON and a missing "success"
                            // or "error" key, and shows the exception text.
                            progressDialog.dismiss();
                            Toast.makeText( getApplicationContext(),e.toString(),Toast.LENGTH_SHORT ).show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes network failures and HTTP error statuses here.
                progressDialog.dismiss();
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
        // A 120-second timeout with zero retries and a backoff of 1.0 means this POST is sent once
        // and never repeated by Volley.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,1.0f);
        volleyRequest.setRetryPolicy( policy );

        // get a request queue
        RequestQueue requestQueue = Volley.newRequestQueue( PaymentReqActivity.this );
        requestQueue.add( volleyRequest );
    }

    /**
     * Validation Amount
     */
    private boolean validateAmount(){
        boolean valid = true;
        // Trimming makes input that is only spaces count as empty; setError(null) clears the
        // field's error icon and message once it has text.
        if (amountEdit.getText().toString().trim().isEmpty()) {
            amountEdit.setError("Enter Amount");
            focusView(amountEdit);
            valid = false;
        } else {
            amountEdit.setError( null );
        }
        return  valid;
    }

    /**
     * Validation Details
     */
    private boolean validateDetails(){
        boolean valid = true;
        // Same blank rule as validateAmount, applied to the details text.
        if (detailsEdit.getText().toString().trim().isEmpty()) {
            detailsEdit.setError("Enter Details");
            focusView(detailsEdit);
            valid = false;
        } else {
            detailsEdit.setError( null );
        }
        return  valid;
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
}
