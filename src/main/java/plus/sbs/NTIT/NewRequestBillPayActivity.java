/*
 * Lets the user pay a bill through the service passed in the intent. onCreate reads the service id
 * and name from the intent and the user id from MyPref, then loadBillers fills the spinner and the
 * parallel billIds array from /billTitel. submitBill runs the form checks and calls sendBill,
 * which maps the selected spinner position to a biller id and posts the form to /billPay. Both
 * requests go through the shared post helper, whose OnSuccess callback receives the parsed reply.
 */
package plus.sbs.NTIT;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for paying one bill through the service given in KEY_serviceId (4): the biller from the
 * billPay list of /billTitel, the bill account number, the amount and the PIN. Posted to /billPay.
 */
public class NewRequestBillPayActivity extends SessionActivity {
    /**
     * userId comes from KEY_id in MyPref, with 0 when the key is missing. It is sent only in the
     * /billTitel request.
     */
    private int userId, serviceId;
    private String serviceName;

    private Spinner billerSpinner;
    private EditText numberInput, amountInput, pinInput;
    private TextInputLayout numberLayout, amountLayout, pinLayout;

    /** billIds[k] is the id of the biller shown at spinner position k. */
    private int[] billIds;

    /** Fills the biller spinner from the billPay list of /billTitel. */
    private void loadBillers() {
        // Built from a fresh map rather than userParams, carrying the id, name and level directly.
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        post("/billTitel", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray billPay = reply.getJSONArray("billPay");
                // billIds and titles are filled at the same index, so spinner position k maps to
                // billIds[k]. An empty billPay list leaves billIds empty, and submitBill then
                // sends nothing.
                billIds = new int[billPay.length()];
                String[] titles = new String[billPay.length()];
                for (int i = 0; i < billPay.length(); i++) {
                    billIds[i] = billPay.getJSONObject(i).getInt("id");
                    titles[i] = billPay.getJSONObject(i).getString("title");
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestBillPayActivity.this,
                        android.R.layout.simple_spinner_item, titles);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                billerSpinner.setAdapter(adapter);
            }
        });
    }

    /** On 1 the form starts again, as the SMS screen does. */
    private void sendBill() {
        Map<String, String> params = userParams();
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        // Depends on loadBillers having filled billIds in the spinner's order; submitBill checks
        // it is non-empty first.
        params.put("KEY_BILLID", String.valueOf(billIds[billerSpinner.getSelectedItemPosition()]));
        params.put("KEY_NUMBER", numberInput.getText().toString());
        params.put("KEY_AMOUNT", amountInput.getText().toString());
        params.put("KEY_PIN", pinInput.getText().toString());
        post("/billPay", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // Whatever text the server puts under "error" is shown, and then the form restarts
                // for the same service.
                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                startAgain(serviceId, serviceName);
            }
        });
    }

    public void cancelBillRequest(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        setUpScreen(R.layout.activity_bill_pay, serviceName);
        userId = getSharedPreferences("MyPref", MODE_PRIVATE).getInt("KEY_id", 0);
        billerSpinner = (Spinner) findViewById(R.id.spinner_biller);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        numberInput = (EditText) findViewById(R.id.input_number);
        amountInput = (EditText) findViewById(R.id.input_amount);
        pinInput = (EditText) findViewById(R.id.input_pin);
        // With no connection the spinner stays empty, so submitBill cannot send until the screen
        // is reopened online.
        if (isOnline()) {
            loadBillers();
        }
    }

    /** A biller must be loaded; the checks stop at the first failure. */
    public void submitBill(View view) {
        // The amount pattern allows a non-zero digit followed by up to eight digits, so 500 passes
        // and 0500 fails. The network check runs last, only after all fields pass.
        if (billIds != null && billIds.length > 0
                && validate(numberInput, numberLayout, "\\d+", "Enter the bill account number")
                && validate(amountInput, amountLayout, "[1-9]\\d{0,8}", "Enter a valid amount")
                && validate(pinInput, pinLayout, "\\d+", "Enter your PIN")
                && isOnline()) {
            sendBill();
        }
    }
}
