/*
 * Lays out service buttons in a bar, one per ServiceItem, each an icon with a coloured title. bind
 * picks the look from the item's type: types 1, 2 and 4, and type 8 titled "Global" or "Package",
 * get bundled drawables and colours. Every other item looks for a PNG named after its title in the
 * app's folder on external storage; if there is none, it gets a round text badge built with
 * TextDrawable. createHolder inflates item_row_bar, and the image directory is computed once in
 * the constructor from the context's package name.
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

public class BarAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ServiceItem> items = new ArrayList<>();
    /**
     * Absolute path of the app-specific images folder under external storage; bind appends a file
     * name to it for each service without a bundled icon.
     */
    private String imageDirectory;

    public BarAdapter(Context context, ArrayList<ServiceItem> items) {
        this.context = context;
        this.items = items;
        this.imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName() + "/images";
    }

    @Override
    public int getItemCount() {
        // A null list gives zero buttons.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((BarHolder) holder, position);
    }

    public class BarHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView image;

        public BarHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }

    public void bind(BarHolder holder, int position) {
        ServiceItem item = items.get(position);

        String title = item.getTitle();
        int type = item.getType();

        // The image view's id is overwritten with the service type, so for example a prepaid
        // button's image has id 2 and the type can be read back from the view.
        holder.image.setId(type);
        holder.title.setText(title);

        // Branch order matters: a type 8 item whose title is neither "Global" nor "Package" falls
        // through to the file lookup at the end. Every branch sets the background, image, title
        // colour and padding, so a recycled row keeps nothing from its previous item.
        if (type == 1){
            holder.image.setBackgroundResource(R.drawable.button_background_sms);
            holder.image.setImageResource(R.drawable.sms);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
            // Padding is in pixels: bundled icons get 4 on each side, downloaded icons 8 and text
            // badges 20.
            holder.image.setPadding(4,4,4,4);
        }else if(type == 2){
            holder.image.setBackgroundResource(R.drawable.button_background_prepaid);
            holder.image.setImageResource(R.drawable.buycard);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            holder.image.setPadding(4,4,4,4);

        }else if(type == 4){
            holder.image.setBackgroundResource(R.drawable.button_background_billpay);
            holder.image.setImageResource(R.drawable.billpay);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.billpay_color));
            holder.image.setPadding(4,4,4,4);

        }else if((type == 8) && ("Global".equals(title))){
            holder.image.setBackgroundResource(R.drawable.button_background_flexi);
            holder.image.setImageResource(R.drawable.global);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.flexi_color));
            holder.image.setPadding(4,4,4,4);

        }else if((type == 8) && ("Package".equals(title))){
            holder.image.setBackgroundResource(R.drawable.button_background_flexi);
            holder.image.setImageResource(R.drawable.packag);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.flexi_color));
            holder.image.setPadding(4,4,4,4);

        }else {
            // Use a downloaded icon named after the service if present, else a text badge
            String imageName = title.toLowerCase().replaceAll(" ", "") + ".png";
            // For example, the title "Mobile Recharge" looks for "mobilerecharge.png". Only spaces
            // are removed, so any other characters stay in the file name.
            File file = new File(imageDirectory + "/" + imageName);

            if (file.exists()) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));
                holder.image.setBackgroundResource(R.drawable.button_background_service);
                // The bitmap is decoded from disk on every bind. BitmapFactory returns null for a
                // file it cannot decode, which leaves the image empty.
                holder.image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                holder.image.setPadding(8,8,8,8);
            }else {

                holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));
                holder.image.setBackgroundResource(R.drawable.button_background_service_defult);

                // The title keeps its original case, so "Top Up" gives "Top". A shorter title is
                // shown whole.
                String tag =  item.getTitle().replaceAll(" ", "");
                tag = tag.substring(0, Math.min(3, tag.length()));

                // The badge is round with a transparent fill, so the background resource set above
                // shows behind the white bold-italic text.
                TextDrawable textDrawable = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                        .bold()
                        .endConfig()
                        .buildRound(tag, Color.TRANSPARENT);
                holder.image.setImageDrawable(textDrawable);
                holder.image.setPadding(20,20,20,20);

            }

        }


    }

    public BarHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the row gets its layout params from the parent but is attached
        // by the RecyclerView itself.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_bar, parent, false);
        return new BarHolder(view);
    }
}
