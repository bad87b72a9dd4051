/*
 * Covers login and registration from the launcher, what the dashboard shows after login, the
 * PIN-expiry reminder, device lock through the menu dialog, and logout. Each test either builds
 * the launcher screen or logs in through AppDriver. It then checks toasts, started activities and
 * the server's stored accounts, sessions and registrations.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in or register from the launcher, the dashboard, lock and logout. */
public class LoginTest extends AppDriver {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensTheDashboard() throws Exception {
        FakeActivity fake = Robolectric.buildActivity(FakeActivity.class).setup().get();
        type(fake, R.id.et_user_name, "ali");
        type(fake, R.id.et_password, "wrong");
        tap(fake, R.id.btn_login);
        waitForToast("Wrong user name or password.");
        // A refused login starts no screen.
        assertNull(shadowOf(fake).getNextStartedActivity());

        SecondActivity second = login("ali", "ali12345");
        assertEquals("Tk. 5000.00", text(second, R.id.user_balance));
        assertEquals("Ali Hasan", text(second, R.id.user_name));
        assertEquals("ali@ntit.example", text(second, R.id.email));
        RecyclerView tiles = (RecyclerView) second.findViewById(R.id.recycler_view_dash);
        // The tile list holds one tile per service plus two more.
        assertEquals(server.list("services").length() + 2, tiles.getAdapter().getItemCount());
    }

    @Test
    public void anAccountWithNoServicesStillGetsItsDashboard() throws Exception {
        // With the services emptied before login the dashboard has no tiles at all, not even the
        // two extra ones.
        server.state.put("services", new org.json.JSONArray());
        SecondActivity second = login("ali", "ali12345");
        assertEquals(0, ((RecyclerView) second.findViewById(R.id.recycler_view_dash)).getAdapter().getItemCount());
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        FakeActivity fake = Robolectric.buildActivity(FakeActivity.class).setup().get();
        tap(fake, R.id.btn_register);
        // The form opens offline; the network is back by the time it is sent.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be put back once the form has opened offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        RegisterActivity register = follow(fake, RegisterActivity.class);
        // Restored before submit so that the registration request reaches the server.
        shadowOf(network).setActiveNetworkInfo(online);
        type(register, R.id.et_name, "Karim");
        type(register, R.id.et_email, "karim@mail.example");
        type(register, R.id.et_phone, "01912345678");
        type(register, R.id.et_address, "Dhaka");
        tap(register, R.id.btn_submit);
        waitForToast("Registration received. We will contact you soon.");
        // The server's first stored registration carries the typed name.
        assertEquals("Karim", server.list("registrations").getJSONObject(0).getString("name"));
    }

    @Test
    public void pinNearExpiryShowsItsReminder() throws Exception {
        login("babu", "babu12345");
        boolean reminder = false;
        // Scans every dialog shown so far; the reminder counts only if a dialog holding
        // tv_title_pin_expire is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) dialog.findViewById(R.id.tv_title_pin_expire);
            reminder |= title != null && dialog.isShowing();
        }
        assertTrue(reminder);
    }

    /**
     * setChecked puts the lock box in the wanted state whatever it was before, unlike a click,
     * which toggles it.
     */
    private void lockDialog(SecondActivity second, String pin, boolean lock) {
        shadowOf(second).clickMenuItem(R.id.action_deviceLock);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin_lock)).setText(pin);
        ((CheckBox) dialog.findViewById(R.id.cb_deviceLock)).setChecked(lock);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void lockAndUnlockWithThePin() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        lockDialog(second, "9999", true);
        waitForToast("Wrong information");
        // A wrong PIN leaves the server's lock flag at 0.
        assertEquals(0, server.account("ali").getInt("lock"));
        lockDialog(second, "1234", true);
        waitForToast("Your device is locked successfully");
        assertEquals(1, server.account("ali").getInt("lock"));
        lockDialog(second, "1234", false);
        waitForToast("Your device is unlocked successfully");
        // After unlock the KEY_lock preference reads 0; the -1 default would mean it was never
        // written.
        assertEquals(0, second.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("KEY_lock", -1));
    }

    @Test
    public void logoutReturnsToLoginAndTheOldKeyGetsTimeOut() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        // A second dashboard built from the same intent still holds the same user key after the
        // first one logs out.
        SecondActivity stillOpen = Robolectric.buildActivity(SecondActivity.class, second.getIntent()).setup().get();
        String userKey = second.getIntent().getStringExtra("KEY_userKey");
        shadowOf(second).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The logout dialog's negative button carries on with the logout, which ends on the login
        // screen and removes the key's session on the server.
        follow(second, FakeActivity.class);
        assertFalse(server.sessions.containsKey(userKey));

        // A screen still holding the old key gets code 2 and goes back to log in.
        lockDialog(stillOpen, "1234", true);
        // The toast text has a space on each side and must match exactly.
        waitForToast(" Time Out. ");
        follow(stillOpen, FakeActivity.class);
    }
}
