package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The international request form for a chosen country and operator. Not written yet.
 */
public class NewRequestInterFlActivity3 extends AppCompatActivity {
}
