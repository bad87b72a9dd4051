package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The list of the user's resellers. Not written yet.
 */
public class ResellersActivity extends AppCompatActivity {
}
