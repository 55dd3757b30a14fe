/*
 * Shows a two-column grid of items for one collection key. The rows come from loader 0, which
 * reads the key's results from the content provider. `CollectionTask` fetches pages from two
 * places: `onRefresh` (on view creation and on swipe) with a null offset, and `loadMore` with the
 * adapter's scroll id. The inherited `loadingMore` flag stops requests from overlapping. It is set
 * when a request starts and cleared only in `onLoadFinished`, once rows and a scroll id are
 * present. Like taps go through `DialogManager` with request code 3 and return to `onAction`,
 * which starts `FavoriteTask`.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branobex.yop.base.activities.ItemDetailActivity;

public class CollectionItemsFragment extends InfiniteScrollFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		ItemListAdapter.ItemActionListener, DialogManager.ActivityLaunchCallback {

	/**
	 * Created in `onCreateView`, so the span lookup, the loader callbacks and `loadMore` all rely
	 * on the view already existing.
	 */
	private ItemListAdapter adapter;
	/**
	 * Filters the loader's rows and is passed to `CollectionTask`. If the argument is missing it
	 * stays null, and `String.valueOf` then turns it into the text "null" as the selection
	 * argument.
	 */
	private String key;
	private SwipeRefreshLayout refreshLayout;

	public static CollectionItemsFragment newInstance(String key) {
		CollectionItemsFragment f = new CollectionItemsFragment();
		Bundle args = new Bundle();
		args.putString("key", key);
		f.setArguments(args);
		return f;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments set by `newInstance`; the default null applies only when the "key" entry
		// is absent.
		key = getArguments().getString("key", null);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		// Id 0 is the only id `onCreateLoader` builds a loader for; any other id would get null.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_items_collections, container, false);
		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.gridview_items);
		adapter = new ItemListAdapter(getActivity(), this, ((BaseActivity) getActivity()).getAppDependencies());
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		AppUtils.styleRefreshLayout(getResources(), refreshLayout, false);
		// Two spans per row. The lookup below returns 2 for view type 3, so those rows fill the
		// width and every other row takes one column.
		final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override public int getSpanSize(int position) {
				// view type 3 takes both columns
				switch (adapter.getItemViewType(position)) {
					case 3:
						return 2;
					default:
						return 1;
				}
			}
		});
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		setupList(recyclerView, mLayoutManager);

		// Starts the first page fetch as soon as the view exists. `refreshLayout` must be assigned
		// before this line, because `requestItems` shows its spinner for a null offset.
		onRefresh();

		return v;
	}

	@Override public void onResume() {
		super.onResume();
		// Re-runs the query on every resume so the grid picks up rows written while the fragment
		// was paused.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override public void onAction(int requestCode, Bundle data) {
		// Code 3 is the only code `onClickLike` passes to `DialogManager`. The keys read below
		// match the ones it puts in its bundle.
		if (requestCode != 3) return;
		FragmentActivity activity = getActivity();

		if (activity != null) {
			int favorites = data.getInt("extra_favorites");
			int itemId = data.getInt("extra_item_id");
			boolean favorited = data.getBoolean("extra_favorited");
			boolean isDoubleClick = data.getBoolean("extra_double_tap");
			String screenName = data.getString("extra_source_id");

			new FavoriteTask(activity, itemId, favorited, favorites, isDoubleClick ? "Double_Click" : "List",
					screenName).execute();
		}
	}

	/**
	 * The adapter's scroll id becomes the offset of the next page, so the task continues from the
	 * last loaded row.
	 */
	@Override protected void loadMore() {
		if (!loadingMore)
			requestItems(adapter.getScrollId());
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == 0) {
			loader = new CursorLoader(getActivity(), DataContract.ListResult.contentUri, ItemListAdapter.ITEM_PROJECTION,
					"key = ?", new String[] { String.valueOf(key) }, "list_results._id ASC");
		}
		return loader;
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 0) {
			adapter.swapCursor(data);
			refreshLayout.setRefreshing(false);
		}
		// Clears the guard only when there are rows and a non-empty scroll id. With an empty
		// scroll id the flag stays true and `loadMore` does nothing until `onRefresh` resets it.
		if (adapter.getItemCount() > 0 && !TextUtils.isEmpty(adapter.getScrollId()))
			loadingMore = false;
	}

	@Override public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 0) {
			adapter.swapCursor(null);
		}
	}

	@Override public void onClickLike(int itemId, boolean liked, int favorites, boolean isDoubleClick, String screenName) {
		Bundle params = new Bundle(5);
		params.putInt("extra_item_id", itemId);
		params.putBoolean("extra_favorited", liked);
		params.putInt("extra_favorites", favorites);
		params.putBoolean("extra_double_tap", isDoubleClick);
		params.putString("extra_source_id", screenName);

		DialogManager.getInstance().show(getActivity(), this, 3, params);
	}

	@Override public void onItemClick(int itemId, String screenName) {
		Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
		intent.putExtra("item_id", itemId);
		intent.putExtra("source_id", screenName);
		startActivity(intent);
	}

	@Override public void onRefresh() {
		Analytics.trackEvent(getActivity(), "App", "Refresh");
		// Resets the guard first so a pull-to-refresh always sends a request, even while an
		// earlier page request is still flagged as running.
		loadingMore = false;
		requestItems(null);
	}

	private void requestItems(String offset) {
		if (!loadingMore) {
			// A null offset means the first page, the only case that shows the refresh spinner.
			if (offset == null) refreshLayout.setRefreshing(true);
			loadingMore = true;
			new CollectionTask(getActivity(), offset, key).execute();
		}
	}

}
