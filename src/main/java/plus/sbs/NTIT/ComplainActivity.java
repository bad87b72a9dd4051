package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The complaints list. Not written yet.
 */
public class ComplainActivity extends AppCompatActivity {

    /** The session key of the open list, read by ComplainAdapter when a complaint's chat opens. */
    public static String userKey;
}
