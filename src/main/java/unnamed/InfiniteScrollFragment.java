/*
 * Base class for list fragments that fetch more rows as the user nears the end of the list. A
 * subclass calls setupList with its RecyclerView and LinearLayoutManager; the scroll listener then
 * calls loadMore and onScrollDirectionChanged. Subclasses use loadingMore to keep only one load
 * running.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class InfiniteScrollFragment extends Fragment {

    private LinearLayoutManager layoutManager;
    protected boolean loadingMore = false;

    private final RecyclerView.OnScrollListener scrollListener
            = new RecyclerView.OnScrollListener() {
        private int firstVisibleItem;
        private int totalItemCount, visibleCount;
        private boolean wasScrollingDown;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // layoutManager is set only in setupList, which attaches this listener at the same
            // time.
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            totalItemCount = layoutManager.getItemCount();
            visibleCount = layoutManager.getChildCount();

            // When scrolling down, load more data if appropriate
            if (dy > 0) {
                if (loadingMore) {
                    if ((firstVisibleItem + visibleCount) >= totalItemCount) {
                        loadingMore = true;
                    }
                }

                // Load more once fewer than 4 items remain below the visible ones
                int verticalPos = visibleCount + firstVisibleItem;
                // With 30 items, the first visible at 20 and 7 on screen, 30 − 27 = 3 is under 4,
                // so loadMore runs; lists of 4 items or fewer never page.
                if (totalItemCount > 4 &&
                        (totalItemCount - verticalPos) < 4) {
                    loadMore();
                }
            }

            boolean scrollingDown = dy > 0;
            // A dy of 0 is ignored; wasScrollingDown starts false, so the first downward scroll
            // reports a change and a first upward one does not.
            if (scrollingDown != wasScrollingDown && dy != 0) {
                wasScrollingDown = scrollingDown;
                onScrollDirectionChanged(scrollingDown);
            }
        }
    };

    protected void setupList(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
    }

    protected void onScrollDirectionChanged(boolean scrollingDown) {
    }

    protected abstract void loadMore();
}
