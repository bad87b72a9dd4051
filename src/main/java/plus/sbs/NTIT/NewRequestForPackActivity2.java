/*
 * Lets the user request a mobile package for the operator named in the intent. onCreate reads the
 * service and operator from the intent, sets up the package list and calls loadPackages, which
 * posts to /pkgList and fills the list from the reply's package array. Tapping a row stores that
 * package's amount in selectedAmount. submitRequest needs a chosen package, a number and a PIN,
 * then posts them to /pkgRequest and returns to the dashboard on a reply.
 */
package plus.sbs.NTIT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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
 * The package request form for the operator NewRequestForPackActivity1 chose: the operator's
 * packages to pick from, the number and the PIN. The request is sent under the service in
 * KEY_serviceId.
 */
public class NewRequestForPackActivity2 extends SessionActivity {
    private int serviceId;
    private String serviceName, operatorId, operatorName;

    /**
     * Appended to by each loadPackages reply. Row positions from the tap listener index into this
     * same list.
     */
    private ArrayList<AmountPackItem> packages = new ArrayList<>();
    private RecyclerView packageList;
    private TextView selectedText;
    private EditText numberInput, pinInput;
    /**
     * Null until a package row is tapped. It holds the package's amount string, which is what
     * /pkgRequest receives as KEY_AMOUNT.
     */
    private String selectedAmount;

    /** Loads the operator's packages from /pkgList into the list. */
    private void loadPackages() {
        Map<String, String> params = userParams();
        params.put("KEY_OPERATOR", operatorId);
        post("/pkgList", params, new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray pack = reply.getJSONArray("package");
                for (int i = 0; i < pack.length(); i++) {
                    JSONObject item = pack.getJSONObject(i);
                    // Each package keeps its amount and offer text as strings, exactly as the
                    // server sent them.
                    packages.add(new AmountPackItem(item.getString("amount"), item.getString("offer")));
                }
                // The adapter is attached only once the reply arrives, so the list stays empty
                // until then, and offline.
                packageList.setAdapter(new AmountPackAdapter(NewRequestForPackActivity2.this, packages));
            }
        });
    }

    public void cancelRequest(View view) {
        finish();
    }

    /** Checks that a package is picked and the number and PIN are given, then sends /pkgRequest. */
    public void submitRequest(View view) {
        if (selectedAmount == null) {
            Toast.makeText(getApplicationContext(), "Choose a package", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only emptiness is checked: any non-blank text passes, and the trimmed value is the one
        // sent.
        if (numberInput.getText().toString().trim().isEmpty()) {
            numberInput.setError("Enter Valid Number");
            return;
        }
        // The PIN is neither trimmed nor pattern-checked here; it is sent as typed.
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
        params.put("KEY_OPERATOR", operatorId);
        params.put("KEY_AMOUNT", selectedAmount);
        params.put("KEY_NUMBER", numberInput.getText().toString().trim());
        // The operator id goes in both requests, tying the chosen amount to that operator's
        // package list.
        params.put("KEY_PIN", pinInput.getText().toString());
        post("/pkgRequest", params, new OnSuccess() {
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
        operatorId = intent.getStringExtra("KEY_operatorId");
        operatorName = intent.getStringExtra("KEY_operatorName");
        setUpScreen(R.layout.activity_new_request_for_pack_activity2, serviceName);

        ((TextView) findViewById(R.id.tv_operator)).setText(operatorName + " > Choose Package:");
        selectedText = (TextView) findViewById(R.id.tv_selected_amount);
        numberInput = (EditText) findViewById(R.id.input_number);
        pinInput = (EditText) findViewById(R.id.input_pin);
        packageList = (RecyclerView) findViewById(R.id.recycler_view_pack);
        packageList.setLayoutManager(new LinearLayoutManager(this));
        // The tapped package's amount is the one sent.
        packageList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping again replaces the earlier choice; the label shows the amount and its
                // offer.
                selectedAmount = packages.get(position).getAmount();
                selectedText.setText("Amount: " + selectedAmount + ", " + packages.get(position).getOffer());
            }
        }));
        // Without a connection the package list is never loaded, so no row can be picked and
        // submitRequest stops at its first check.
        if (isOnline()) {
            loadPackages();
        }
    }
}
