package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The account's logins, one row per login: time and device, in that order in each item.
 */
public class AccessLogAdapter extends PagedAdapter<String[]> {

    private static final int[] FIELD_IDS = {R.id.tv_log_time, R.id.tv_log_device};

    public AccessLogAdapter(Context context, ArrayList<String[]> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_access_log, FIELD_IDS);
    }

    @Override
    protected String[] texts(String[] item) {
        return new String[] {"Time: " + item[0], "Device: " + item[1]};
    }
}
