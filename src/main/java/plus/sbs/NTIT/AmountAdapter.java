/*
 * Binds AmountItem values into rows inflated from item_row_amount. onCreateViewHolder goes through
 * createHolder, which builds an AmountHolder that looks up its single TextView once.
 * onBindViewHolder casts that holder and calls bind, which writes the value of the item at the
 * given position.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists one value string per row, taken from the AmountItem items. The list is kept by reference.
 */
public class AmountAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<AmountItem> items = new ArrayList<>();

    public AmountAdapter(Context context, ArrayList<AmountItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so an adapter built without data shows nothing.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override

    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // The cast matches because createHolder only builds AmountHolder instances.
        bind((AmountHolder) holder, position);
    }

    public class AmountHolder extends RecyclerView.ViewHolder {

        public TextView amount;

        public AmountHolder( View view) {

            super(view);
            amount = (TextView) view.findViewById(R.id.amount);

        }
    }

    public void bind(AmountHolder holder,int position) {
        AmountItem item = items.get(position);

        holder.amount.setText(item.getValue());
    }

    public AmountHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving attachment to the RecyclerView.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount, parent, false);
        return new AmountHolder(view);
    }
}
