/*
 * Shows a three-column grid of filtered items, fed by up to five cursor loaders: items (0),
 * promotions (1), promotion users (2), breadcrumb categories (3) and a category facet check (4).
 * The items, breadcrumb and facet loaders filter on `key`; the promotion loaders depend on
 * `categoryId` and `promotionId`, and `showCarousel` decides whether they run. The host must
 * implement `ItemsListListener`, as `onAttach` enforces, and loader results are pushed to it as
 * categories, carousel visibility and empty state. This fragment starts no network task of its
 * own. Refresh and load-more mark the list as updating and call the listener (`setLoading`,
 * `setTitle`), `updateFilter` restarts the loaders for a new key, and `onSuccess`/`onError` clear
 * the updating state.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.util.CARecyclerView;

import java.util.ArrayList;

public class ItemsListFragment extends InfiniteScrollFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		ItemListAdapter.ItemActionListener, ApiTaskCallback, DialogManager.ActivityLaunchCallback {

	/**
	 * Used only by loader 4, whose result matters only by whether it has a first row.
	 */
	public static final String[] PROJECTION = new String[] { "facet_results._id" };

	private static final int USERS_LOADER_ID = 2;

	/**
	 * Owns the items, promotions and users cursors, and its view types decide the grid spans.
	 */
	private PromotionsAdapter adapter;
	private CARecyclerView mLayoutManager;
	private ItemsListListener listener;
	/**
	 * -1 means no category and -1 in `promotionId` means no promotion. These are the defaults
	 * `onCreate` applies when an argument is missing.
	 */
	private long categoryId;
	/**
	 * When false, the promotion and promotion-user loaders are never started.
	 */
	private boolean showCarousel = true;
	private int promotionId;
	/**
	 * Key de los filtros que puede activar el usuario
	 */
	private String key = "";
	/**
	 * Chooses which message the empty view shows. Only `updateFilter` sets it.
	 */
	private String searchQuery;

	public static ItemsListFragment newInstance(long categoryId, int promotionId, String categoryName,
			boolean showCarousel) {
		ItemsListFragment f = new ItemsListFragment();
		Bundle args = new Bundle();
		if (categoryName != null) args.putString("categoryName", categoryName);
		args.putLong("categoryId", categoryId);
		args.putInt("promotionId", promotionId);
		args.putBoolean("with_carousel", showCarousel);
		f.setArguments(args);
		return f;
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchQuery = null;

		Bundle args = getArguments();
		if (args != null) {
			// Missing entries fall back to -1 (no promotion, no category) and to showing the
			// carousel.
			promotionId = args.getInt("promotionId", -1);
			categoryId = args.getLong("categoryId", -1);
			showCarousel = args.getBoolean("with_carousel", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_items, container, false);

		mLayoutManager = (CARecyclerView) v.findViewById(R.id.gridview_items);
		final ViewStub stub = (ViewStub) v.findViewById(R.id.stub_no_filter_search);
		stub.setLayoutResource(R.layout.stub_items_empty);
		// Calls the listener, which `onAttach` set earlier, and also marks the list as updating
		// even though the argument is false.
		setLoading(false);

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		mLayoutManager.setRefreshLayout(swipeRefreshLayout, this);

		mLayoutManager.setHasFixedSize(true);

		adapter = new PromotionsAdapter(getActivity(), this, false, true, ((BaseActivity) getActivity()).getAppDependencies());

		mLayoutManager.setEmptyView(stub, new CARecyclerView.OnEmptyViewListener() {
			// Runs when the empty stub inflates. A blank query gives the generic no-results title;
			// otherwise the title names the query and a suggestion subtitle is added.
			@Override public void onEmptyViewInflated(View stubInflated) {
				TextView title = (TextView) stubInflated.findViewById(R.id.txt_title);
				TextView subtitle = (TextView) stubInflated.findViewById(R.id.txt_subtitle);

				if (TextUtils.isEmpty(searchQuery)) {
					title.setText(R.string.no_filter_search);
					subtitle.setText("");
				} else {
					Context c = getContext();
					if (c != null)
						title.setText(c.getString(R.string.no_find_word_search, searchQuery));
					subtitle.setText(R.string.suggestion_search);
				}
			}
		});

		// Three spans per row. View types 0, 1 and 3 take all three, and every other type takes
		// one column.
		final GridLayoutManager mLayoutManagerGrid = new GridLayoutManager(getActivity(), 3);

		setupList(mLayoutManager, mLayoutManagerGrid);

		mLayoutManagerGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				final int viewType = adapter.getItemViewType(position);
				// view types 0, 1 and 3 take the full row
				switch (viewType) {
					case 0:
					case 1:
					case 3:
						return 3;
					default:
						return 1;
				}
			}
		});

		mLayoutManager.setAdapter(adapter);
		AppUtils.styleRefreshLayout(getResources(), swipeRefreshLayout, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		restartLoaders();
	}

	@Override
	public void onSuccess(int requestId, Bundle resultData) {
		// Both the success and error callbacks end the updating state that `setLoading`,
		// `setLoadingTitle` and `updateFilter` turn on.
		mLayoutManager.setUpdating(false);
	}

	@Override
	public void onError(int requestId, String errorMessage) {
		mLayoutManager.setUpdating(false);
	}

	@Override
	public void onClickLike(int itemId, boolean liked, int favorites, boolean isDoubleClick, String screenName) {
		Bundle params = new Bundle(5);
		params.putInt("extra_item_id", itemId);
		params.putBoolean("extra_favorited", liked);
		params.putInt("extra_favorites", favorites);
		params.putBoolean("extra_double_tap", isDoubleClick);
		params.putString("extra_source_id", screenName);

		DialogManager.getInstance().show(getActivity(), this, 3, params);
	}

	@Override
	public void onItemClick(int itemId, String screenName) {
		Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
		intent.putExtra("item_id", itemId);
		intent.putExtra("source_id", screenName);
		startActivity(intent);
	}

	@Override
	public void onAction(int requestCode, Bundle data) {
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

	@Override
	protected void loadMore() {
		// Sets the guard and hands the adapter's scroll id to the host as a title.
		// `onLoadFinished` clears the guard once rows and a scroll id are present.
		if (!loadingMore) {
			loadingMore = true;
			setLoadingTitle(adapter.getScrollId());
		}
	}

	public void updateFilter(String key, String searchQuery) {
		// Acts only when the key changes. A new search query with the same key is ignored and
		// keeps the old text.
		if (!this.key.equals(key)) {
			this.key = key;
			this.searchQuery = searchQuery;
			loadingMore = false;
			mLayoutManager.setUpdating(true);
			restartLoaders();
		}
	}

	public void restartLoaders() {
		if (showCarousel) {
			// Promotions load when either a category or a promotion is set; promotion users need a
			// promotion id.
			if (categoryId != -1 || promotionId != -1) getLoaderManager().restartLoader(0x1, null, this);
			if (promotionId != -1) getLoaderManager().restartLoader(USERS_LOADER_ID, null, this);
		}
		getLoaderManager().restartLoader(0x3, null, this);
		getLoaderManager().restartLoader(0x4, null, this);
		getLoaderManager().restartLoader(0x0, null, this);
	}

	@Override public void onRefresh() {
		// Only marks the list as updating and tells the host; no request starts here.
		setLoading(true);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		if (showCarousel) {
			if (categoryId != -1 || promotionId != -1)
				getLoaderManager().initLoader(0x1, null, this);
			if (promotionId != -1)
				getLoaderManager().initLoader(USERS_LOADER_ID, null, this);
		}
		getLoaderManager().initLoader(0x0, null, this);
		getLoaderManager().initLoader(0x3, null, this);
		getLoaderManager().initLoader(0x4, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ItemsListListener) {
			listener = (ItemsListListener) context;
		} else {
			// The host must implement `ItemsListListener`, because `setLoading` and
			// `setLoadingTitle` call it without a null check.
			throw new RuntimeException(context.toString() + " must implement ItemsListListener");
		}
	}

	@Override public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override public Loader<Cursor> onCreateLoader(int ids, Bundle arguments) {
		CursorLoader loader = null;
		if (ids == 0) {
			loader = new CursorLoader(getActivity(), DataContract.ListResult.contentUri, ItemListAdapter.ITEM_PROJECTION,
					"key = ?", new String[] { String.valueOf(key) }, "list_results._id ASC");
		} else if (ids == USERS_LOADER_ID) {
			String promoId = String.valueOf(promotionId);
			// The int id is joined into the selection text rather than passed as a selection
			// argument.
			loader = new CursorLoader(getActivity(), DataContract.PromotionUsers.contentUri, PromoUsersAdapter.PROJECTION_COLUMNS,
					"promotion_id = '" + promoId + "'", null,
					"_id ASC");
		} else if (ids == 0x1) {
			String[] projection = PromotionsAdapter.PROMOTION_COLUMNS;
			String selection;
			if (promotionId != -1)
				selection = "promotions._id = '" + String.valueOf(promotionId) + "'";
			else {
				// Example with categoryId 5. With email access on, the selection is "from_screen =
				// '5' AND promotions._id!= 2147483647". With it off, it is "from_screen = '5' OR
				// promotions._id= 2147483647".
				boolean showEmails = AppPreferences.isEmailAccessAllowed(getActivity());
				String catIdStr = "from_screen = '" + categoryId + "'";
				selection = catIdStr + (showEmails ? " AND " : " OR ") +
						"promotions._id" + (showEmails ? "!= " : "= ") + Integer.MAX_VALUE;
			}

			String sortOrder = "promotion_auxiliary.col_order ASC";
			loader = new CursorLoader(getActivity(), DataContract.Promotions.contentUri, projection, selection, null,
					sortOrder);
		} else if (ids == 0x3) {
			loader = new CursorLoader(getActivity(), DataContract.Breadcrumb.contentUri, ItemListAdapter.BREADCRUMB_PROJECTION,
					"breadcrumb.result_key = ?", new String[] { String.valueOf(key) },
					"col_order ASC");
		} else if (ids == 0x4)
			loader = new CursorLoader(getActivity(), DataContract.Slice.contentUri, PROJECTION,
					"( facet_results.name = 'categories') AND facet_results.key = ?",
					new String[] { String.valueOf(key) }, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> r, Cursor data) {
		if (r.getId() == 0x1) {
			// With a category set and email access off, a null or single-row result shows no
			// promotions.
			if (AppPreferences.isEmailAccessAllowed(getActivity()) ||
					categoryId == -1 || (data != null && data.getCount() != 1))
				adapter.setPromotionsCursor(data);
			else
				adapter.setPromotionsCursor(null);
		} else if (r.getId() == 0x0) {
			// The empty-visibility flag is true when the adapter has items.
			adapter.swapCursor(data);
			if (listener != null)
				listener.setEmptyVisible(adapter.getItemCount() > 0);

		} else if (r.getId() == USERS_LOADER_ID) {
			adapter.setUsersCursor(data);
		} else if (r.getId() == 0x3) {
			// Capacity is the row count plus one for the leading "all categories" entry with id
			// -1.
			ArrayList<CategoryItem> categories = new ArrayList<>(data == null ? 1 : data.getCount() + 1);
			categories.add(new CategoryItem(-1, getString(R.string.all_categories), null));
			if (data != null && data.moveToFirst()) {
				do {
					// Column 2 holds the name and column 1 the id. Rows with a null name are
					// skipped.
					if (data.getString(2) != null)
						categories.add(new CategoryItem(data.getLong(1),
								data.getString(2), null));
				} while (data.moveToNext());
			}
			if (listener != null)
				listener.setCategories(categories);
		} else if (r.getId() == 0x4) {
			if (listener != null)
				listener.setCarouselVisible((data != null) && data.moveToFirst());
		}

		// Same guard rule as in load-more: it runs after every loader, but clears only when items
		// and a scroll id are present.
		if (adapter.getItemCount() > 0 && !TextUtils.isEmpty(adapter.getScrollId()))
			loadingMore = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> r) {
		if (r.getId() == 0x1) {
			adapter.setPromotionsCursor(null);
		} else if (r.getId() == USERS_LOADER_ID) {
			adapter.setUsersCursor(null);
		} else if (r.getId() == 0x0) {
			adapter.swapCursor(null);
		}
	}

	private void setLoading(boolean loading) {
		// Always sets updating to true, whatever the argument. It needs the listener, so it is
		// valid only between attach and detach.
		mLayoutManager.setUpdating(true);
		listener.setLoading(loading);
	}

	private void setLoadingTitle(String url) {
		mLayoutManager.setUpdating(true);
		// The argument is the adapter's scroll id from `loadMore`, passed on unchanged as the
		// title.
		listener.setTitle(url);
	}

	public String getKey() {return key;}

	public interface ItemsListListener {
		void setCategories(ArrayList<CategoryItem> data);
		void setLoading(boolean loading);

		void setTitle(String title);

		void setCarouselVisible(boolean visible);

		void setEmptyVisible(boolean visible);
	}

}
