/*
 * Feeds a RecyclerView with one row per AccountItem, showing its account number, account name and
 * bank name. The framework calls onCreateViewHolder, which delegates to createHolder to inflate
 * item_row_acc_info and wrap it in an AccountInfoHolder that caches the three TextViews.
 * onBindViewHolder then casts the holder and hands it to bind, which copies the item at that
 * position into the cached views. The list given to the constructor is kept by reference, not
 * copied.
 */
package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountInfoAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<AccountItem> items = new ArrayList<>();

    public AccountInfoAdapter(Context context, ArrayList<AccountItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows and never calls bind.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override

    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // The cast matches because onCreateViewHolder only ever returns holders built by
        // createHolder, and there is a single view type.
        bind((AccountInfoHolder) holder, position);
    }

    public class AccountInfoHolder extends RecyclerView.ViewHolder {

        public TextView accountNumber;
        public TextView accountName;
        public TextView bankName;

        public AccountInfoHolder( View view) {

            super(view);
            // The views are looked up once per holder, so rebinding a recycled row only has to set
            // text.
            accountNumber = (TextView) view.findViewById(R.id.tv_acc_number);
            accountName = (TextView) view.findViewById(R.id.tv_acc_name);
            bankName = (TextView) view.findViewById(R.id.tv_bank_name);
        }
    }

    public void bind(AccountInfoHolder holder, int position) {
        // The RecyclerView only passes positions below getItemCount, so the index is in range for
        // the list as last reported.
        AccountItem item = items.get(position);

        holder.accountNumber.setText(item.getAccountNumber());
        holder.accountName.setText(item.getAccountName());
        holder.bankName.setText(item.getBankName());

    }

    public AccountInfoHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_acc_info, parent, false);
        return new AccountInfoHolder(view);
    }
}
