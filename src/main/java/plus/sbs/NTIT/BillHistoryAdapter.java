/*
 * Binds each BillRecord into item_row_history_bill through PagedAdapter, giving it the view ids
 * and, per record, the labelled texts to put in them.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Paged list of the bill-pay history, one row of labelled fields per bill.
 */
public class BillHistoryAdapter extends PagedAdapter<BillRecord> {

    /**
     * Fourteen ids whose order must match the fourteen texts built below, index for index; adding
     * a field means adding it to both.
     */
    private static final int[] FIELD_IDS = {
            R.id.tv_title, R.id.tv_sender, R.id.tv_receiver, R.id.tv_ac_title, R.id.tv_ac_area,
            R.id.tv_amount, R.id.tv_cost, R.id.tv_balance, R.id.tv_ref_id, R.id.tv_ref_number,
            R.id.tv_status, R.id.tv_time, R.id.tv_last_update, R.id.tv_ip
    };

    public BillHistoryAdapter(Context context, ArrayList<BillRecord> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_history_bill, FIELD_IDS);
    }

    @Override
    protected String[] texts(BillRecord item) {
        // Each value gets its label prefixed; status shows as its raw number, with no mapping to a
        // word.
        return new String[] {
                "Bill: " + item.getTitle(),
                "Sender: " + item.getSender(),
                "Receiver: " + item.getReceiver(),
                "Account title: " + item.getAcTitle(),
                "Area: " + item.getAcArea(),
                "Amount: " + item.getAmount(),
                "Cost: " + item.getCost(),
                "Balance: " + item.getBalance(),
                "Ref ID: " + item.getRefId(),
                "Ref number: " + item.getRefNumber(),
                "Status: " + item.getStatus(),
                "Time: " + item.getTime(),
                "Last update: " + item.getLastUpdate(),
                "IP: " + item.getIp()
        };
    }
}
