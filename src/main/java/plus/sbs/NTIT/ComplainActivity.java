package plus.sbs.NTIT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's complaints from /complainList, shown through ComplainAdapter (a row tap opens
 * ChatActivity), and a button to ComplainNewActivity.
 */
public class ComplainActivity extends SessionActivity {

    /**
     * The session key of the open list, read by ComplainAdapter when a complaint's chat opens. It
     * hides SessionActivity's field of the same name and holds the same value.
     */
    public static String userKey;

    private RecyclerView recyclerView;
    private ArrayList<ComplainItem> complains;
    private ComplainAdapter adapter;

    /** The support paths put their text under "message". */
    @Override
    protected String refusalKey() {
        return "message";
    }

    private void loadComplains() {
        post("/complainList", userParams(), new OnSuccess() {
            @Override
            public void run(JSONObject reply) throws Exception {
                JSONArray jsonArray = reply.getJSONArray("complains");
                complains.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    complains.add(new ComplainItem(jo.getString("id"), jo.getString("subject"),
                            jo.getString("category"), jo.getString("time"),
                            jo.getString("type"), jo.getInt("status")));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_complain, "Complains", false);
        userKey = super.userKey;

        complains = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_complain);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ComplainAdapter(this, complains, recyclerView);
        recyclerView.setAdapter(adapter);

        Button newButton = (Button) findViewById(R.id.btn_new_complain);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, ComplainNewActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }
        });

        if (isOnline()) {
            loadComplains();
        }
    }
}
