package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The messages of one complaint. Not written yet.
 */
public class ChatActivity extends AppCompatActivity {
}
