package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The flexiload history. Not written yet.
 */
public class HistoryFlexiActivity extends AppCompatActivity {
}
