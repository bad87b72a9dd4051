package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;

/**
 * The package list and request for a chosen operator. Not written yet.
 */
public class NewRequestForPackActivity2 extends AppCompatActivity {
}
