package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The e-card screen that hosts EPinController. Not written yet.
 */
public class NewRequestCardActivity extends AppCompatActivity {
}
