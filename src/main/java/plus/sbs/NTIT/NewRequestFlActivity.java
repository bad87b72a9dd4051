package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The flexiload request screen. Not written yet.
 */
public class NewRequestFlActivity extends AppCompatActivity {
}
