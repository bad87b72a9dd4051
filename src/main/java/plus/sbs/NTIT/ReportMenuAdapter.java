/*
 * Builds report menu rows from ReportMenuItem values, choosing a text color, an icon and an icon
 * background of the same color by looking for a phrase in the title. The checks run in a fixed
 * order and the first match wins, so a title holding two of the phrases takes the earlier style.
 * Every branch uses the shared reports icon except the reseller report, which has its own. The
 * context must be an Activity because rows are inflated through its layout inflater.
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
 * Reassigned on every getView call to the current row's views; they keep no state between rows.
 */
public class ReportMenuAdapter extends ArrayAdapter<ReportMenuItem> {
    TextView titleView;
    ImageView iconView;
    private int layoutRes;
    private Context context;

    /**
     * The constructor replaces this initial list with the caller's list, which ArrayAdapter also
     * uses.
     */
    private ArrayList<ReportMenuItem> items = new ArrayList();

    public ReportMenuAdapter(Context context, int layoutRes, ArrayList<ReportMenuItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with attachToRoot false so the list attaches the row itself; the cast fails
            // if the context is not an Activity.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutRes, parent, false);
        }
        // A recycled row is looked up again, so this row's own views are set.
        this.titleView = (TextView) convertView.findViewById(R.id.text1);
        this.iconView = (ImageView) convertView.findViewById(R.id.image1);

        String title = this.items.get(position).getValue();

        // contains rather than equality lets a title carry extra text; "Daily Report (Today)"
        // still matches here.
        if (title.contains("Daily Report")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_daily_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_daily_color));

        } else if (title.contains("30 Days")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_30day_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_30day_color));

        } else if (title.contains("This Month")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_thisMonth_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_thisMonth_color));

        } else if (title.contains("Last Month")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_lastMonth_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_lastMonth_color));

        } else if (title.contains("3 Month")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_3Month_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_3Month_color));

        }else if (title.contains("Total Report")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_total_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_total_color));

        }else if (title.contains("Bank Report")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_bank_color));
            this.iconView.setImageResource(R.drawable.reports);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_bank_color));

        }else if (title.contains("Reseller Report")) {
            this.titleView.setText(title);

            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.report_reseller_color));
            this.iconView.setImageResource(R.drawable.report_reseller);
            this.iconView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.report_reseller_color));

        }


        // A title with none of the phrases comes back with its views left as inflated or as last
        // recycled.
        return convertView;
    }
}
