package plus.sbs.NTIT;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

/**
 * Form for one flexiload-style request (Flexiload, bKash and every other plain service) through
 * the service given in KEY_serviceId: number, amount within the service's limits, prepaid or
 * postpaid, and the PIN where the service requires it. Posted to /flexiload.
 */
public class NewRequestFlActivity extends SessionActivity {
    private int serviceId, minAmount, maxAmount, requiredPin;
    private String serviceName;

    private EditText numberInput, amountInput, pinInput;
    private TextInputLayout numberLayout, amountLayout, pinLayout;
    private RadioButton prepaidButton;

    /**
     * Posts the encrypted form to /flexiload. KEY_TYPE is "1" for prepaid and "2" for postpaid;
     * KEY_PIN goes only where the service requires a PIN.
     */
    private void sendRequest() {
        Map<String, String> params = userParams();
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", numberInput.getText().toString());
        params.put("KEY_AMOUNT", amountInput.getText().toString());
        params.put("KEY_TYPE", prepaidButton.isChecked() ? "1" : "2");
        if (requiredPin > 0) {
            params.put("KEY_PIN", pinInput.getText().toString());
        }
        post("/flexiload", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // On 1 the form starts again empty, as the SMS screen does.
                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                startAgain(serviceId, serviceName);
            }
        });
    }

    /** The same mobile number rule as the SMS screen: "01", then 1 or 5-9, then eight digits. */
    private boolean validateNumber() {
        return validate(numberInput, numberLayout, "01[15-9]\\d{8}", getString(R.string.err_msg_number));
    }

    /** Whole taka from the service's MIN_AMOUNT to its MAX_AMOUNT, both included. */
    private boolean validateAmount() {
        String amount = amountInput.getText().toString();
        if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) < minAmount
                || Integer.parseInt(amount) > maxAmount) {
            amountLayout.setError("Amount must be " + minAmount + " to " + maxAmount);
            focusView(amountInput);
            return false;
        }
        amountLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePin() {
        if (requiredPin > 0 && !pinInput.getText().toString().matches("\\d+")) {
            pinLayout.setError("Enter your PIN");
            focusView(pinInput);
            return false;
        }
        pinLayout.setErrorEnabled(false);
        return true;
    }

    public void cancelFlRequest(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        setUpScreen(R.layout.activity_flexi, serviceName);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        numberInput = (EditText) findViewById(R.id.input_number);
        amountInput = (EditText) findViewById(R.id.input_amount);
        pinInput = (EditText) findViewById(R.id.input_pin);
        prepaidButton = (RadioButton) findViewById(R.id.radio_prepaid);

        // The service's row stored at login: MIN_AMOUNT, MAX_AMOUNT, REQUIRED_PIN, ...
        Cursor limits = new EasyRechargeDbHelper(this).getServiceLimits(String.valueOf(serviceId));
        if (limits.moveToFirst()) {
            minAmount = limits.getInt(0);
            maxAmount = limits.getInt(1);
            requiredPin = limits.getInt(2);
        }
        limits.close();
        if (requiredPin <= 0) {
            pinLayout.setVisibility(View.GONE);
        }
    }

    /** The checks run in order and stop at the first failure; nothing is sent offline. */
    public void submitFl(View view) {
        if (validateNumber() && validateAmount() && validatePin() && isOnline()) {
            sendRequest();
        }
    }
}
