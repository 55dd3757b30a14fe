/*
 * Shows a two-column grid of items a user has favorited, with pull-to-refresh and infinite scroll.
 * FavoritesTask does the network fetch; its ApiTaskCallback results only reset the loading flag
 * and the updating indicator. The grid is filled from a CursorLoader over DataContract.ListResult
 * rows matching the user's favorites key, and the adapter receives that cursor in onLoadFinished.
 * A refresh passes a null scroll id, while paging passes the adapter's current scroll id. Like
 * taps go through DialogManager and return in onAction as a FavoriteTask, and item taps open
 * ItemDetailActivity.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.util.CARecyclerView;

public class FavoritedItemsFragment extends InfiniteScrollFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, ItemListAdapter.ItemActionListener, ApiTaskCallback,
        DialogManager.ActivityLaunchCallback {

    private ItemListAdapter adapter;
    private CARecyclerView recyclerView;

    /**
     * Profile whose favorites are shown; any value of 0 or less selects the "me" key in
     * onCreateLoader.
     */
    private int userId;

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param userId User id to fetch favorites for. -1 for currently logged-in user.
     * @return A new instance of fragment FavoritedItemsFragment.
     */
    public static FavoritedItemsFragment newInstance(int userId) {
        FavoritedItemsFragment fragment = new FavoritedItemsFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getInt("userId");
        } else {
            // With no arguments the value falls back to -1, which onCreateLoader maps to "me".
            userId = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorited_items, container, false);
        recyclerView = rootView.findViewById(R.id.gridview_items);

        ViewStub emptyStub = rootView.findViewById(R.id.stub_offers_empty);
        // The no-favorites layout is assigned before the stub is handed to setEmptyView, so that
        // layout is the one used for the empty state.
        emptyStub.setLayoutResource(R.layout.stub_no_favorites);

        final SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_container);
        recyclerView.setRefreshLayout(refreshLayout, this);
        // The first fetch starts before the adapter is created, so refreshFavorites must touch
        // only recyclerView and never adapter.
        refreshFavorites(null);

        recyclerView.setHasFixedSize(true);

        // The empty-state button asks the host, cast to HomeActivity, to select the browse drawer
        // entry; a host of another type throws ClassCastException on click.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).onDrawerItemSelected(R.id.drawer_browse);
            }

        };

        // In case no items are found on this service, show a stub that allows
        // the user to view all items anyway.
        recyclerView.setEmptyView(emptyStub, new CARecyclerView.EmptyViewCallback() {
            @Override
            public void onEmptyViewInflated(View view) {
                // The image is replaced only on API 18 and above; older devices keep the one
                // defined in the stub layout.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    ImageView imageView = view.findViewById(R.id.img_no_gps_permission);
                    imageView.setImageResource(R.drawable.img_favs_lq);
                }
                view.findViewById(R.id.btn_view).setOnClickListener(clickListener);
            }
        });

        final FragmentActivity activity = getActivity();
        // The host must be a BaseActivity, because the adapter takes its app dependencies from it.
        adapter = new ItemListAdapter(activity, this, true,
                ((BaseActivity) activity).getAppDependencies());
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 0, 1 and 3 span both columns; every other type takes one of the two
                // columns, so ordinary items sit two per row.
                switch (adapter.getItemViewType(position)) {
                    case 0:
                    case 1:
                    case 3:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        setupList(recyclerView, layoutManager);
        recyclerView.setAdapter(adapter);

        AppUtils.applyRefreshStyle(getResources(), refreshLayout, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "MyFavorites");
        // Restarting loader 0 on every resume re-runs the favorites query, so rows written to the
        // provider while the fragment was paused are shown.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onClickLike(int itemId, boolean isFavorite, int favorites, boolean doubleTapped, String sourceId) {
        Bundle favData = new Bundle(5);
        favData.putInt("extra_item_id", itemId);
        favData.putBoolean("extra_favorited", isFavorite);
        favData.putInt("extra_favorites", favorites);
        favData.putBoolean("extra_double_tap", doubleTapped);
        favData.putString("extra_source_id", sourceId);
        // Uses the same keys and action id 3 that onAction reads back below.
        DialogManager.getInstance().launchForResult(getActivity(), this, 3, favData);
    }

    @Override
    public void onItemClick(int itemId, String sourceId) {
        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
        intent.putExtra("item_id", itemId);
        intent.putExtra("source_id", sourceId);
        startActivity(intent);
    }

    @Override
    public void onAction(int actionId, Bundle data) {
        switch (actionId) {
            case 3: {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The keys must match those written in onClickLike.
                    int favorites = data.getInt("extra_favorites");
                    int itemId = data.getInt("extra_item_id");
                    boolean isFavorite = data.getBoolean("extra_favorited");
                    boolean doubleClick = data.getBoolean("extra_double_tap");
                    String sourceId = data.getString("extra_source_id");

                    FavoriteTask task = new FavoriteTask(activity, itemId, isFavorite,
                            favorites, doubleClick ? "Double_Click" : "List",
                            sourceId);
                    task.execute();
                }
                break;
            }
        }
    }

    @Override
    protected void loadMore() {
        // loadingMore blocks a second page fetch until onSuccess or onError resets it.
        if (!loadingMore) {
            loadingMore = true;
            // A non-null scroll id marks a page fetch; refreshFavorites tracks the refresh
            // analytics event only when the id is null.
            refreshFavorites(adapter.getScrollId());
        }
    }

    @Override
    public void onRefresh() {
        refreshFavorites(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader 0 is initialised before the superclass call; onCreateLoader builds a loader for
        // that id only.
        getLoaderManager().initLoader(0, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cl = null;
        if (id == 0) {
            //Load the items for this profile.
            String profileKey = ((userId > 0) ? userId : "me") + "/" + "favorites";
            cl = new CursorLoader(getActivity(), DataContract.ListResult.contentUri,
                    ItemListAdapter.ITEM_PROJECTION, "key = '" + profileKey + "'", null, "list_results._id ASC");
        }
        // Any loader id other than 0 yields null.
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            // A finished load hands its cursor to the adapter; onLoaderReset swaps in null so the
            // adapter releases the old cursor.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            adapter.swapCursor(null);
        }
    }

    private void refreshFavorites(String scrollId) {
        // The updating indicator is shown for both refreshes and page fetches, and both callbacks
        // clear it.
        recyclerView.setUpdating(true);

        if (scrollId == null) {
            Analytics.trackEvent(getActivity(), "App", "Refresh");
        }
        FavoritesTask task = new FavoritesTask(getActivity(), this, userId, scrollId);
        task.execute();
    }

    @Override
    public void onSuccess(int actionId, Bundle bundle) {
        // Success and failure reset the same state, so after a failed page fetch the next scroll
        // can try again.
        loadingMore = false;
        recyclerView.setUpdating(false);
    }

    @Override
    public void onError(int actionId, String errorMessage) {
        loadingMore = false;
        recyclerView.setUpdating(false);
    }
}
