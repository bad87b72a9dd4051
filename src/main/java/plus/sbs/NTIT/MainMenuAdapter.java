/*
 * Builds the rows of a menu list from MainMenuItem values, inflating the given layout and styling
 * each row by its title text. The titles "Add Reseller", "History" and "Resellers" each get their
 * own text color and icon, and the title text is set only inside those three branches.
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
 * Reassigned on every getView call to the views of the row being built; they carry nothing from
 * one row to the next.
 */
public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
    TextView titleView;
    ImageView iconView;
    private int layoutRes;
    private Context context;

    /**
     * The constructor replaces this initial list, so this adapter and ArrayAdapter work on the
     * caller's list.
     */
    private ArrayList<MainMenuItem> items = new ArrayList();

    public MainMenuAdapter(Context context, int layoutRes, ArrayList<MainMenuItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with attachToRoot false so the list adds the row itself; the cast requires
            // the context to be an Activity.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutRes, parent, false);
        }
        // A recycled row is looked up again, so this row's own views are set.
        this.titleView = (TextView) convertView.findViewById(R.id.text1);
        this.iconView = (ImageView) convertView.findViewById(R.id.image1);

        // getValue gives both the text shown and the key that selects the style.
        String title = this.items.get(position).getValue();

        if (title == "Add Reseller") {
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.add_user_color));
            this.iconView.setImageResource(R.drawable.reseller_add);
        }
        if (title == "History"){
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.history_color));
            this.iconView.setImageResource(R.drawable.history_desh);
        }
        if (title == "Resellers"){
            this.titleView.setText(title);
            this.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.resellers_color));
            this.iconView.setImageResource(R.drawable.resellers);
        }

        return convertView;
    }
}
