package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The bank accounts a payment request can go to. Not written yet.
 */
public class AccountInfoActivity extends AppCompatActivity {
}
