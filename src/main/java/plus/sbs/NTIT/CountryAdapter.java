/*
 * Shows countries, one per CountryItem, as an image and a name. bind sets the name and its colour,
 * then looks for a PNG named after the lowercase, space-free country name in the app's folder on
 * external storage. If the file exists, it decodes the file into the image; otherwise it draws a
 * round TextDrawable badge from the first three non-space characters of the name. Holders come
 * from createHolder, which inflates item_row_country and caches the two views.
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

public class CountryAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<CountryItem> items = new ArrayList<>();
    /**
     * Absolute path of the app-specific images folder on external storage, built once from the
     * package name; bind appends a file name to it.
     */
    private String imageDirectory;

    public CountryAdapter(Context context, ArrayList<CountryItem> items) {
        this.context = context;
        this.items = items;
        this.imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName() + "/images";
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((CountryHolder) holder, position);
    }

    public class CountryHolder extends RecyclerView.ViewHolder {

        public TextView countryName;
        public ImageView countryImage;

        public CountryHolder(View view) {
            super(view);
            countryName = (TextView) view.findViewById(R.id.country_name);
            countryImage = (ImageView) view.findViewById(R.id.country_image);
        }
    }

    public void bind(CountryHolder holder, int position) {
        CountryItem item = items.get(position);

        String id = item.getId();
        String name = item.getName();

        // The country id string is parsed into the image view's id, so id "880" gives view id 880.
        // The id must be a decimal integer string, or parseInt throws NumberFormatException.
        holder.countryImage.setId(Integer.parseInt(id));
        holder.countryName.setText(name);
        // The name colour is set on every bind, so both image branches below share it.
        holder.countryName.setTextColor(ContextCompat.getColor(context, R.color.country_default_color));

        // Use a downloaded flag named after the country if present, else a text badge
        String imageName = name.toLowerCase().replaceAll(" ", "") + ".png";
        // For example, "Saudi Arabia" looks for "saudiarabia.png".
        File file = new File(imageDirectory + "/" + imageName);

        if (file.exists()) {
            holder.countryImage.setBackgroundResource(R.drawable.button_background_country);
            holder.countryImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            holder.countryImage.setPadding(8, 8, 8, 8);
        } else {
            holder.countryImage.setBackgroundResource(R.drawable.button_background_country_defult);

            // The name keeps its original case, so "United States" becomes "UnitedStates" and then
            // the badge text "Uni".
            String tag = item.getName().replaceAll(" ", "").substring(0, 3);

            // Round badge with a transparent fill, so the default background shows behind the
            // white bold-italic letters.
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                    .bold()
                    .endConfig()
                    .buildRound(tag, Color.TRANSPARENT);
            holder.countryImage.setImageDrawable(textDrawable);
            holder.countryImage.setPadding(20, 20, 20, 20);

        }

    }

    public CountryHolder createHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_country, parent, false);
        return new CountryHolder(view);
    }
}
