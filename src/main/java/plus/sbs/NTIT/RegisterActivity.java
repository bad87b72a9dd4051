/*
 * Collects a name, email, phone number and address, checks each field, and posts them to the
 * server's register endpoint. onCreate reads the base url and toolbar title from the MyPref
 * preferences and sets up focus highlighting on the four fields. It also routes both the submit
 * button and the keyboard Done action on the address field through one click handler. That handler
 * runs the four validators in order, stops at the first failure, then rechecks connectivity before
 * calling submitRegistration. The reply is parsed as JSON, and its integer success code decides
 * between a toast alone and a toast followed by starting FakeActivity as the root of a new task.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The EditTexts hold live input, while the String fields name, email, mobile and address are
 * copies taken when a submit starts; getParams reads those copies.
 */
public class RegisterActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText nameField, emailField, phoneField, addressField;
    /**
     * url is the server base read once from preferences, and submitRegistration appends
     * "/register" to it. name, email, mobile and address are filled only at the start of
     * submitRegistration, so they hold the values of the latest submit.
     */
    private String brand, name, email, mobile, address, url;
    private Button submitButton;
    /**
     * Built non-cancelable in onCreate, so Back does not close it; it stays up until one of the
     * request callbacks dismisses it.
     */
    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;
    /**
     * This is read in onCreate and read again on each submit.
     */
    private Boolean isConnected = false;

    // Focuses the view and shows the soft keyboard
    private void requestFocusWithKeyboard(View view) {
        // requestFocus returns false when the view cannot take focus, and then the keyboard mode
        // is left alone. The submit handler sets the mode to always hidden before validating, so
        // this call is what reopens the keyboard on the field that failed.
        if (view.requestFocus()) {
            RegisterActivity.this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Callers must validate first, because this method sends whatever the fields hold. It copies
     * the fields, shows the progress dialog and queues exactly one POST; each callback path
     * dismisses the dialog again.
     */
    private void submitRegistration(){
        name = nameField.getText().toString();
        email = emailField.getText().toString();
        mobile = phoneField.getText().toString();
        address = addressField.getText().toString();
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, (url + "/register"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // A reply that is not a JSON object, or that lacks an integer success
                        // value, throws here and lands in the catch below, which shows the
                        // exception text.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                String errorMessage = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // current task, this form included, so Back from FakeActivity does
                                // not return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if(success == 0){
                                // Code 0 is the only branch that leaves this screen open with the
                                // typed values intact, so the user can correct them and submit
                                // again.
                                String errorMessage = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                // Any code outside 0 to 3, for example 7 or -1, gets the same
                                // handling as code 2.
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            // e.toString() puts both the exception class and its message into the
                            // toast.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection failures and the timeout set below arrive here; the form
                        // keeps its values, so the user can tap submit again.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("KEY_NAME", name);
                map.put("KEY_EMAIL", email);
                map.put("KEY_MOBILE", mobile);
                map.put("KEY_ADDRESS", address);
                return map;
            }

        };
        // Volley.newRequestQueue builds and starts a fresh queue on every submit instead of
        // reusing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        int socketTimeout = 120000; // 2 minutes
        // The arguments are the initial timeout in milliseconds, the retry count and the backoff
        // multiplier. Each attempt waits up to 120000 ms, and with zero retries a timed-out
        // request is sent only once and then reported through onErrorResponse.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(policy); // time out

        requestQueue.add(stringRequest);
    }

    private boolean validateName() {
        // The text is trimmed before the empty check, so whitespace-only input fails; on success,
        // any error icon left by an earlier failure is cleared.
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError("Enter Name");
            requestFocusWithKeyboard(nameField);
            return false;
        }
        nameField.setError(null);
        return true;
    }

    private boolean validateEmail() {
        final String email_address = emailField.getText().toString();
        // The pattern needs at least one letter, digit or one of + _ . - before the @, and at
        // least one character of any kind after it. "a.b@x" passes, while "@x", "ab" and " a@x"
        // with a leading space fail.
        final Pattern Email_Pattern = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");

        if(!Email_Pattern.matcher(email_address).matches()) {
            emailField.setError("Enter Valid Email");
            requestFocusWithKeyboard(emailField);
            return false;
        }
        emailField.setError(null);
        return true;
    }

    private boolean validatePhone() {
        final String phoneText = phoneField.getText().toString();
        // Only ASCII digits, nine or more, with no upper limit: "123456789" passes, while
        // "12345678", "+123456789" and digits with spaces fail.
        final Pattern Phone_Pattern = Pattern.compile("^[0-9]{9,}$");

        if(!Phone_Pattern.matcher(phoneText).matches()) {
            phoneField.setError("Enter Valid Phone Number");
            requestFocusWithKeyboard(phoneField);
            return false;
        }
        phoneField.setError(null);
        return true;
    }

    private boolean validateAddress() {
        // Uses the same trimmed emptiness rule as validateName.
        if (addressField.getText().toString().trim().isEmpty()) {
            addressField.setError("Enter Address");
            requestFocusWithKeyboard(addressField);
            return false;
        }
        addressField.setError(null);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        progressDialog = new ProgressDialog(RegisterActivity.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        // Connectivity is sampled once here, and the click handler samples it again before each
        // submit.
        connectionChecker = new NetworkChecker(getApplicationContext());
        isConnected = connectionChecker.isConnected();
        // brand and url are read once, so a change to these preferences while this screen is open
        // is not seen until it is created again.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        url = prefs.getString("KEY_url", null);
        toolbar  = (Toolbar) findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        nameField = (EditText) findViewById(R.id.et_name);
        emailField = (EditText) findViewById(R.id.et_email);
        phoneField = (EditText) findViewById(R.id.et_phone);
        addressField = (EditText) findViewById(R.id.et_address);
        submitButton = (Button) findViewById(R.id.btn_submit);

        //unfocused and focused edit text
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        //unfocused and focused edit text
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        //unfocused and focused edit text
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        //unfocused and focused edit text
        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        // Validation runs in a fixed order and stops at the first failing field, so only that
        // field shows an error and takes focus; the fields checked before it have had their errors
        // cleared.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hiding the keyboard first keeps it hidden on success; a failing validator
                // reopens it through requestFocusWithKeyboard.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if(!validateName())
                {
                    return;
                }

                if(!validateEmail()) {
                    return;
                }

                if(!validatePhone()) {
                    return;
                }

                if(!validateAddress()) {
                    return;
                }

                // Connectivity is read again here, as it may have changed since onCreate.
                isConnected = connectionChecker.isConnected();
                if(isConnected){
                    submitRegistration();
                }
                else {
                    // In this case no request is built and the progress dialog is never shown.
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action on the address field submits. Returning true consumes
                // it; any other action returns false and keeps default handling. performClick runs
                // the same validation as a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
