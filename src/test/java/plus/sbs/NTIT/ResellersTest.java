/*
 * Drives reseller management on the dashboard: adding a reseller from the bar grid, listing
 * resellers, listing access logs, and refusing a level-1 account. Grid cells are clicked through
 * performItemClick with a view the adapter builds. List rows are read only once the RecyclerView
 * holds the expected number of child views. Assertions cover both the screens and the fake
 * server's accounts and logins, and loginFrom sets the device id before each login so the logs can
 * tell the devices apart.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add a reseller, list the resellers, the access logs, and the level-1 refusal. */
public class ResellersTest extends AppDriver {

    /** Taps a cell of the dashboard's bar grid (0 Add Reseller, 2 Resellers). */
    private static void tapCell(SecondActivity second, int position) {
        GridView grid = (GridView) second.findViewById(R.id.gridView1);
        // The cell view is built by the adapter with no view to reuse, and the position doubles as
        // the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Fills the add-reseller form from the dashboard's cell and sends it. */
    private static ResellerAddActivity addReseller(SecondActivity second, String userName) throws Exception {
        tapCell(second, 0);
        ResellerAddActivity add = follow(second, ResellerAddActivity.class);
        type(add, R.id.input_rs_fullname, "Karim Uddin");
        type(add, R.id.input_rs_username, userName);
        type(add, R.id.input_rs_mobile, "01912345678");
        type(add, R.id.input_rs_password, "karim123");
        type(add, R.id.input_rs_pin, "5678");
        tap(add, R.id.btn_add_reseller);
        return add;
    }

    /** The text of one field of a laid-out row of the list, once the list has this many rows. */
    private static String row(Activity activity, int listId, int rows, int index, int fieldId) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // getChildCount counts laid-out children, so index picks a visible row rather than an
        // adapter position.
        waitFor(() -> list.getChildCount() == rows);
        return ((TextView) list.getChildAt(index).findViewById(fieldId)).getText().toString();
    }

    @Test
    public void addedResellerCanLogIn() throws Exception {
        ResellerAddActivity add = addReseller(login("ali", "ali12345"), "karim");
        waitForToast("Reseller added.");
        // Success finishes the add screen. The new account then logs in with a zero balance, and
        // the server stores level 1 and parent 1.
        assertTrue(add.isFinishing());
        SecondActivity karim = login("karim", "karim123");
        assertEquals("Tk. 0.00", ((TextView) karim.findViewById(R.id.user_balance)).getText().toString());
        assertEquals(1, server.account("karim").getInt("level"));
        assertEquals(1, server.account("karim").getInt("parent"));
    }

    @Test
    public void takenUserNameIsRefused() throws Exception {
        // The user name already exists, so the screen stays open, that account's password is
        // untouched and the server still has 2 accounts.
        ResellerAddActivity add = addReseller(login("ali", "ali12345"), "babu");
        waitForToast("User name already taken.");
        assertFalse(add.isFinishing());
        assertEquals("babu12345", server.account("babu").getString("password"));
        assertEquals(2, server.list("accounts").length());
    }

    @Test
    public void resellerListShowsTheOneJustAdded() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        addReseller(second, "karim");
        waitForToast("Reseller added.");
        tapCell(second, 2);
        ResellersActivity list = follow(second, ResellersActivity.class);
        // The existing reseller comes first and the one just added second, so the list keeps the
        // server's order.
        assertEquals("User name: babu", row(list, R.id.recycler_view_resellers, 2, 0, R.id.tv_rs_username));
        assertEquals("User name: karim", row(list, R.id.recycler_view_resellers, 2, 1, R.id.tv_rs_username));
        assertEquals("Name: Karim Uddin", row(list, R.id.recycler_view_resellers, 2, 1, R.id.tv_rs_fullname));
    }

    @Test
    public void accessLogsListThisAccountsLoginsNewestFirst() throws Exception {
        // Three logins from three devices: only the two of this account appear, the newest first.
        // Row 0's time matches the third login, at index 2 of the server's logins.
        loginFrom("phone-1", "ali", "ali12345");
        loginFrom("babu-phone", "babu", "babu12345");
        SecondActivity second = loginFrom("phone-2", "ali", "ali12345");
        shadowOf(second).clickMenuItem(R.id.action_logs);
        AccessLogsActivity logs = follow(second, AccessLogsActivity.class);
        assertEquals("Device: phone-2", row(logs, R.id.recycler_view_access_logs, 2, 0, R.id.tv_log_device));
        assertEquals("Device: phone-1", row(logs, R.id.recycler_view_access_logs, 2, 1, R.id.tv_log_device));
        assertEquals("Time: " + server.list("logins").getJSONObject(2).getString("time"),
                row(logs, R.id.recycler_view_access_logs, 2, 0, R.id.tv_log_time));
    }

    @Test
    public void levelOneAccountHasNoPermissionForResellerCells() throws Exception {
        SecondActivity second = login("babu", "babu12345");
        // Both cells, 0 Add Reseller and 2 Resellers, are refused in turn, and the toast is reset
        // so each refusal is seen on its own.
        for (int cell : new int[] {0, 2}) {
            ShadowToast.reset();
            tapCell(second, cell);
            waitForToast("You have no permission.");
            assertNull(shadowOf(second).getNextStartedActivity());
        }
    }

    /** Logs in on a phone with this device id. */
    private SecondActivity loginFrom(String deviceId, String userName, String password) throws Exception {
        // ANDROID_ID is a secure setting in the test application's content resolver, so it must be
        // set before login for that login to pick it up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        return login(userName, password);
    }
}
