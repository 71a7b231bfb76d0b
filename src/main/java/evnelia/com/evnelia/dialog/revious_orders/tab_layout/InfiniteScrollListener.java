/*
 * Calls onSwipeRefresh on every scroll callback. It calls onLoadMore once when a downward scroll
 * brings the last visible item within two positions of the end. The loading flag blocks further
 * onLoadMore calls until the owner calls setLoaded after the page arrives.
 */
package evnelia.com.evnelia.dialog.revious_orders.tab_layout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Asks for the next page when the list is scrolled near its end, once the previous page has been loaded
public class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 2;
    private final LinearLayoutManager layoutManager;
    private final OnLoadMoreListener listener;
    private boolean loading;

    public InfiniteScrollListener(LinearLayoutManager layoutManager, OnLoadMoreListener listener) {
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Runs on every onScrolled, in either direction and whether or not a page is loading.
        listener.onSwipeRefresh();
        // Only downward scrolls (dy > 0) can trigger a load.
        if (!loading && dy > 0
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= layoutManager.getItemCount()) {
            loading = true;
            listener.onLoadMore();
        }
    }

    public void setLoaded() {
        loading = false;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();

        void onSwipeRefresh();
    }
}
