/*
 * Walks from the dashboard's tiles into the international and package request flows, picking rows
 * in each list as a finger would. It then sends a number and PIN and checks the toast, the balance
 * on the returned dashboard and the last request stored on the server. The Global tile sits at the
 * position equal to the services count and the Package tile one past it. A refused PIN keeps the
 * form open, with no request stored and no charge.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** International and package requests: Global tile, a country's tile, Package tile. */
public class InternationalTest extends AppDriver {

    /** Waits for the list's rows, then taps the row at position as a finger does. */
    private static void tapRow(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Lists fill from server replies, so this waits until an adapter exists and holds more
        // than position items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Scrolls to the row and idles so it is laid out, since findViewByPosition returns null
        // for rows that are not on screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        touch(list, row);
    }

    /** Picks the row, gives number and PIN and sends. */
    private static void send(Activity form, int listId, int row, String number, String pin) throws Exception {
        tapRow(form, listId, row);
        type(form, R.id.input_number, number);
        type(form, R.id.input_pin, pin);
        tap(form, R.id.btn_submit);
    }

    private JSONObject lastRequest() throws Exception {
        // The newest request is the last element of the server's requests array.
        return server.list("requests").getJSONObject(server.list("requests").length() - 1);
    }

    private String balanceOf(Activity dashboard) {
        return ((TextView) dashboard.findViewById(R.id.user_balance)).getText().toString();
    }

    @Test
    public void globalTileChoosesCountryOperatorAndAmountThenCharges() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        // The position equal to the services count is the first tile after the service tiles.
        tapRow(second, R.id.recycler_view_dash, server.list("services").length());
        NewRequestInterFlActivity1 countries = follow(second, NewRequestInterFlActivity1.class);
        tapRow(countries, R.id.recycler_view_country, 0);
        NewRequestInterFlActivity2 operators = follow(countries, NewRequestInterFlActivity2.class);
        tapRow(operators, R.id.recycler_view_operator, 1);
        NewRequestInterFlActivity3 form = follow(operators, NewRequestInterFlActivity3.class);
        assertEquals("India > Jio > Choose Amount:", ((TextView) form.findViewById(R.id.tv_operator)).getText().toString());

        // Amount row 1 is priced 299.00, so the balance drops from 5000 to 4701.
        send(form, R.id.recycler_view_amount, 1, "919812345678", "1234");
        SecondActivity back = follow(form, SecondActivity.class);
        // showedToast looks through every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("Request accepted: Jio, 299.00 to 919812345678."));
        waitFor(() -> balanceOf(back).equals("Tk. 4701.00"));
        JSONObject request = lastRequest();
        assertEquals(8, request.getInt("service"));
        assertEquals("919812345678", request.getString("receiver"));
    }

    @Test
    public void countryTileOpensItsOperatorsAndWrongPinIsRefused() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        // The tile at position 6 opens an operator list directly, with no country step.
        tapRow(second, R.id.recycler_view_dash, 6);
        NewRequestInterFlActivity2 operators = follow(second, NewRequestInterFlActivity2.class);
        tapRow(operators, R.id.recycler_view_operator, 0);
        // Tapping the operator leaves the list at its single item.
        assertEquals(1, ((RecyclerView) operators.findViewById(R.id.recycler_view_operator)).getAdapter().getItemCount());
        NewRequestInterFlActivity3 form = follow(operators, NewRequestInterFlActivity3.class);
        assertEquals("Nepal > Ncell > Choose Amount:", ((TextView) form.findViewById(R.id.tv_operator)).getText().toString());

        send(form, R.id.recycler_view_amount, 2, "9779812345678", "9999");
        waitForToast("Wrong PIN.");
        assertEquals(0, server.list("requests").length());
        // The refused send leaves the balance at 5000.
        assertEquals(5000.0, server.account("ali").getDouble("balance"), 0.001);

        // Number and chosen amount stay in the form, so only the PIN is retyped.
        type(form, R.id.input_pin, "1234");
        tap(form, R.id.btn_submit);
        follow(form, SecondActivity.class);
        assertEquals(64, lastRequest().getInt("service"));
        assertEquals("300.00", lastRequest().getString("amount"));
        // 300.00 is charged, so 5000 becomes 4700.
        assertEquals(4700.0, server.account("ali").getDouble("balance"), 0.001);
    }

    @Test
    public void packageTileChoosesOperatorAndPackageThenCharges() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        // One past the services count is the Package tile.
        tapRow(second, R.id.recycler_view_dash, server.list("services").length() + 1);
        NewRequestForPackActivity1 operators = follow(second, NewRequestForPackActivity1.class);
        tapRow(operators, R.id.recycler_view_operator_pack, 0);
        NewRequestForPackActivity2 form = follow(operators, NewRequestForPackActivity2.class);

        send(form, R.id.recycler_view_pack, 1, "01712345678", "1234");
        // The summary line is read after sending; it shows the picked package's price and
        // description.
        assertEquals("Amount: 199, 8 GB, 30 days", ((TextView) form.findViewById(R.id.tv_selected_amount)).getText().toString());
        SecondActivity back = follow(form, SecondActivity.class);
        // The package costs 199, so 5000 becomes 4801.
        waitFor(() -> balanceOf(back).equals("Tk. 4801.00"));
        JSONObject request = lastRequest();
        assertEquals("Grameenphone 8 GB, 30 days", request.getString("title"));
        assertEquals("01712345678", request.getString("receiver"));
    }
}
