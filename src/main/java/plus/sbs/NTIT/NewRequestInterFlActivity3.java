/*
 * Lets the user send an international top-up for the country and operator named in the intent.
 * onCreate reads the service, country, operator and pId from the intent, sets up a three-column
 * grid and calls loadAmounts, which posts to /intAmountList and fills the grid from the reply's
 * amount array. Tapping a cell stores that amount in selectedAmount. submitRequest needs a chosen
 * amount, a number and a PIN, then posts them with the intent's ids to /intRequest and returns to
 * the dashboard on a reply.
 */
package plus.sbs.NTIT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The international request form for the country and operator NewRequestInterFlActivity2 chose:
 * the operator's amounts to pick from, the number and the PIN. The request is sent under the
 * service in KEY_serviceId.
 */
public class NewRequestInterFlActivity3 extends SessionActivity {
    private int serviceId;
    /**
     * All these come from intent extras. countryName and operatorName only build the header, while
     * countryId, operatorCode and pId are sent with the request.
     */
    private String serviceName, countryId, countryName, operatorCode, operatorName, pId;

    /**
     * Appended to by each loadAmounts reply. Grid positions from the tap listener index into this
     * same list.
     */
    private ArrayList<AmountItem> amounts = new ArrayList<>();
    private RecyclerView amountList;
    private TextView selectedText;
    private EditText numberInput, pinInput;
    /**
     * Null until a grid cell is tapped. It holds the amount string exactly as the server listed
     * it.
     */
    private String selectedAmount;

    /** Loads the operator's amounts from /intAmountList into the list. */
    private void loadAmounts() {
        Map<String, String> params = userParams();
        params.put("KEY_OPERATOR", operatorCode);
        post("/intAmountList", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // Here each array entry is a plain string, not an object, and each becomes one
                // AmountItem.
                JSONArray amount = reply.getJSONArray("amount");
                for (int i = 0; i < amount.length(); i++) {
                    amounts.add(new AmountItem(amount.getString(i)));
                }
                // The adapter is attached only once the reply arrives, so the grid stays empty
                // until then.
                amountList.setAdapter(new AmountAdapter(NewRequestInterFlActivity3.this, amounts));
            }
        });
    }

    public void cancelRequest(View view) {
        finish();
    }

    /** Checks that an amount is picked and the number and PIN are given, then sends /intRequest. */
    public void submitRequest(View view) {
        if (selectedAmount == null) {
            Toast.makeText(getApplicationContext(), "Choose an amount", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only emptiness is checked, after trimming: any non-blank text passes, and the trimmed
        // value is sent.
        if (numberInput.getText().toString().trim().isEmpty()) {
            numberInput.setError("Enter Valid Number");
            return;
        }
        // The PIN is not trimmed; it is sent as typed.
        if (pinInput.getText().toString().isEmpty()) {
            pinInput.setError("Enter your PIN");
            return;
        }
        // Checked last, so the form errors above are shown even without a connection.
        if (!isOnline()) {
            return;
        }
        Map<String, String> params = userParams();
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_COUNTRY", countryId);
        params.put("KEY_OPERATOR", operatorCode);
        // pId is passed through from the intent unchanged, alongside the country and operator ids.
        params.put("KEY_PID", pId);
        params.put("KEY_AMOUNT", selectedAmount);
        params.put("KEY_NUMBER", numberInput.getText().toString().trim());
        params.put("KEY_PIN", pinInput.getText().toString());
        post("/intRequest", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                // The server's text under "error" tells the result; the dashboard then shows the
                // new balance.
                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                // Reached for any reply that gets to OnSuccess, whatever its text says.
                toDashboard();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");
        countryName = intent.getStringExtra("KEY_countryName");
        operatorCode = intent.getStringExtra("KEY_operatorCode");
        operatorName = intent.getStringExtra("KEY_operatorName");
        pId = intent.getStringExtra("KEY_pId");
        setUpScreen(R.layout.activity_new_request_inter_fl3, serviceName);

        ((TextView) findViewById(R.id.tv_operator)).setText(countryName + " > " + operatorName + " > Choose Amount:");
        selectedText = (TextView) findViewById(R.id.tv_selected_amount);
        numberInput = (EditText) findViewById(R.id.input_number);
        pinInput = (EditText) findViewById(R.id.input_pin);
        amountList = (RecyclerView) findViewById(R.id.recycler_view_amount);
        // Three columns: amounts fill row by row, so position 4 is the second cell of the second
        // row.
        amountList.setLayoutManager(new GridLayoutManager(this, 3));
        // A tapped amount is the one sent.
        amountList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping again replaces the earlier choice, and the label shows the new amount.
                selectedAmount = amounts.get(position).getValue();
                selectedText.setText("Amount: " + selectedAmount);
            }
        }));
        // Without a connection the grid is never loaded, so no amount can be picked and
        // submitRequest stops at its first check.
        if (isOnline()) {
            loadAmounts();
        }
    }
}
