/*
 * Drives the request screens against the fake server and checks what the server recorded and how
 * the balance moved. The helpers tap a RecyclerView row by laying the list out at a fixed size and
 * touching that row's view. They find a row by binding each adapter item and reading its title,
 * and take a tile's expected service type from the server's "services" list. Each request test
 * logs in, opens a dashboard tile, fills the form and waits for the toast, then reads lastRequest
 * and the account. The balance checks assume a starting balance of 5000.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** Service tiles and bar, and the requests: SMS, flexiload, bill pay, e-cards. */
public class RequestsTest extends AppDriver {

    /** Taps the row at this adapter position as a finger does: down and up at its centre. */
    static void tapRow(RecyclerView list, int position) throws Exception {
        // Idling the main looper first runs pending posts, such as adapter updates, so the tap
        // lands on current data.
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        // Nothing lays the list out in the test, so measuring and laying it out at 480 by 800
        // creates its child views. Without this, findViewByPosition has no view to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only a row that scrolling brought inside the 800-pixel viewport has a view, so a
        // position that still falls outside it yields null here.
        View row = list.getLayoutManager().findViewByPosition(position);
        touch(list, row);
    }

    /** Position of the service with this title in the dashboard or service bar. */
    static int position(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each index gets a new holder of view type 0 and is bound directly, so items that
            // were never laid out can still be matched. Every item must inflate a layout that has
            // R.id.title.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.title)).getText().toString().equals(title)) {
                return i;
            }
        }
        // A title that matches no item fails the test with that title as the message, so callers
        // never get an invalid position.
        throw new AssertionError(title);
    }

    /** Opens the dashboard tile with this title and builds the screen it starts. */
    static <T extends Activity> T open(SecondActivity second, String title, Class<T> type) throws Exception {
        RecyclerView tiles = (RecyclerView) second.findViewById(R.id.recycler_view_dash);
        tapRow(tiles, position(tiles, title));
        // The tap's started intent is left for follow, which gets the helper's own host and the
        // expected screen class.
        return follow(second, type);
    }

    /**
     * In an AppCompat Toolbar the navigation icon is an ImageButton child, so this presses
     * up/home. Any other ImageButton child is clicked as well.
     */
    static void home(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The request the server recorded last, or null. */
    JSONObject lastRequest() throws Exception {
        JSONArray requests = server.list("requests");
        // The last element is taken as the newest request. An empty list gives null, which the
        // wrong-PIN test relies on.
        return requests.length() == 0 ? null : requests.getJSONObject(requests.length() - 1);
    }

    /** The service type of a tile: the services' own, and 8 for the Global and Package tiles. */
    int typeOf(String title) throws Exception {
        // A title missing from the server's services, such as Global or Package, falls through to
        // 8.
        JSONArray services = server.list("services");
        for (int i = 0; i < services.length(); i++) {
            if (services.getJSONObject(i).getString("title").equals(title)) {
                return services.getJSONObject(i).getInt("type");
            }
        }
        return 8;
    }

    /** Each tile, on the dashboard and on a screen's service bar, starts its screen with its extras. */
    @Test
    public void tilesAndServiceBarOpenEachScreenAndADisabledServiceOnlySaysSo() throws Exception {
        // The linked map keeps insertion order, so the same taps run in the same order on both
        // hosts.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("SMS", NewRequestSmsActivity.class);
        screens.put("eCard", NewRequestCardActivity.class);
        screens.put("Bill Pay", NewRequestBillPayActivity.class);
        screens.put("Flexiload", NewRequestFlActivity.class);
        screens.put("bKash", NewRequestFlActivity.class);
        screens.put("Nepal", NewRequestInterFlActivity2.class);
        screens.put("Global", NewRequestInterFlActivity1.class);
        screens.put("Package", NewRequestForPackActivity1.class);
        // A service of a type the app doesn't know, with a title shorter than its letter tile's
        // three letters, is bound as each tile before Package is looked up.
        server.list("services").put(new JSONObject().put("title", "BL").put("type", 256).put("status", 1)
                .put("min", 1).put("max", 10).put("pin", 0).put("nid", 0).put("nidname", 0).put("cid", 0));
        SecondActivity second = login("ali", "ali12345");
        NewRequestSmsActivity sms = open(second, "SMS", NewRequestSmsActivity.class);
        // The same checks run on the dashboard grid and then on the SMS screen's service bar,
        // R.id.recycler_view.
        for (Activity host : new Activity[] {second, sms}) {
            RecyclerView list = (RecyclerView) host.findViewById(host == second ? R.id.recycler_view_dash : R.id.recycler_view);
            for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
                tapRow(list, position(list, screen.getKey()));
                // getNextStartedActivity consumes the intent, so each tap is checked against its
                // own start and not an earlier one.
                Intent started = shadowOf(host).getNextStartedActivity();
                assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
                assertEquals(second.getIntent().getStringExtra("KEY_userKey"), started.getStringExtra("KEY_userKey"));
                assertEquals(screen.getKey(), started.getStringExtra("KEY_serviceName"));
                // getIntExtra defaults to 0, so a missing extra fails against any non-zero type.
                assertEquals(typeOf(screen.getKey()), started.getIntExtra("KEY_serviceId", 0));
                if (screen.getKey().equals("Nepal")) {
                    // Only Nepal carries country extras, and its id travels as the string "2", not
                    // an int.
                    assertEquals("2", started.getStringExtra("KEY_countryId"));
                    assertEquals("Nepal", started.getStringExtra("KEY_countryName"));
                }
            }
            // Resetting means the assertion reads the toast from this tap and not one from the
            // previous host's pass.
            ShadowToast.reset();
            tapRow(list, position(list, "Rocket"));
            assertEquals("Rocket is disabled.", ShadowToast.getTextOfLatestToast());
            // Null shows that the disabled tile started no screen; it only showed a toast.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }

    @Test
    public void smsIsRecordedAtItsCost() throws Exception {
        NewRequestSmsActivity sms = open(login("ali", "ali12345"), "SMS", NewRequestSmsActivity.class);
        type(sms, R.id.input_sender_name, "AliShop");
        type(sms, R.id.input_sender_number, "01712345678");
        type(sms, R.id.input_sms, "Hello");
        tap(sms, R.id.btn_submitSms);
        waitForToast("SMS sent to 01712345678.");
        assertEquals(1, lastRequest().getInt("service"));
        // The cost is recorded as a two-decimal string; 5000 minus 0.50 leaves 4999.5.
        assertEquals("0.50", lastRequest().getString("cost"));
        assertEquals(4999.5, server.account("ali").getDouble("balance"), 0.001);
    }

    /** Flexiload asks for the PIN (REQUIRED_PIN 1); the dashboard then shows the lower balance. */
    @Test
    public void flexiloadTakesTheAmountAndTheDashboardShowsIt() throws Exception {
        NewRequestFlActivity fl = open(login("ali", "ali12345"), "Flexiload", NewRequestFlActivity.class);
        type(fl, R.id.input_number, "01712345678");
        type(fl, R.id.input_amount, "100");
        tap(fl, R.id.radio_postpaid);
        type(fl, R.id.input_pin, "1234");
        tap(fl, R.id.btn_submitFl);
        waitForToast("Request of 100.00 to 01712345678 received.");
        // The Flexiload tile records service 8, and choosing postpaid records type "2".
        assertEquals(8, lastRequest().getInt("service"));
        assertEquals("2", lastRequest().getString("type"));
        home(fl);
        // Going home returns to the dashboard. Its balance is polled because it may load later;
        // 5000 minus 100 shows as "Tk. 4900.00".
        SecondActivity second = follow(fl, SecondActivity.class);
        waitFor(() -> "Tk. 4900.00".equals(((TextView) second.findViewById(R.id.user_balance)).getText().toString()));
    }

    /** Out of MIN_AMOUNT..MAX_AMOUNT nothing is sent; a wrong PIN is refused; bKash asks no PIN. */
    @Test
    public void flexiloadRefusesAnAmountOutsideTheLimitsAndAWrongPin() throws Exception {
        NewRequestFlActivity fl = open(login("ali", "ali12345"), "Flexiload", NewRequestFlActivity.class);
        type(fl, R.id.input_number, "01712345678");
        // 1001 is one above the 1000 maximum named in the error. The error is asserted without
        // waiting, so the range check runs inside the click before anything is sent.
        type(fl, R.id.input_amount, "1001");
        type(fl, R.id.input_pin, "1234");
        tap(fl, R.id.btn_submitFl);
        assertEquals("Amount must be 10 to 1000",
                ((TextInputLayout) fl.findViewById(R.id.input_layout_amount)).getError().toString());
        // 1000 is the top of the range and passes, so the wrong PIN 9999 reaches the PIN check
        // instead.
        type(fl, R.id.input_amount, "1000");
        type(fl, R.id.input_pin, "9999");
        tap(fl, R.id.btn_submitFl);
        waitForToast("Wrong PIN.");
        // Neither failed attempt left a request or moved the balance from 5000.
        assertNull(lastRequest());
        assertEquals(5000.0, server.account("ali").getDouble("balance"), 0.001);
        RecyclerView bar = (RecyclerView) fl.findViewById(R.id.recycler_view);
        // bKash, tapped on the service bar, opens the same screen class, but its PIN field layout
        // is hidden.
        tapRow(bar, position(bar, "bKash"));
        NewRequestFlActivity bkash = follow(fl, NewRequestFlActivity.class);
        assertEquals(View.GONE, bkash.findViewById(R.id.input_layout_pin).getVisibility());
    }

    @Test
    public void billPayIsRecordedUnderService4() throws Exception {
        NewRequestBillPayActivity bill = open(login("ali", "ali12345"), "Bill Pay", NewRequestBillPayActivity.class);
        Spinner billers = (Spinner) bill.findViewById(R.id.spinner_biller);
        // The billers arrive asynchronously, so the test waits for all three entries before
        // setSelection(1) can pick the second one.
        waitFor(() -> billers.getAdapter() != null && billers.getAdapter().getCount() == 3);
        billers.setSelection(1);
        type(bill, R.id.input_number, "556677");
        type(bill, R.id.input_amount, "750");
        type(bill, R.id.input_pin, "1234");
        tap(bill, R.id.btn_submitBill);
        waitForToast("Bill of 750.00 received.");
        assertEquals(4, lastRequest().getInt("service"));
        assertEquals("Titas Gas", lastRequest().getString("title"));
        assertEquals("556677", lastRequest().getString("receiver"));
        // The recorded title comes from the selected biller, the receiver from the number field,
        // and the balance drops from 5000 by 750 to 4250.
        assertEquals(4250.0, server.account("ali").getDouble("balance"), 0.001);
    }

    /** The card grid, an eCard request paid by the account whose PIN it carries, and its status. */
    @Test
    public void eCardIsRequestedFromTheGridAndItsStatusChecked() throws Exception {
        // This test uses the second account, so the recorded username and balance belong to it,
        // not to the first.
        NewRequestCardActivity card = open(login("babu", "babu12345"), "eCard", NewRequestCardActivity.class);
        RecyclerView grid = (RecyclerView) card.findViewById(R.id.recycler_view_epin);
        // The card grid loads asynchronously; row 0 is tapped only once all three cards are bound.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        tapRow(grid, 0);
        EPinActivity epin = follow(card, EPinActivity.class);
        type(epin, R.id.et_epin, "4321");
        type(epin, R.id.et_number, "01812345678");
        tap(epin, R.id.btn_epin_submit);
        waitForToast("eCard request received.");
        assertEquals(2, lastRequest().getInt("service"));
        assertEquals("babu", lastRequest().getString("username"));
        assertEquals(300.0, server.account("babu").getDouble("balance"), 0.001);

        // An unknown eCard: the spinner closes and no status shows.
        Dialog progress = checkStatus(card, "4321", "01899999999");
        // With a number that has no eCard, the latest dialog is still the closed spinner, so no
        // status dialog was opened.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // With the number just used, a status dialog follows the spinner. It shows "Pending",
        // 500.00 and the ref_id the server stored for the request.
        checkStatus(card, "4321", "01812345678");
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("Pending", ((TextView) status.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("500.00", ((TextView) status.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals(lastRequest().getString("ref_id"), ((TextView) status.findViewById(R.id.tv_tid)).getText().toString());
    }

    /** Fills the check dialog, sends it and returns the spinner once it has closed. */
    static Dialog checkStatus(Activity card, String pin, String number) throws Exception {
        // The check dialog must be the latest dialog right after this tap. After the button click,
        // the latest dialog is the progress spinner, which must be showing at once. The method
        // returns only after the spinner closes, so the caller can compare it with the latest
        // dialog to see whether another dialog followed.
        tap(card, R.id.check_epin_status);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_epin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.et_number)).setText(number);
        dialog.findViewById(R.id.btn_check_epin).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        return progress;
    }
}
