/*
 * Shows operator items in a RecyclerView as rows with an icon and a name. Creating a row inflates
 * a layout and caches its two views in a holder. Binding reads the item at the position and sets
 * the label text and color. It then looks in the app's external images folder for a PNG named from
 * the item name: if that file exists it becomes the icon, otherwise a round drawable of the name's
 * first letters is shown over a fallback background.
 */
package plus.sbs.NTIT;

import com.amulyakhare.textdrawable.TextDrawable;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class OperatorAdapter extends  RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> {

    private String imagesDir;
    private ArrayList<OperatorItem> items = new ArrayList<>();
    private Context context;

    public OperatorAdapter(Context context, ArrayList<OperatorItem> items){
        this.context = context;
        this.items = items;
        // Computed once per adapter: external storage root, then "/Android/data/", the package
        // name and "/images".
        imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+ context.getPackageName()+"/images";
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is bound.
        return (null != items ? items.size() : 0);
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final OperatorViewHolder holder, final int listPosition) {

        bindOperator(holder, listPosition);
    }

    /**
     * Finds the icon and label once per inflated row so that binding does not search the view tree
     * again.
     */
    public class OperatorViewHolder extends RecyclerView.ViewHolder{

        public ImageView icon;
        public TextView label;

        public OperatorViewHolder(final View view){
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.operator_image);
            this.label = (TextView) view.findViewById(R.id.operator_name);
        }
    }

    public void bindOperator(OperatorViewHolder holder, final int position){

        OperatorItem screenItem = items.get(position);


        final String id = screenItem.getId();
        final String name = screenItem.getName();

        // The item id must be a decimal integer, or parseInt throws NumberFormatException; it
        // replaces the icon view's own id.
        holder.icon.setId(Integer.parseInt(id));
        holder.label.setText(name);
        holder.label.setTextColor(ContextCompat.getColor(context, R.color.operator_default_color));

        // Lowercases the name and strips spaces, hyphens and underscores, e.g. "My Net-Co_1"
        // becomes "mynetco1", so the file looked for is imagesDir + "/mynetco1.png".
        String imagePngPath = name.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_","") ;
        imagePngPath = imagesDir + "/" + imagePngPath  + ".png";
        File imageFile = new File(imagePngPath);
        if(imageFile.exists()){
            // set background behind image
            holder.icon.setBackgroundResource(R.drawable.button_background_operator);
            holder.icon.setImageBitmap(BitmapFactory.decodeFile(imagePngPath));
            //set padding
            holder.icon.setPadding(8,8,8,8);
        }
        else {
            holder.icon.setBackgroundResource(R.drawable.button_background_operator_defult);
            //extract from name at most 3 chars
            String compactName = screenItem.getName().replaceAll(" ", "");
            // Spaces are removed but case is kept, so "A b" gives "Ab"; an empty name gives empty
            // initials, not an exception.
            String initials = compactName.substring(0, Math.min(3, compactName.length()));
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                    .bold()
                    .endConfig()
                    .buildRound(initials, Color.TRANSPARENT);
            holder.icon.setImageDrawable(drawable);
            // The padding here is larger than in the image branch, which shrinks the text drawable
            // inside its background.
            holder.icon.setPadding(20,20,20,20);
        }
    }

    public OperatorViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_operator_pack, parent, false);
        // The row is inflated with attachToRoot false because RecyclerView adds rows to itself.
        return new OperatorViewHolder(view);
    }

}
