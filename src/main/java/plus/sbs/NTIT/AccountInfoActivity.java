/*
 * Fills the list from /bankList once onCreate finds the device online, and turns a row tap into a
 * PaymentReqActivity start carrying the session key and that account's id, name, number and bank.
 * Two lists run side by side, one of AccountItems for the adapter and one of ids, so a row
 * position indexes both.
 */
package plus.sbs.NTIT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bank accounts from /bankList; tapping one opens PaymentReqActivity for it.
 */
public class AccountInfoActivity extends SessionActivity {

    private RecyclerView recyclerView;
    private ArrayList<AccountItem> accounts;
    /**
     * The server id of the account at the same index in accounts, kept apart because AccountItem
     * has no id field.
     */
    private ArrayList<String> accountIds;
    private AccountInfoAdapter adapter;

    private void loadAccounts() {
        post("/bankList", userParams(), new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray jsonArray = reply.getJSONArray("banks");
                // Both lists are cleared together so their indices stay paired and a reload
                // replaces rather than doubles the rows.
                accounts.clear();
                accountIds.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    accountIds.add(jo.getString("id"));
                    accounts.add(new AccountItem(jo.getString("name"),
                            jo.getString("number"), jo.getString("bank")));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_account_info, "Account Info");

        accounts = new ArrayList<>();
        accountIds = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_acc_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets this list, and loadAccounts changes it in place and then calls
        // notifyDataSetChanged.
        adapter = new AccountInfoAdapter(this, accounts);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The tapped position picks the item and its id from the two paired lists.
                        AccountItem account = accounts.get(position);
                        Intent intent = new Intent(AccountInfoActivity.this, PaymentReqActivity.class);
                        // Passes on the session key held in the inherited userKey field.
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_accId", accountIds.get(position));
                        intent.putExtra("KEY_accName", account.getAccountName());
                        intent.putExtra("KEY_accNumber", account.getAccountNumber());
                        intent.putExtra("KEY_bankName", account.getBankName());
                        startActivity(intent);
                    }
                }));

        if (isOnline()) {
            loadAccounts();
        }
    }
}
