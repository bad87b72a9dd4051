package plus.sbs.NTIT;

import android.support.v7.app.AppCompatActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

/**
 * The e-card screen (service KEY_serviceId, 2). Its layout holds the views EPinController looks
 * up; the controller loads the card grid, opens EPinActivity for a card and checks a request's
 * status.
 */
public class NewRequestCardActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String userKey, serviceName, brand;
    private int secureLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        SharedPreferences sharedPm = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPm.getString("KEY_brand", null);
        secureLock = sharedPm.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceName = intent.getStringExtra("KEY_serviceName");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (secureLock == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRequestCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        new SessionTracker(this, userKey);
        new ServiceListPresenter(this, userKey);
        new EPinController(this);
    }
}
