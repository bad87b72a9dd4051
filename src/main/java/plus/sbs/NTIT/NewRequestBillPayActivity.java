package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The bill-pay request screen. Not written yet.
 */
public class NewRequestBillPayActivity extends AppCompatActivity {
}
