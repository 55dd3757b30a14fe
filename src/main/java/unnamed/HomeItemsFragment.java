/*
 * Shows the home feed as a three-column grid with full-width promotion rows, fed from two local
 * loaders: loader 0 reads promotions and loader 1 reads list results for the current list key.
 * loadFeed starts a HomeItemsTask whose query becomes that key, and the task's ApiTaskCallback
 * replies clear the loadingMore flag and the updating state that loadFeed set. Paging from
 * InfiniteScrollFragment resumes from the adapter's scroll id, while first loads and refreshes
 * resume from the scroll id saved earlier on the same day.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branobex.yop.util.CARecyclerView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeItemsFragment extends BaseItemFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, ApiTaskCallback {

    /**
     * Value of the key column that loader 1 filters on; it is null until the first loadFeed, and
     * changing it restarts loader 1.
     */
    private String listKey;
    private PromotionsAdapter itemsAdapter;
    private CARecyclerView recyclerView;
    /**
     * The HomeFragment holding this page; it moves the sell button. Null while detached or when
     * the page lives elsewhere.
     */
    private HomeFragment sellButtonListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Any other parent, or none, leaves this null, so the sell button call in
        // setUserVisibleHint is skipped.
        sellButtonListener = parent instanceof HomeFragment ? (HomeFragment) parent : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sellButtonListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemsAdapter = new PromotionsAdapter(getActivity(), this,
                false, true, ((BaseActivity) getActivity()).getAppDependencies());
        // loadingMore is shared with InfiniteScrollFragment's scroll listener; it must start
        // false, or the loadFeed call in onCreateView would start nothing.
        loadingMore = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the list fragment view
        View view = inflater.inflate(R.layout.fragment_home_items, container, false);

        // Get the refresh view
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        recyclerView = (CARecyclerView) view.findViewById(R.id.gridview_items);
        recyclerView.setRefreshLayout(refreshLayout, this);

        // Starts a load on each view creation with no scroll id, so a saved same-day position may
        // be used; recyclerView is assigned just above because loadFeed marks it as updating.
        loadFeed(null, false);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int columns;
                // View types 0 and 3 span all three columns as full-width rows; every other type
                // fills one cell, so three such items share a row.
                switch (itemsAdapter.getItemViewType(position)) {
                    case 0:
                    case 3:
                        columns = 3;
                        break;
                    default:
                        columns = 1;
                        break;
                }
                return columns;
            }
        });

        recyclerView.setAdapter(itemsAdapter);
        recyclerView.setHasFixedSize(true);

        setupList(recyclerView, layoutManager);

        AppUtils.styleRefreshLayout(getResources(), refreshLayout, true);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Analytics.trackScreen(this, "Browse0");
            // setUserVisibleHint can be called before onCreate has built the adapter, hence the
            // null checks.
            if (itemsAdapter != null) {
                itemsAdapter.startAutoScroll();
            }
        } else if (itemsAdapter != null) {
            itemsAdapter.stopAutoScroll();
        }
        // The nearby page can change the button through setEmptyVisible, so this page passes false
        // each time it becomes visible.
        if (isVisibleToUser && sellButtonListener != null) {
            sellButtonListener.updateSellButton(false);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void setListKey(String listKey) {
        // An equal key does nothing, so a repeated query keeps the current loader results instead
        // of reloading them.
        if (this.listKey == null || !this.listKey.equals(listKey)) {
            this.listKey = listKey;
            getLoaderManager().restartLoader(1, null, this);
            // This reset happens before loadFeed sets loadingMore to true; in the other order, a
            // new key would clear the flag of the load just started.
            loadingMore = false;
        }
    }

    /**** BEGIN Data refresh handling ****/

    @Override
    protected void loadMore() {
        // A load already running makes this a no-op, and loadFeed checks the flag again; only the
        // adapter's scroll id is sent.
        if (!loadingMore) {
            loadFeed(itemsAdapter.getScrollId(), false);
        }
    }

    @Override
    public void onRefresh() {
        Map<String, Object> vals = new HashMap<>(2);
        vals.put("Screen", "Browse");
        vals.put("Pull2Refresh", 1);
        Analytics.logEventWithProperties(getActivity(), "App", "Refresh", vals);

        // Passes null so that a refresh on the same day resumes from the saved scroll id with
        // fresh set; otherwise it loads from the start.
        loadFeed(null, true);
    }

    /**** END Data refresh handling ****/


    /**** BEGIN Loader handling for home feed and list data ****/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Create loaders for local data
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload when returning to the screen
        getLoaderManager().restartLoader(0, null, this);
        // Both loaders rerun their queries on every resume, including the first one right after
        // initLoader.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        if (id == 0) {
            // Home screen promotions, filtered by registration state
            boolean registeredUser = AppPreferences
                    .hasRegistrationId(getContext());
            // The registration state picks the filter. Registered users get from_screen = 'HOME'
            // AND promotions._id!= 2147483647, so rows with that id are dropped from the home
            // rows. Unregistered users get from_screen = 'HOME' OR promotions._id= 2147483647, so
            // rows with that id are added to them. Results come back in
            // promotion_auxiliary.col_order order.
            String query = "from_screen = 'HOME'"
                    + (registeredUser ? " AND " :  " OR ")
                    + "promotions" + "." + "_id" + (registeredUser ? "!= " : "= ")
                    + Integer.MAX_VALUE;
            loader = new CursorLoader(getActivity(), DataContract.Promotions.contentUri,
                    PromotionsAdapter.PROMOTION_COLUMNS, query, null,
                    "promotion_auxiliary.col_order ASC"
            );
        } else if (id == 1) {
            // Feed items for the current list key
            loader = new CursorLoader(getActivity(), DataContract.ListResult.contentUri,
                    ItemListAdapter.ITEM_PROJECTION, "key = '" + listKey + "'", null,
                    "list_results._id ASC"
            );
        } else {
            loader = null;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == 0) {
            // For unregistered users, a null cursor or one with exactly one row shows no promotions.
            if (AppPreferences.hasRegistrationId(getContext()) ||
                    (cursor != null && cursor.getCount() != 1)) {
                // A registered user always gets the cursor as it was loaded.
                itemsAdapter.setPromotionsCursor(cursor);
            } else {
                itemsAdapter.setPromotionsCursor(null);
            }
        }
        // Reload list items
        else if (id == 1) {
            // Remember the scroll id of the last row
            if (cursor != null && cursor.moveToFirst() && cursor.moveToLast()) {
                // moveToFirst fails on an empty cursor, so a scroll id is only saved when rows
                // exist, and moveToLast puts it on the final row. For three rows it saves the
                // third row's scroll_id, which loadFeed can send on a reload later the same day.
                int scrollIdCol = cursor.getColumnIndex("scroll_id");
                // A projection without scroll_id gives -1, and nothing is saved.
                if (scrollIdCol >= 0) {
                    String scrollId = cursor.getString(scrollIdCol);
                    PreferenceStore.setLastScrollId(getActivity(), scrollId);
                }
            }

            // swapCursor runs even for an empty or null cursor, so the grid always shows the
            // latest query.
            itemsAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == 0) {
            // Loader 0 also clears the users cursor, which no loader in this class sets.
            itemsAdapter.setPromotionsCursor(null);
            itemsAdapter.setUsersCursor(null);
        }
        // Release Cursor to free resources
        else if (id == 1) {
            itemsAdapter.swapCursor(null);
        }
    }

    /**** END Loader handling for home feed and list data ****/

    private void loadFeed(String scrollId, boolean freshData) {
        // A null scrollId means a first load or a refresh; a non-null one comes from loadMore.
        FragmentActivity context = getActivity();
        boolean fresh = false;

        // A same-day call resumes from the saved scroll id
        if (scrollId == null) {
            // Year, month and day are compared. A
            // non-null scrollId from paging always sends fresh as false.
            Date date = PreferenceStore.getLastScrollCall(context);
            if (date != null) {
                // Formatting both dates keeps only year, month and day, so a call at 23:59 and
                // another at 00:01 give different strings and the saved scroll id is not reused.
                CharSequence lastDay = DateFormat.format("yyyyMMdd", date);
                CharSequence today = DateFormat.format("yyyyMMdd", new Date());
                if (lastDay.toString().equals(today.toString())) {
                    scrollId = PreferenceStore.getLastScrollId(context);
                    // fresh can only be true here, on a same-day refresh; a refresh on a later day
                    // sends no scroll id and false.
                    fresh = freshData;
                }
            }
        }

        // While a load is running, this call does nothing, not even saving the call time.
        if (!loadingMore) {
            // Saved before the task runs, so the next call with a null scrollId on the same day
            // resumes from the saved scroll id.
            PreferenceStore.setLastScrollCall(context, new Date());

            // getItemIds hands the task the ids already shown.
            HomeItemsTask loader = new HomeItemsTask(context, this, scrollId, fresh, itemsAdapter.getItemIds());

            // The task's query becomes the list key that loader 1 filters on, and it is set before
            // the task runs.
            setListKey(loader.getQuery());
            loadingMore = true;

            recyclerView.setUpdating(true);

            loader.execute();
        }
    }


    /**** BEGIN ApiTaskCallback handlers ****/

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        // Both replies undo what loadFeed set, so the next page or refresh can start; requestCode
        // is not checked.
        loadingMore = false;
        recyclerView.setUpdating(false);
    }

    @Override
    public void onError(int requestCode, String error) {
        // An error resets the same state, so a failed page can be requested again on the next
        // scroll.
        loadingMore = false;
        recyclerView.setUpdating(false);
    }

    /**** END ApiTaskCallback handlers ****/
}
