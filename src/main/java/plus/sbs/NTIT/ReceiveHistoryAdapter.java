/*
 * Turns each ReceiveHistoryItem into six labelled strings. PagedAdapter inflates
 * item_row_history_receive and writes those strings into the FIELD_IDS views by position, and it
 * also handles the progress row and load-more.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Paged list of the received-balance history, one row of labelled fields per entry.
 */
public class ReceiveHistoryAdapter extends PagedAdapter<ReceiveHistoryItem> {

    /**
     * This order must match texts(): PagedAdapter sets fields[i] from texts[i], so texts() must
     * return at least six strings or binding throws.
     */
    private static final int[] FIELD_IDS = {
            R.id.tv_bal_to_name, R.id.tv_amount, R.id.tv_actual, R.id.tv_time, R.id.tv_note,
            R.id.tv_type
    };

    public ReceiveHistoryAdapter(Context context, ArrayList<ReceiveHistoryItem> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_history_receive, FIELD_IDS);
    }

    @Override
    protected String[] texts(ReceiveHistoryItem item) {
        return new String[] {
                "Name: " + item.getBalToName(),
                "Amount: " + item.getAmount(),
                "Actual: " + item.getActual(),
                "Time: " + item.getTime(),
                "Note: " + item.getNote(),
                "Type: " + item.getType()
        };
    }
}
