package plus.sbs.NTIT;

import android.os.Bundle;

/**
 * The e-card screen (service KEY_serviceId, 2). Its layout holds the views EPinController looks
 * up; the controller loads the card grid, opens EPinActivity for a card and checks a request's
 * status.
 */
public class NewRequestCardActivity extends SessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_card, getIntent().getStringExtra("KEY_serviceName"));
        new EPinController(this);
    }
}
