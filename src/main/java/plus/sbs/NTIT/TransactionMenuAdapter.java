/*
 * Builds transaction menu rows from TransactionMenuItem values, giving each known title its own
 * text color, an icon and an icon background in that same color. Six titles are styled: History,
 * SMS, Prepaid, BillPay, Payment and Receive. Payment and Receive share the payreceive icon and
 * differ only by color. Rows are inflated from the given layout through the context, which must be
 * an Activity.
 */
package plus.sbs.NTIT;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Reassigned on every getView call to the current row's views; nothing carries over between rows.
 */
public class TransactionMenuAdapter extends ArrayAdapter<TransactionMenuItem> {
    TextView titleView;
    ImageView iconView;
    private int layoutRes;
    private Context context;

    /**
     * The constructor replaces this initial list with the caller's list, which ArrayAdapter also
     * holds.
     */
    private ArrayList<TransactionMenuItem> items = new ArrayList();

    public TransactionMenuAdapter(Context context, int layoutRes, ArrayList<TransactionMenuItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // attachToRoot is false so the list attaches the row; the cast requires the context to
            // be an Activity.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutRes, parent, false);
        }
        // A recycled row is looked up again, so this row's own views are set.
        this.titleView = (TextView) convertView.findViewById(R.id.text1);
        this.iconView = (ImageView) convertView.findViewById(R.id.image1);

        // The else-if chain stops at the first title that matches; a title outside the six leaves
        // the row's views as they came.
        String title = this.items.get(position).getValue();

        if (title == "History") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.history_color));
            this.iconView.setImageResource(R.drawable.history_report);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.history_color));
        } else if (title == "SMS") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
            this.iconView.setImageResource(R.drawable.sms);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
        } else if (title == "Prepaid") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            this.iconView.setImageResource(R.drawable.buycard);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
        } else if (title == "BillPay") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.billpay_color));
            this.iconView.setImageResource(R.drawable.billpay);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
        } else if (title == "Payment") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.payment_color));
            this.iconView.setImageResource(R.drawable.payreceive);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_color));
        } else if (title == "Receive") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.received_color));
            this.iconView.setImageResource(R.drawable.payreceive);
            this.iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.received_color));
        }


        // The same view comes back whether it was newly inflated or recycled.
        return convertView;
    }
}
