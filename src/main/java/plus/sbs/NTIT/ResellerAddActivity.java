/*
 * Collects five fields for a new reseller, checks that none is blank, and posts them to
 * /resellerAdd together with the user's own name and level from userParams. onCreate must call
 * setUpScreen before the findViewById lookups, because setContentView runs there. A failed check
 * marks and focuses only the offending field. On success the server's text is toasted and the
 * screen closes; otherwise post handles the reply and the form stays filled in.
 */
package plus.sbs.NTIT;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

/**
 * Form for adding a reseller under the user: full name, user name, mobile, password and PIN of the
 * new account, posted to /resellerAdd. The server makes it a child of this account, one level
 * below.
 */
public class ResellerAddActivity extends SessionActivity {
    private EditText fullNameInput, userNameInput, mobileInput, passwordInput, pinInput;
    private TextInputLayout fullNameLayout, userNameLayout, mobileLayout, passwordLayout, pinLayout;

    /** An empty (or blank) field gets the error and the focus. */
    private boolean validateField(EditText input, TextInputLayout layout, String error) {
        // Because of the trim, a field of only spaces counts as empty. Only presence is checked
        // here, not the format of the mobile, password or PIN.
        if (input.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            focusView(input);
            return false;
        }
        // Clears any error left on this field by an earlier failed submit.
        layout.setErrorEnabled(false);
        return true;
    }

    private void addReseller() {
        Map<String, String> params = userParams();
        // The full name is sent as typed, while user name and mobile are trimmed. Password and PIN
        // are also untrimmed, so spaces at either end become part of them.
        params.put("KEY_RSFULLNAME", fullNameInput.getText().toString());
        params.put("KEY_RSNAME", userNameInput.getText().toString().trim());
        params.put("KEY_RSMOBILE", mobileInput.getText().toString().trim());
        params.put("KEY_RSPASS", passwordInput.getText().toString());
        params.put("KEY_RSPIN", pinInput.getText().toString());
        post("/resellerAdd", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // A success reply carries its message under "error" too. Closing the activity here
                // means the user sees the form only until the add succeeds.
                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_reseller_add, "Add Reseller");
        fullNameLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_fullname);
        userNameLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_username);
        mobileLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_mobile);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_password);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_rs_pin);
        fullNameInput = (EditText) findViewById(R.id.input_rs_fullname);
        userNameInput = (EditText) findViewById(R.id.input_rs_username);
        mobileInput = (EditText) findViewById(R.id.input_rs_mobile);
        passwordInput = (EditText) findViewById(R.id.input_rs_password);
        pinInput = (EditText) findViewById(R.id.input_rs_pin);
    }

    /** The fields are checked in order and the first empty one stops the submit. */
    public void submitReseller(View view) {
        // Because && short-circuits, only the first blank field is marked. isOnline comes last, so
        // its no-connection toast appears only after every field is filled, and a failed check
        // there sends nothing.
        if (validateField(fullNameInput, fullNameLayout, "Enter Full Name")
                && validateField(userNameInput, userNameLayout, "Enter User Name")
                && validateField(mobileInput, mobileLayout, getString(R.string.err_msg_number))
                && validateField(passwordInput, passwordLayout, getString(R.string.err_msg_password))
                && validateField(pinInput, pinLayout, "Enter PIN")
                && isOnline()) {
            addReseller();
        }
    }
}
