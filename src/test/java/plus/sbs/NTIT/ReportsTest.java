/*
 * Opens each screen from the dashboard's Reports tab and checks the transaction histories, the
 * last-month summary, the bank payment report and the menu grids. Records are put on the server
 * before login. Lists are read by binding the adapter at a position, so rows need not be on
 * screen. Paged lists show 20 rows first and load the next page on scroll.
 * nextPageAfterANetworkError checks that a page lost to a stopped server is asked for again.
 * Layout is forced through lay(), since grid cells and scrolling need measured views.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import plus.sbs.NTIT.server.StubServer;

/** The Reports tab and the history and report screens it opens. */
public class ReportsTest extends AppDriver {

    /** Lays the screen out on a 480x800 window, as a frame would. */
    private static void lay(Activity activity) {
        // Measures and lays out the whole window at exactly 480 by 800; without this the grid has
        // no child cells and scrollBy moves nothing.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Opens the Reports tab of a screen and taps the grid cell showing this title. */
    private static <T extends Activity> T openReport(Activity from, int gridId, String title, Class<T> type)
            throws Exception {
        TabHost tabs = (TabHost) from.findViewById(R.id.tabHost);
        // Tab index 1 is the Reports tab.
        tabs.setCurrentTab(1);
        // Robolectric's TabHost only records the tab; show its content as the real one does.
        from.findViewById(R.id.tab1).setVisibility(View.GONE);
        tabs.getCurrentView().setVisibility(View.VISIBLE);
        lay(from);
        // Cells are matched by their text1 title rather than by index, and only the grid's
        // laid-out children are searched.
        GridView grid = (GridView) from.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.text1)).getText().toString())) {
                // performItemClick runs the grid's item listener with the cell's view, position
                // and id, as a tap would.
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                return follow(from, type);
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** The text of one field of the list's row at this position, bound by the list's adapter. */
    private static String field(Activity activity, int listId, int position, int fieldId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each call makes a new holder and binds it at that position, so the read works whether or
        // not the row is on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(fieldId)).getText().toString();
    }

    /**
     * Waits, with the clock running, until the list holds this many rows. A short list asks for
     * the next page at once and shows a progress row until its empty reply, 2 s later.
     */
    private static void waitForRows(Activity activity, int listId, int count) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        waitFor(() -> {
            // idleFor moves the looper clock on by 100 ms each pass, so delayed work such as the
            // empty reply 2 s later gets run; a plain idle runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getItemCount() == count;
        });
    }

    /**
     * With the list at its first page, a load-more meets a stopped server; once the server is back,
     * paging goes on from the page that failed.
     */
    private void nextPageAfterANetworkError(Activity activity, int listId, int rows) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The first page holds 20 rows.
        waitForRows(activity, listId, 20);
        // Clearing toasts stops an older toast from satisfying the error check below.
        ShadowToast.reset();
        server.stop();
        lay(activity);
        // Scrolling far past the end triggers the load-more, which fails while the server is
        // stopped.
        list.scrollBy(0, 100000);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // String.valueOf turns a missing toast into "null" instead of throwing.
            return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NoConnectionError");
        });
        server.start();
        lay(activity);
        // A small scroll back fires the scroll listener again, which asks once more for the page
        // that failed.
        list.scrollBy(0, -10);
        waitForRows(activity, listId, rows);
    }

    private JSONObject ali() throws Exception {
        return server.account("ali");
    }

    @Test
    public void flexiHistoryListsTheAccountsFlexiloadsNewestFirstAndLoadsTheNextPageOnScroll() throws Exception {
        // Adds 25 requests for service 8 with amounts 10 to 250 and receivers 01710001001 to
        // 01710001025; a bill and another account's service 8 request are added too and must not
        // show.
        for (int i = 1; i <= 25; i++) {
            server.record(ali(), 8, "Flexiload", "0171000" + (1000 + i), 10 * i, 10 * i - 1);
        }
        server.record(ali(), 4, "DESCO Electricity", "123456", 500, 510);
        server.record(server.account("babu"), 8, "Flexiload", "01819999999", 50, 49);
        HistoryFlexiActivity flexi = openReport(login("ali", "ali12345"), R.id.grid_view_transaction,
                "History", HistoryFlexiActivity.class);
        final int listId = R.id.recycler_view_flexi_history;
        waitForRows(flexi, listId, 20);
        // Newest first: row 0 is i = 25, with receiver 01710001025 and amount 250.00, and row 19
        // is i = 6, the last row of the first page.
        assertEquals("Receiver: 01710001025", field(flexi, listId, 0, R.id.tv_receiver));
        assertEquals("Amount: 250.00", field(flexi, listId, 0, R.id.tv_amount));
        assertEquals("Receiver: 01710001006", field(flexi, listId, 19, R.id.tv_receiver));

        // The second page brings the list to 25 rows; row 24 is the oldest, i = 1.
        nextPageAfterANetworkError(flexi, listId, 25);
        assertEquals("Receiver: 01710001001", field(flexi, listId, 24, R.id.tv_receiver));
        assertEquals("Bill: Flexiload", field(flexi, listId, 24, R.id.tv_title));
    }

    @Test
    public void billPayHistoryListsTheAccountsBills() throws Exception {
        server.record(ali(), 4, "DESCO Electricity", "123456", 500, 510);
        server.record(ali(), 4, "Titas Gas", "778899", 300, 310);
        server.record(ali(), 8, "Flexiload", "01710001001", 50, 49);
        HistoryBillActivity bills = openReport(login("ali", "ali12345"), R.id.grid_view_transaction,
                "BillPay", HistoryBillActivity.class);
        final int listId = R.id.recycler_view_bill_history;
        // Only the two bills show; the service 8 request is left out.
        waitForRows(bills, listId, 2);
        assertEquals("Bill: Titas Gas", field(bills, listId, 0, R.id.tv_title));
        assertEquals("Cost: 310.00", field(bills, listId, 0, R.id.tv_cost));
        // 4180.00 equals 5000 less the two bill costs, 510 and 310.
        assertEquals("Balance: 4180.00", field(bills, listId, 0, R.id.tv_balance));
        assertEquals("Bill: DESCO Electricity", field(bills, listId, 1, R.id.tv_title));
    }

    @Test
    public void billAndReceivedHistoriesGetAPageThatFailedOnTheNetworkAtTheNextScroll() throws Exception {
        for (int i = 1; i <= 25; i++) {
            server.record(ali(), 4, "DESCO Electricity", "10" + i, 10, 11);
        }
        // The 22 transfers join the three a fresh server already holds, making 25 received rows.
        for (int i = 1; i <= 22; i++) {
            server.list("transfers").put(transfer("ali", 1, i, StubServer.now()));
        }
        SecondActivity second = login("ali", "ali12345");
        // Both lists hold 25 rows, so each needs a second page and goes through the network
        // failure.
        nextPageAfterANetworkError(openReport(second, R.id.grid_view_transaction, "BillPay",
                HistoryBillActivity.class), R.id.recycler_view_bill_history, 25);
        nextPageAfterANetworkError(openReport(second, R.id.grid_view_transaction, "Receive",
                HistoryReceiveActivity.class), R.id.recycler_view_receive_history, 25);
    }

    @Test
    public void receivedHistoryListsTransfersToTheAccountAndTheReturnedFilterShowsOnlyReturns() throws Exception {
        HistoryReceiveActivity all = openReport(login("ali", "ali12345"), R.id.grid_view_transaction,
                "Receive", HistoryReceiveActivity.class);
        final int listId = R.id.recycler_view_receive_history;
        // A fresh server holds three transfers to the account: row 0 is the type 3 refund and row
        // 2 the 5000.00 one.
        waitForRows(all, listId, 3);
        assertEquals("Note: Failed request refund", field(all, listId, 0, R.id.tv_note));
        assertEquals("Type: 3", field(all, listId, 0, R.id.tv_type));
        assertEquals("Amount: 5000.00", field(all, listId, 2, R.id.tv_amount));

        // The returned filter starts the same screen class again, so it is followed.
        tap(all, R.id.fab_returned);
        HistoryReceiveActivity returned = follow(all, HistoryReceiveActivity.class);
        waitForRows(returned, listId, 1);
        // Only the type 2 transfer of 300.00 is left.
        assertEquals("Type: 2", field(returned, listId, 0, R.id.tv_type));
        assertEquals("Amount: 300.00", field(returned, listId, 0, R.id.tv_amount));
    }

    @Test
    public void lastMonthReportSumsLastMonthsRequestsPerServiceAndTheBalanceReceived() throws Exception {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // The 15th of last month at 10:00, written into the records that must fall in last month.
        String lastMonth = new SimpleDateFormat("yyyy-MM-15 10:00:00").format(month.getTime());
        server.record(ali(), 8, "Flexiload", "01710001001", 100, 98).put("time", lastMonth);
        server.record(ali(), 8, "Flexiload", "01710001002", 200, 196).put("time", lastMonth);
        server.record(ali(), 4, "DESCO Electricity", "123456", 500, 510).put("time", lastMonth);
        // Service 99 has no title in the local store.
        server.record(ali(), 99, "Lottery", "123", 20, 20).put("time", lastMonth);
        // This request stays in the current month and is left out of the sums.
        server.record(ali(), 8, "Flexiload", "01710001003", 400, 392);
        JSONArray transfers = new JSONArray()
                .put(transfer("ali", 1, 1000, lastMonth)).put(transfer("ali", 2, 150, lastMonth))
                .put(transfer("ali", 1, 999, StubServer.now())).put(transfer("babu", 1, 700, lastMonth));
        // Replaces the transfers: only this account's type 1 and type 2 transfers from last month
        // count, and the current one and the other account's are left out.
        server.state.put("transfers", transfers);

        SecondActivity second = login("ali", "ali12345");
        ReportLastMonthActivity report = openReport(second, R.id.grid_view_report, "Last Month",
                ReportLastMonthActivity.class);
        final TableLayout table = (TableLayout) report.findViewById(R.id.table_total_report);
        // A header plus one row per service: Bill Pay, service 8 and 99.
        waitFor(() -> table.getChildCount() == 4);
        assertEquals("Bill Pay 500 510", row(table, 1));
        // Service 8 sums 100 + 200 = 300 requested and 98 + 196 = 294 cost.
        assertEquals("Flexiload 300 294", row(table, 2));
        // A service with no title in the local store shows its id, not the row above's name.
        assertEquals("99 20 20", row(table, 3));
        // Total cost is 510 + 294 + 20 = 824.
        assertEquals("824", text(report, R.id.tv_totalCost));
        // Current balance is 5000 less last month's 824 and this month's 392, which is 3784.
        assertEquals(String.valueOf(5000 - 824 - 392), text(report, R.id.tv_cBalance));
        assertEquals("1000", text(report, R.id.tv_totalReceive));
        assertEquals("150", text(report, R.id.tv_totalReturn));
        // Balance received is 1000 received less 150 returned, which is 850.
        assertEquals("850", text(report, R.id.tv_balance));
    }

    @Test
    public void bankReportListsTheAccountsPaymentsAndARowOpensItsDetails() throws Exception {
        // Two of the three payments belong to the account; the other account's payment must not
        // show.
        server.list("payments").put(payment("ali", "2000", "DBBL", "Deposit at Motijheel", 4))
                .put(payment("babu", "700", "IBBL", "Cash deposit", 0))
                .put(payment("ali", "1500", "IBBL", "Online transfer", 0));
        ReportBankPaymentActivity report = openReport(login("ali", "ali12345"), R.id.grid_view_report,
                "Bank Report", ReportBankPaymentActivity.class);
        final int listId = R.id.recycler_view_bank_pay;
        waitForRows(report, listId, 2);
        // Newest first: row 0 is the last one put, whose status 0 shows as Pending.
        assertEquals("IBBL", field(report, listId, 0, R.id.tv_short_name));
        assertEquals("Pending", field(report, listId, 0, R.id.tv_status));
        assertEquals("2000", field(report, listId, 1, R.id.tv_amount));

        lay(report);
        RecyclerView recycler = (RecyclerView) report.findViewById(listId);
        // Row 1 is the 2000 payment with status 4; touching it opens its details dialog.
        touch(recycler, recycler.getChildAt(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("DBBL", ((TextView) dialog.findViewById(R.id.tv_acc_number)).getText().toString());
        // The bank's short name must sit in the row labelled Bank, which is checked through the
        // cell before it.
        TableRow bankRow = (TableRow) dialog.findViewById(R.id.tv_acc_number).getParent();
        assertEquals("Bank", ((TextView) bankRow.getChildAt(0)).getText().toString());
        assertEquals("Complete", ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("Deposit at Motijheel", ((TextView) dialog.findViewById(R.id.tv_details)).getText().toString());
        assertEquals("20", ((TextView) dialog.findViewById(R.id.tv_charge)).getText().toString());
    }

    /** Each menu grid's cell shows its own title when the grid hands back another cell's view. */
    @Test
    public void menuGridsBindARecycledCellToItsOwnTitle() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        for (int id : new int[] {R.id.gridView1, R.id.grid_view_transaction, R.id.grid_view_report}) {
            GridView grid = (GridView) second.findViewById(id);
            ListAdapter menu = grid.getAdapter();
            // Cell 0's view is handed back for the last position; the title must equal the one on
            // a freshly built last cell.
            int last = menu.getCount() - 1;
            View recycled = menu.getView(0, null, grid);
            String expected = title(menu.getView(last, null, grid));
            assertEquals(expected, title(menu.getView(last, recycled, grid)));
        }
    }

    private static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.text1)).getText().toString();
    }

    private static JSONObject transfer(String to, int type, double amount, String time) throws Exception {
        // The amount is used for both amount and actual, and the sender is always admin.
        return new JSONObject().put("to", to).put("from", "admin").put("amount", amount)
                .put("actual", amount).put("note", "test").put("type", type).put("time", time);
    }

    private static JSONObject payment(String user, String amount, String bank, String details, int status)
            throws Exception {
        // Each payment's charge is 20 and its note is empty.
        return new JSONObject().put("username", user).put("amount", amount).put("charge", "20")
                .put("details", details).put("note", "").put("updated", "2026-12-01 10:00:00")
                .put("created", "2026-12-01 09:00:00").put("short_name", bank).put("status", status);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(TableLayout table, int index) {
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Joins the row's cells with single spaces, giving for example "Bill Pay 500 510".
            text.append(i > 0 ? " " : "").append(((TextView) row.getChildAt(i)).getText());
        }
        return text.toString();
    }
}
