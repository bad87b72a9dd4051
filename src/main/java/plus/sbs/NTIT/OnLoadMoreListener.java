package plus.sbs.NTIT;

/**
 * Called by a paged adapter when the list is scrolled near its end and the next page is wanted.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
