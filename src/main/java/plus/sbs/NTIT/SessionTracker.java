/*
 * SessionActivity.setUpScreen creates this after setContentView. It fills the two grids of the
 * Reports tab, giving each a menu adapter over fixed titles and a listener that starts the screen
 * at the same index in a parallel class array. Every launch intent carries the session key as
 * KEY_userKey. The layout must contain grid_view_transaction and grid_view_report, or findViewById
 * returns null and setAdapter throws. The object keeps no state beyond the listeners it installs.
 */
package plus.sbs.NTIT;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Fills the activity's Reports tab: the transaction menu (histories) and the report menu, each
 * entry opening its screen with the session key.
 */
public class SessionTracker {

    // TransactionMenuAdapter compares titles with ==, so these literals are the ones it matches.
    private static final String[] TRANSACTIONS = {"History", "BillPay", "Receive"};
    /**
     * This array is parallel to TRANSACTIONS, so a tap on "History" at position 0 opens
     * HistoryFlexiActivity. The two arrays must keep the same length and order.
     */
    private static final Class<?>[] TRANSACTION_SCREENS = {
            HistoryFlexiActivity.class, HistoryBillActivity.class, HistoryReceiveActivity.class};
    private static final String[] REPORTS = {"Last Month", "Bank Report"};
    /**
     * The same rule holds for REPORTS: "Last Month" opens ReportLastMonthActivity and "Bank
     * Report" opens ReportBankPaymentActivity.
     */
    private static final Class<?>[] REPORT_SCREENS = {
            ReportLastMonthActivity.class, ReportBankPaymentActivity.class};

    public SessionTracker(Activity activity, String userKey) {
        ArrayList<TransactionMenuItem> transactions = new ArrayList<>();
        for (String title : TRANSACTIONS) {
            transactions.add(new TransactionMenuItem(title));
        }
        GridView transactionGrid = (GridView) activity.findViewById(R.id.grid_view_transaction);
        transactionGrid.setAdapter(new TransactionMenuAdapter(activity, R.layout.item_grid_bar, transactions));
        transactionGrid.setOnItemClickListener(opener(activity, userKey, TRANSACTION_SCREENS));

        ArrayList<ReportMenuItem> reports = new ArrayList<>();
        for (String title : REPORTS) {
            reports.add(new ReportMenuItem(title));
        }
        GridView reportGrid = (GridView) activity.findViewById(R.id.grid_view_report);
        reportGrid.setAdapter(new ReportMenuAdapter(activity, R.layout.item_grid_bar, reports));
        reportGrid.setOnItemClickListener(opener(activity, userKey, REPORT_SCREENS));
    }

    /** Opens the screen at the tapped position. */
    private static AdapterView.OnItemClickListener opener(final Activity activity, final String userKey,
                                                          final Class<?>[] screens) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as the index, so the grid's rows must stay
                // in array order.
                Intent intent = new Intent(activity, screens[position]);
                intent.putExtra("KEY_userKey", userKey);
                activity.startActivity(intent);
            }
        };
    }
}
