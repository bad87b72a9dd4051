/*
 * Sets up an empty list and its adapter, then, if online, posts once to /accessLogs, appends each
 * returned entry and refreshes the adapter.
 */
package plus.sbs.NTIT;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's logins, as /accessLogs lists them: newest first, with time and device.
 */
public class AccessLogsActivity extends SessionActivity {
    private RecyclerView recyclerView;
    /**
     * The adapter is given this list and the reply handler fills it in place, so the field is
     * never replaced.
     */
    private ArrayList<String[]> logs = new ArrayList<>();
    private AccessLogAdapter adapter;

    private void loadLogs() {
        // Entries are appended without clearing; onCreate is the only caller, so each screen fills
        // its list once.
        post("/accessLogs", userParams(), new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray jsonArray = reply.getJSONArray("logs");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    // Time goes first and device second, the order AccessLogAdapter labels them
                    // in.
                    logs.add(new String[] {jo.getString("time"), jo.getString("device")});
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_access_logs, "Access Logs");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_access_logs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new AccessLogAdapter(this, logs, recyclerView);
        recyclerView.setAdapter(adapter);
        // When offline nothing is requested and the list stays empty.
        if (isOnline()) {
            loadLogs();
        }
    }
}
