package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The add-a-reseller screen. Not written yet.
 */
public class ResellerAddActivity extends AppCompatActivity {
}
