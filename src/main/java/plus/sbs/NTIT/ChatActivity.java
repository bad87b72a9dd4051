/*
 * One send method serves both paths: a list request passes no reply text, and a reply request adds
 * it. The callback tells them apart by whether the reply carries a messages array. A list reply
 * replaces the shown messages, while a reply confirmation shows the server text, empties the field
 * and asks for the list again.
 */
package plus.sbs.NTIT;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of the complaint in KEY_complainId (/complainChat), and a reply to it
 * (/complainReply), after which the messages are loaded again.
 */
public class ChatActivity extends SessionActivity {

    private String complainId;
    private RecyclerView recyclerView;
    /**
     * Each entry is {sender, message, time}, the same order as the three view ids handed to the
     * adapter.
     */
    private ArrayList<String[]> messages;
    private PagedAdapter<String[]> adapter;
    private EditText replyField;

    /** The support paths put their text under "message". */
    @Override
    protected String refusalKey() {
        return "message";
    }

    /** Posts KEY_DATA with the complaint id (and MESSAGE for a reply) to the path. */
    private void send(final String path, String reply) {
        Map<String, String> params = userParams();
        params.put("KEY_COMPLAINID", complainId);
        // A null reply means a list request, so MESSAGE is left out.
        if (reply != null)
            params.put("MESSAGE", reply);
        post(path, params, new OnSuccess() {
            @Override
            public void run(JSONObject jsonObject) throws Exception {
                // Only the list reply has a messages array; anything else is taken as a reply
                // confirmation.
                if (jsonObject.has("messages")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("messages");
                    // Cleared first so each load replaces the list instead of appending to it.
                    messages.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        messages.add(new String[]{jo.getString("sender"),
                                jo.getString("message"), jo.getString("time")});
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A reply was added: show the server's text and load the messages again.
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    replyField.setText("");
                    // The reload runs after the field is emptied; its reply goes through this same
                    // callback and takes the messages branch when it carries the array.
                    send("/complainChat", null);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_chat, "Messages", false);
        complainId = getIntent().getStringExtra("KEY_complainId");

        messages = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_chat);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new PagedAdapter<String[]>(this, messages, recyclerView, R.layout.item_row_chat,
                new int[]{R.id.tv_chat_sender, R.id.tv_chat_message, R.id.tv_chat_time}) {
            @Override
            protected String[] texts(String[] message) {
                // Entries are already in view order, so the array itself is the row text.
                return message;
            }
        };
        recyclerView.setAdapter(adapter);

        replyField = (EditText) findViewById(R.id.et_reply);
        Button replyButton = (Button) findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // The text is sent as typed, with no trim or empty check.
                    send("/complainReply", replyField.getText().toString());
                }
            }
        });

        if (isOnline()) {
            send("/complainChat", null);
        }
    }
}
