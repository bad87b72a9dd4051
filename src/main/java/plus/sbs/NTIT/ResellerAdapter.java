package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The user's resellers, one row per reseller: full name, user name, mobile and balance, in that
 * order in each item.
 */
public class ResellerAdapter extends PagedAdapter<String[]> {

    private static final int[] FIELD_IDS = {
            R.id.tv_rs_fullname, R.id.tv_rs_username, R.id.tv_rs_mobile, R.id.tv_rs_balance
    };

    public ResellerAdapter(Context context, ArrayList<String[]> items, RecyclerView recyclerView) {
        super(context, items, recyclerView, R.layout.item_row_reseller, FIELD_IDS);
    }

    @Override
    protected String[] texts(String[] item) {
        return new String[] {
                "Name: " + item[0],
                "User name: " + item[1],
                "Mobile: " + item[2],
                "Balance: " + item[3]
        };
    }
}
