package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

/** Job 1: log in from the launcher and reach the dashboard. */
public class LoginTest extends AppDriver {

    @Test
    public void rightPasswordOpensDashboardWithATilePerService() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        assertEquals("Tk. 5000.00", ((TextView) second.findViewById(R.id.user_balance)).getText().toString());
        RecyclerView tiles = (RecyclerView) second.findViewById(R.id.recycler_view_dash);
        assertEquals(server.list("services").length() + 2, tiles.getAdapter().getItemCount());
    }
}
