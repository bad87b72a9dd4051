/*
 * Shows amount packs, one row per AmountPackItem, each with a prefixed amount line and an offer
 * text. Holders come from createHolder, which inflates item_row_amount_pack and caches the amount
 * and offer TextViews. onBindViewHolder casts each holder and passes it to bind with its position,
 * and bind reads the item from the list kept by reference.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AmountPackAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<AmountPackItem> items = new ArrayList<>();

    public AmountPackAdapter(Context context, ArrayList<AmountPackItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override

    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        bind((AmountPackHolder) holder, position);
    }

    public class AmountPackHolder extends RecyclerView.ViewHolder {

        public TextView amountText;
        public TextView offerText;

        public AmountPackHolder( View view) {

            super(view);
            amountText = (TextView) view.findViewById(R.id.tv_amount);
            offerText = (TextView) view.findViewById(R.id.tv_offer);

        }
    }

    public void bind(AmountPackHolder holder, int position) {
        AmountPackItem item = items.get(position);

        // The label is built by string concatenation, so an amount of 50 shows as "Amount: 50".
        holder.amountText.setText("Amount: " + item.getAmount());
        // The offer is capped at three lines with an ellipsis at the end, so a long offer does not
        // grow the row. These settings are applied on every bind, so each recycled row gets the
        // same limits.
        holder.offerText.setEllipsize(TextUtils.TruncateAt.END);
        holder.offerText.setMaxLines(3);
        holder.offerText.setText(item.getOffer());

    }

    public AmountPackHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount_pack, parent, false);
        return new AmountPackHolder(view);
    }
}
