/*
 * Lists the accounts under this user. onCreate sets up the screen and attaches a ResellerAdapter
 * over the resellers list, then posts /resellers once if a network is connected. The reply's
 * entries are appended to that same list and the adapter is refreshed. No load-more listener is
 * set, so a scroll near the end only marks the adapter as loading.
 */
package plus.sbs.NTIT;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's resellers, as /resellers lists them: the accounts whose parent is this one.
 */
public class ResellersActivity extends SessionActivity {
    private RecyclerView recyclerView;
    private ArrayList<String[]> resellers = new ArrayList<>();
    private ResellerAdapter adapter;

    private void loadResellers() {
        post("/resellers", userParams(), new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray jsonArray = reply.getJSONArray("resellers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    // The array order must match ResellerAdapter's item[0] to item[3]. A missing
                    // key throws, post toasts the exception, and rows added before it stay in the
                    // list without a refresh.
                    resellers.add(new String[] {jo.getString("fullname"), jo.getString("username"),
                            jo.getString("mobile"), jo.getString("balance")});
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_resellers, "Resellers");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_resellers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ResellerAdapter(this, resellers, recyclerView);
        recyclerView.setAdapter(adapter);
        if (isOnline()) {
            loadResellers();
        }
    }
}
