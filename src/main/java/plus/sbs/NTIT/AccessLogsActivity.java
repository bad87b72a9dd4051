package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The access log list. Not written yet.
 */
public class AccessLogsActivity extends AppCompatActivity {
}
