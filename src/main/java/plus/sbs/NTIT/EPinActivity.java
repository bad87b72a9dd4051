/*
 * Lets the user submit an eCard code and a phone number for a service whose id and name arrive in
 * the launching intent. onCreate reads the brand and base URL from "MyPref" and builds a header
 * image, using either a drawable named after the service or its first three letters. It also sets
 * up focus styling and the submit, Done and back handlers. Submit validates both fields and
 * rechecks connectivity. sendEpinRequest then posts the service id, code and number as plain form
 * fields to url + "/ePin" and acts on the "success" code in the JSON reply.
 */
package plus.sbs.NTIT;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EPinActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private NetworkChecker connectionDetector;
    private String brand, url, serviceName, serviceId;
    private Boolean connected = false;
    private ProgressDialog progressDialog;
    private ImageView epinImage;
    private TextView epinName;
    private EditText epinField, numberField;
    private Button submitButton, backButton;
    /**
     * Captured in sendEpinRequest and read later by getParams, so edits made while the request is
     * in flight do not change what is posted.
     */
    private String epin, number;

    private void focusView(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void sendEpinRequest() {

        epin = epinField.getText().toString();
        number = numberField.getText().toString();
        progressDialog.show();
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST,
                url + "/ePin",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        // The reply is parsed as plain JSON. A body that is not JSON, or has no
                        // "success" key, ends up in the catch block.
                        try {
                            JSONObject jo = new JSONObject(response);
                            int success = jo.getInt("success");

                            // Code 1 shows the reply's "error" text and then opens FakeActivity in
                            // a cleared task. Code 0 shows the same field and keeps the form.
                            // Codes 2 and 3 and any other value show fixed texts and also open
                            // FakeActivity.
                            if (success == 1) {

                                String msg = jo.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(EPinActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else if (success == 0) {

                                String msg = jo.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(EPinActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(EPinActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(EPinActivity.this, FakeActivity.class);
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

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these three values as the POST body, read from the fields
                // captured at send time.
                Map<String, String> params = new HashMap<String, String>();

                params.put("KEY_SID", serviceId);
                params.put("KEY_EPIN", epin);
                params.put("KEY_NUMBER", number);


                return params;
            }

        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // A 120-second timeout with zero retries, so the POST is never repeated automatically.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0,
                1.0f));
        requestQueue.add(jsObjRequest);
    }

    private boolean validateEpin() {

        // matches() must cover the whole text, so it needs at least one character and every
        // character must be a digit. For example, "1234" passes, while "12a4" and "" fail.
        Pattern p1 = Pattern.compile("\\d+");

        if (!p1.matcher(epinField.getText().toString()).matches()) {
            epinField.setError("Enter Valid eCard");
            focusView(epinField);
            return false;
        } else {
            // Passing null clears any error icon left by an earlier failed check.
            epinField.setError(null);
        }
        return true;
    }

    private boolean validateNumber() {

        // Needs nine or more digits with no upper limit, and allows no plus sign or spaces. For
        // example, "12345678" (eight digits) fails and "123456789" passes.
        Pattern p1 = Pattern.compile("^[0-9]{9,}$");

        if (!p1.matcher(numberField.getText().toString()).matches()) {
            numberField.setError("Enter Valid Number");
            focusView(numberField);
            return false;
        } else {
            numberField.setError(null);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epin);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // connected is read here and again by the submit button.
        connectionDetector = new NetworkChecker(getApplicationContext());
        connected = connectionDetector.isConnected();

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        url = pref.getString("KEY_url", null);

        Intent intent = getIntent();
        serviceId = intent.getStringExtra("strServiceId");
        serviceName = intent.getStringExtra("strServiceName");

        toolbar = (Toolbar) findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        epinImage = (ImageView) findViewById(R.id.epin_image);
        epinName = (TextView) findViewById(R.id.epin_name);
        epinField = (EditText) findViewById(R.id.et_epin);
        numberField = (EditText) findViewById(R.id.et_number);
        submitButton = (Button) findViewById(R.id.btn_epin_submit);
        backButton = (Button) findViewById(R.id.btn_back_epin);

        // serviceId must be a numeric string for parseInt. The service id 8192 changes only the
        // hint, not the validation rule.
        if(Integer.parseInt(serviceId) == 8192){
            numberField.setHint("Country code + Number");
        }


        // Both fields swap between the focused and normal backgrounds as focus moves.
        epinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });
        numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_focused);
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        // The service name is lowercased and its spaces removed to form a drawable name, so
        // "Google Play" becomes "googleplay". getIdentifier returns 0 when no drawable has that
        // name, which selects the text fallback below.
        String imageName = serviceName.toLowerCase().replaceAll(" ", "");

        int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());

        epinName.setText("eCard request for " + serviceName);

        if (resId > 0) {
            epinImage.setPadding(8, 8, 8, 8);
            epinImage.setBackgroundResource(R.drawable.button_background);
            epinImage.setImageResource(resId);
            epinName.setTextColor(ContextCompat.getColor(this, R.color.default_color));
        } else {
            epinImage.setBackgroundResource(R.drawable.button_background);
            String noSpace = serviceName.replaceAll(" ", "");
            // Takes the first three characters of the name with spaces removed and keeps their
            // case, so "Google Play" gives "Goo".
            String initials = noSpace.substring(0, 3);
            // Draws the initials in white bold italic on a transparent round shape, so the
            // button_background set above shows through.
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                    .bold()
                    .endConfig()
                    .buildRound(initials, Color.TRANSPARENT);

            epinImage.setImageDrawable(textDrawable);
            epinImage.setPadding(20, 20, 20, 20);
            epinName.setTextColor(ContextCompat.getColor(this, R.color.default_color));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is hidden before validation, although a failing validator's
                // focusView can show it again.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (!validateEpin()) {
                    return;
                }

                if (!validateNumber()) {
                    return;
                }

                // The connectivity check is repeated on each press instead of relying on the value
                // read in onCreate.
                connected = connectionDetector.isConnected();
                if (connected) {
                    sendEpinRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Pressing Done on the number field hides the keyboard and runs the same submit path as
        // the button.
        numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.
                            SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Back only hides the keyboard and closes this screen, with no request sent.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
            }
        });

    }
}
