package plus.sbs.NTIT;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Paged list of plain text rows, the pattern of ComplainAdapter: a null entry in the list is shown
 * as a progress row, and scrolling near the end asks the listener for the next page. Each row
 * layout holds one TextView per field, filled in the order of the subclass's texts.
 */
public abstract class PagedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_PROGRESS = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VISIBLE_THRESHOLD = 5;

    private final Context context;
    private final List<T> items;
    private final int rowLayout;
    private final int[] fieldIds;
    private boolean loading;
    private OnLoadMoreListener loadMoreListener;

    protected PagedAdapter(Context context, List<T> items, RecyclerView recyclerView, int rowLayout,
                           int[] fieldIds) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
        this.fieldIds = fieldIds;

        // As in ComplainAdapter, only a linear layout manager gets the load-more listener.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int total = layoutManager.getItemCount();
                    // An empty list has no page to follow yet. Once a load starts, no other is
                    // asked for until setLoaded.
                    if (!loading && total > 0
                            && total <= layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD) {
                        loading = true;
                        if (loadMoreListener != null)
                            loadMoreListener.onLoadMore();
                    }
                }
            });
        }
    }

    /** The texts of one row, in the order of the row's field ids. */
    protected abstract String[] texts(T item);

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /** Call this after a page has loaded. Until then, scrolling does not request another load. */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Takes away the progress row of a load-more that failed and lets scrolling ask again; false
     * when the list does not end with one.
     */
    public boolean dropProgressRow() {
        if (items.isEmpty() || items.get(items.size() - 1) != null)
            return false;
        items.remove(items.size() - 1);
        notifyItemRemoved(items.size());
        loading = false;
        return true;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_TYPE_ITEM)
            return new RowHolder(inflater.inflate(rowLayout, parent, false), fieldIds);
        return new ProgressHolder(inflater.inflate(R.layout.progress_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RowHolder) {
            String[] texts = texts(items.get(position));
            TextView[] fields = ((RowHolder) holder).fields;
            for (int i = 0; i < fields.length; i++)
                fields[i].setText(texts[i]);
        } else {
            ((ProgressHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final TextView[] fields;

        public RowHolder(View view, int[] fieldIds) {
            super(view);
            fields = new TextView[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++)
                fields[i] = (TextView) view.findViewById(fieldIds[i]);
        }
    }

    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        public ProgressHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
