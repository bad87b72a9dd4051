/*
 * Drives the account screens opened from the dashboard's options menu through AppDriver's helpers,
 * against a fresh test server in each test. The screens covered are profile edit, PIN and password
 * change, device lock, the rate table with its sync, and the one-time code. Each test logs in,
 * then opens a screen by clicking a menu item and following the activity that click starts. It
 * works the screen's views and dialogs, then checks the toast and the account stored on the
 * server. The dialog helpers act on the most recently shown alert dialog, so they must run right
 * after the click that opens it.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account screens reached from the dashboard's menu. */
public class AccountTest extends AppDriver {

    /**
     * Clicks the item in the dashboard's menu, waits for the activity that click starts, checks
     * that it is of the given class and builds it through setup().
     */
    private static <T extends Activity> T open(SecondActivity second, int item, Class<T> type) throws Exception {
        shadowOf(second).clickMenuItem(item);
        return follow(second, type);
    }

    /**
     * Reads a TextView's current text by id; callers poll it inside waitFor when the text comes
     * from a server reply.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the password or PIN into the open dialog (the profile's or the lock one) and taps its Ok/Yes. */
    private static void confirm(int field, String text) {
        // Takes the latest alert dialog, so the tap or menu click that shows it must come first,
        // with no other dialog opened in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileShowsAccountAndUpdateNeedsThePassword() throws Exception {
        // The form is filled from the server after the screen opens, so the name is polled rather
        // than read at once.
        ProfileActivity profile = open(login("ali", "ali12345"), R.id.action_profile, ProfileActivity.class);
        waitFor(() -> text(profile, R.id.input_full_name).equals("Ali Hasan"));
        assertEquals("01712345678", text(profile, R.id.input_mobile));
        assertEquals("ali@ntit.example", text(profile, R.id.input_email));

        type(profile, R.id.input_full_name, "Ali Hasan Khan");
        tap(profile, R.id.btn_submitUpdtaeProfile);
        // A wrong password must leave the stored name unchanged; this is checked straight on the
        // server's account.
        confirm(R.id.et_pass, "wrong123");
        waitForToast("Wrong password.");
        assertEquals("Ali Hasan", server.account("ali").getString("fullname"));

        // The edited name is still in the field, so the second try only needs the right password.
        tap(profile, R.id.btn_submitUpdtaeProfile);
        confirm(R.id.et_pass, "ali12345");
        waitForToast("Profile updated.");
        // A successful update starts the dashboard; reopening the profile from there shows the
        // name as read back from the server.
        ProfileActivity again = open(follow(profile, SecondActivity.class), R.id.action_profile, ProfileActivity.class);
        waitFor(() -> text(again, R.id.input_full_name).equals("Ali Hasan Khan"));
    }

    @Test
    public void pinChangeChecksOldPinAndServerTakesTheNewOneWithAFreshPeriod() throws Exception {
        PinActivity pin = open(login("babu", "babu12345"), R.id.action_pin, PinActivity.class);
        TextInputLayout newPin = (TextInputLayout) pin.findViewById(R.id.input_layout_new_pin);
        // The least length arrives from /options; before that any non-empty PIN passes.
        waitFor(() -> {
            // Retyping the short PIN on each pass runs the field's check again, so the error
            // appears once the least length has arrived.
            type(pin, R.id.input_new_pin, "12");
            return "PIN not less then 4 character.".equals(String.valueOf(newPin.getError()));
        });

        // New and confirm are both 5678 here, so only the old PIN, 9999, can make the change fail.
        type(pin, R.id.input_old_pin, "9999");
        type(pin, R.id.input_new_pin, "5678");
        type(pin, R.id.input_con_pin, "5678");
        tap(pin, R.id.btn_submitChangePin);
        waitForToast("Wrong current PIN.");

        // Only the old PIN is retyped; the new and confirm fields still hold 5678 from the first
        // attempt.
        type(pin, R.id.input_old_pin, "4321");
        tap(pin, R.id.btn_submitChangePin);
        waitForToast("PIN changed.");
        // A PIN change ends on the login screen.
        follow(pin, FakeActivity.class);

        // The change renews the PIN's period: logging in again shows no expiry reminder.
        int shown = ShadowDialog.getShownDialogs().size();
        // Only dialogs shown after the count taken just before this login are checked, so a
        // reminder from an earlier login does not count.
        SecondActivity second = login("babu", "babu12345");
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertNull(dialog.findViewById(R.id.tv_title_pin_expire));
        }
        // The lock dialog must now refuse the old PIN 4321, which shows that the server holds the
        // new one.
        shadowOf(second).clickMenuItem(R.id.action_deviceLock);
        confirm(R.id.et_pin_lock, "4321");
        waitForToast("Wrong information");
        shadowOf(second).clickMenuItem(R.id.action_deviceLock);
        // Clicking cb_deviceLock toggles it on before the new PIN 5678 is sent; the server's lock
        // flag then reads 1.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cb_deviceLock).performClick();
        confirm(R.id.et_pin_lock, "5678");
        waitForToast("Your device is locked successfully");
        assertEquals(1, server.account("babu").getInt("lock"));
    }

    @Test
    public void passwordChangeSendsBackToLoginWhereOnlyTheNewOneWorks() throws Exception {
        PasswordActivity pass = open(login("ali", "ali12345"), R.id.action_pass, PasswordActivity.class);
        type(pass, R.id.input_old_pass, "ali12345");
        type(pass, R.id.input_new_pass, "#abc123");
        type(pass, R.id.input_con_pass, "#abc123");
        // The first new password, #abc123, fails the check on the device: the error is set on the
        // layout and no screen is started.
        tap(pass, R.id.btn_changePass);
        assertEquals("Invalid Password.",
                String.valueOf(((TextInputLayout) pass.findViewById(R.id.input_layout_new_pass)).getError()));
        // Runs pending main-thread work so that a started activity, if there were one, would be
        // recorded before asserting that none was.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(pass).getNextStartedActivity());

        type(pass, R.id.input_new_pass, "secret99");
        type(pass, R.id.input_con_pass, "secret99");
        tap(pass, R.id.btn_changePass);
        waitForToast("Password changed. Log in with the new password.");
        // The change sends the user back to the login screen, where the old password is now
        // refused.
        FakeActivity fake = follow(pass, FakeActivity.class);
        type(fake, R.id.et_user_name, "ali");
        type(fake, R.id.et_password, "ali12345");
        tap(fake, R.id.btn_login);
        waitForToast("Wrong user name or password.");
        // login() returns only once the dashboard opens and shows a balance, so this call is the
        // check that the new password works.
        login("ali", "secret99");
    }

    @Test
    public void ratesListStoredRatesWithBillTitlesAndSyncGoesToLogin() throws Exception {
        RateActivity rate = open(login("ali", "ali12345"), R.id.action_rate, RateActivity.class);
        TableLayout table = (TableLayout) rate.findViewById(R.id.table_ac_data);
        // One header row plus one row per rate the server sent; the table fills only after the
        // rates arrive, so it is polled.
        waitFor(() -> table.getChildCount() == 1 + server.list("rates").length());
        String[][] expected = {
                {"Flexiload prepaid", "017", "1", "2.5", "0"},
                {"bKash", "01", "1", "0", "1.5"},
                {"DESCO Electricity", "0", "1", "0", "10"}};
        // Table rows 1, 4 and 5 pair with the three expected arrays in order; row 0 is the header.
        int[] rows = {1, 4, 5};
        for (int r = 0; r < rows.length; r++) {
            TableRow row = (TableRow) table.getChildAt(rows[r]);
            for (int c = 0; c < expected[r].length; c++) {
                // Columns 0 and 1 are compared as text; from column 2 on, the cell is parsed and
                // trailing zeros are stripped, so 2.50 reads "2.5" and 0.0 reads "0".
                String cell = ((TextView) row.getChildAt(c)).getText().toString();
                // Rate, commission and charge are REAL cells: compared as numbers.
                assertEquals(expected[r][c], c < 2 ? cell : new java.math.BigDecimal(cell).stripTrailingZeros().toPlainString());
            }
        }

        // Sync ends on the login screen and leaves a rateSync field on the server's account.
        shadowOf(rate).clickMenuItem(R.id.action_sync);
        waitForToast("Successfully Sync Your Rate. ");
        follow(rate, FakeActivity.class);
        assertTrue(server.account("ali").has("rateSync"));
    }

    @Test
    public void getCodeShowsAFreshCodeEachTimeAndCopiesIt() throws Exception {
        GetCodeActivity code = open(login("ali", "ali12345"), R.id.action_code, GetCodeActivity.class);
        // The code arrives from the server after the screen opens, so the test waits for non-empty
        // text.
        waitFor(() -> text(code, R.id.tv_code).length() > 0);
        String first = text(code, R.id.tv_code);
        assertEquals(server.account("ali").getString("otpCode"), first);

        ((ViewGroup) code.findViewById(R.id.my_ll)).getChildAt(1).performClick();
        waitForToast("Code Copied");
        // Clicking child 1 of my_ll copied the code, so the clipboard's first item must equal it.
        ClipboardManager clipboard = (ClipboardManager) code.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Reload starts the screen again instead of updating it in place, so the new instance is
        // followed; its code must differ from the first and match the server's latest.
        tap(code, R.id.btn_reload);
        GetCodeActivity again = follow(code, GetCodeActivity.class);
        waitFor(() -> text(again, R.id.tv_code).length() > 0);
        assertNotEquals(first, text(again, R.id.tv_code));
        assertEquals(server.account("ali").getString("otpCode"), text(again, R.id.tv_code));
    }

    @Test
    public void getCodeScreenRecreatedWhileItsCodeIsPendingTakesItsDialogAlong() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        shadowOf(second).clickMenuItem(R.id.action_code);
        // The started intent is taken by hand rather than through follow(), so the screen can be
        // built while the server is held.
        Intent started = shadowOf(second).getNextStartedActivity();
        GetCodeActivity code;
        // The server answers only once this block is left.
        synchronized (server) {
            // setup() runs the screen through to resumed, which sends the code request and shows a
            // loading dialog that stays up while the reply is blocked.
            ActivityController<GetCodeActivity> screen = Robolectric.buildActivity(GetCodeActivity.class, started).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Recreating destroys the old instance, and its loading dialog must be dismissed with
            // it; the new instance still gets the code once the server is let go.
            screen.recreate();
            assertFalse(loading.isShowing());
            code = screen.get();
        }
        waitFor(() -> text(code, R.id.tv_code).length() > 0);
    }
}
