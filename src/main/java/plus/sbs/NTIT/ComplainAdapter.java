/*
 * Shows a paged list of complaints with a loading row and scroll-triggered paging. When the
 * RecyclerView uses a LinearLayoutManager, the constructor adds a scroll listener that calls the
 * OnLoadMoreListener, if one is set, once the last visible position comes within visibleThreshold
 * of the end. It then sets loading, so no further request fires until resetLoading is called. A
 * null entry in the list stands for the loading row: getItemViewType maps it to viewTypeProgress,
 * onCreateViewHolder inflates progress_item for it, and onBindViewHolder starts its spinner.
 * Tapping a complaint row opens ChatActivity for that complaint.
 */
package plus.sbs.NTIT;

import android.support.v7.widget.LinearLayoutManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ComplainAdapter extends RecyclerView.Adapter {
    /**
     * View type codes: 1 for a complaint row, 0 for the loading row.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    /**
     * How many rows from the end the last visible position may be before the next page is
     * requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem;
    /**
     * Set when a load is requested and cleared only by resetLoading, so scrolling asks for more at
     * most once per reset.
     */
    private boolean loading;
    private OnLoadMoreListener loadMoreListener;
    private Context context;
    private ArrayList<ComplainItem> items = new ArrayList<>();

    public ComplainAdapter(Context context, ArrayList<ComplainItem> items, RecyclerView recyclerView) {

        this.context = context;
        this.items = items;

        // With any other layout manager, no scroll listener is added and paging never triggers.
        if (recyclerView.getLayoutManager() instanceof  LinearLayoutManager) {
            final  LinearLayoutManager layoutManager = ( LinearLayoutManager) recyclerView.getLayoutManager();
            // Requests more items once the scroll position nears the threshold
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With the threshold of 5, 20 items and last = 15 gives 20 <= 20, so a load
                    // is requested.
                    if (!loading && getItemCount() <= (lastVisibleItem + visibleThreshold))
                    {
                        if (loadMoreListener != null)
                        {
                            loadMoreListener.onLoadMore();
                        }
                        // loading is set even when no listener is registered, so later scrolls
                        // request nothing until resetLoading is called.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry renders as the loading row and a non-null one as a complaint.
        return items.get(position) != null? viewTypeItem : viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        if (viewType == viewTypeItem) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_complain, parent, false);
            viewHolder =  new ComplainHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type follows getItemViewType, so non-null items reach this branch and null
        // ones reach the progress branch.
        if (holder instanceof ComplainHolder) {
            ComplainItem item = items.get(position);

            int status = item.getStatus();

            ((ComplainHolder) holder).layout.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
            ((ComplainHolder) holder).image.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
            ((ComplainHolder) holder).image.setImageResource(R.drawable.billpay);
            ((ComplainHolder) holder).subject.setText(item.getSubject());
            ((ComplainHolder) holder).sender.setText(item.getType());
            ((ComplainHolder) holder).time.setText(item.getTime());

            // Codes 1 to 5 map to Open, Answered, In Progress, On Hold and Close. Close uses text
            // size 11 and the others 10, in scaled pixels.
            if(status == 1){
                ((ComplainHolder) holder).status.setText("Open");
                ((ComplainHolder) holder).status.setTextSize(10);
                ((ComplainHolder) holder).status.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }

            if(status == 2){
                ((ComplainHolder) holder).status.setText("Answered");
                ((ComplainHolder) holder).status.setTextSize(10);
                ((ComplainHolder) holder).status.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            if(status == 3){
                ((ComplainHolder) holder).status.setText("In Progress");
                ((ComplainHolder) holder).status.setTextSize(10);
                ((ComplainHolder) holder).status.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if(status == 4){
                ((ComplainHolder) holder).status.setText("On Hold");
                ((ComplainHolder) holder).status.setTextSize(10);
                ((ComplainHolder) holder).status.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if(status == 5){
                ((ComplainHolder) holder).status.setText("Close");
                ((ComplainHolder) holder).status.setTextSize(11);
                ((ComplainHolder) holder).status.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }

            ((ComplainHolder) holder).item = item;

        }else {
            ((ProgressHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    public  class ComplainHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView subject;
        public TextView sender;
        public TextView time;
        public TextView status;
        public LinearLayout layout;
        public ComplainItem item;

        public ComplainHolder(View view) {
            super(view);

            layout = (LinearLayout) view.findViewById(R.id.image_layout);
            image = (ImageView) view.findViewById(R.id.image_complain);
            subject = (TextView) view.findViewById(R.id.tv_sub);
            sender = (TextView) view.findViewById(R.id.tv_sender);
            time = (TextView) view.findViewById(R.id.tv_complain_time);
            status = (TextView) view.findViewById(R.id.tv_complain_status);

            // The listener is set once per holder but reads item at click time, so it follows
            // rebinding. The intent carries ComplainActivity's static userKey and the complaint id
            // under "KEY_userKey" and "KEY_complainId".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("KEY_userKey", ComplainActivity.userKey);
                    intent.putExtra("KEY_complainId", ComplainHolder.this.item.getComplainId());
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Static because it uses no adapter state, unlike ComplainHolder, which needs the adapter's
     * context.
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ProgressHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Call after the requested items have been added, so the next scroll near the end can request
     * again.
     */
    public void resetLoading() {
        loading = false;
    }
}
