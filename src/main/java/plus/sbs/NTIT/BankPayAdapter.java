/*
 * Lists bank payment records, one row per BankPayItem, with short name, amount, submit date and a
 * coloured status label. createHolder inflates item_row_bank_pay into a BankPayHolder that caches
 * four TextViews. onBindViewHolder casts the holder and calls bind, which fills the text fields
 * and maps the item's integer status code to a word and a colour. The context kept from the
 * constructor is what bind uses for the ContextCompat colour lookups.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BankPayAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<BankPayItem> items = new ArrayList<>();

    public BankPayAdapter(Context context, ArrayList<BankPayItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override

    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        bind((BankPayHolder) holder, position);
    }

    public class BankPayHolder extends RecyclerView.ViewHolder {

        public TextView shortName;
        public TextView amount;
        public TextView submitDate;
        public TextView status;

        public BankPayHolder( View view) {

            super(view);
            shortName = (TextView) view.findViewById(R.id.tv_short_name);
            amount = (TextView) view.findViewById(R.id.tv_amount);
            submitDate = (TextView) view.findViewById(R.id.tv_submit_date);
            status = (TextView) view.findViewById(R.id.tv_status);
        }
    }

    public void bind(BankPayHolder holder,int position) {
        BankPayItem item = items.get(position);

        // The status code is read once and checked by the three tests below.
        int status = item.getStatus();

        holder.shortName.setText(item.getShortName());
        holder.amount.setText(item.getAmount());
        holder.submitDate.setText(item.getSubmitDate());


        // Only codes 0 (Pending), 4 (Complete) and 5 (Cancel) are mapped. Any other code leaves the
        // label empty, not as the recycled view last showed it.
        holder.status.setText("");
        // These are separate ifs rather than else-if, but the codes are distinct, so at most one
        // matches. For example, status 4 sets "Complete" in completed_color.
        if(status == 0){
            holder.status.setText("Pending");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
        }

        if(status == 4){
            holder.status.setText("Complete");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
        }

        if(status == 5){
            holder.status.setText("Cancel");
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
        }
    }

    public BankPayHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_bank_pay, parent, false);
        return new BankPayHolder(view);
    }
}
