/*
 * Shows the stored user's own listings in a two-column grid: active ones when the "type" argument
 * is "type_active", sold or completed ones for any other value. loadListings starts a
 * HomeItemsTask and keeps that task's query string in listingKey. Loader 0 uses listingKey to
 * filter the ListResult content, so the grid always shows rows for the latest query. Loader 0 is
 * restarted whenever that key changes and on every resume. The task's callbacks only clear the
 * refresh indicator and the paging flag. Favourite taps are passed through DialogManager, and
 * onAction then turns them into a FavoriteTask.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.branobex.yop.activities.SellActivity;
import com.branobex.yop.util.CARecyclerView;

public class MyListingFragment extends BaseItemFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    SwipeRefreshLayout.OnRefreshListener, ItemListAdapter.ItemActionListener, ApiTaskCallback,
    DialogManager.ActivityLaunchCallback {

  private Button sellButton;
  private ItemListAdapter adapter;
  private CARecyclerView itemsView;
  /**
   * Only "type_active", compared ignoring case, selects active listings; every other value selects
   * sold and completed ones, both in loadListings and in the loader's status filter.
   */
  private String type;
  /**
   * Holds the query of the most recent HomeItemsTask; it is null until the first loadListings call
   * and is written into loader 0's selection.
   */
  private String listingKey;

  public MyListingFragment() {
  }

  /**
   * Stores the type under the key "type", which onCreate reads back; onCreate leaves type unset
   * when there are no arguments.
   */
  public static MyListingFragment newInstance(String type) {
    MyListingFragment fragment = new MyListingFragment();
    Bundle args = new Bundle();
    args.putString("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      type = args.getString("type");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_my_listing_items, container, false);

    // sellButton must be assigned before the empty-view callback and onScrollDirectionChanged can
    // use it.
    sellButton = (Button) v.findViewById(R.id.btn_sell_items);
    itemsView = (CARecyclerView) v.findViewById(R.id.gridview_items);
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

    itemsView.setRefreshLayout(swipe, this);
    // Runs after itemsView is assigned, because loadListings calls setUpdating on it; the null
    // scroll id requests the first page.
    loadListings(null);

    ViewStub emptyView = (ViewStub) v.findViewById(R.id.stub_my_listing_items_empty);
    // The stub gets the empty-listing layout here, before it is handed to setEmptyView, so that
    // layout is the one the stub inflates.
    emptyView.setLayoutResource(R.layout.stub_my_listing_empty);

    // Shared by the floating sell button and the empty view's button. When a publish is pending,
    // both dialog buttons still open SellActivity, but only "not ok" clears the pending flag
    // first.
    final OnClickListener sellOnClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AppPreferences.isPendingPublish(getActivity())) {
          final Dialog alert = new Dialog(getActivity());
          alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
          alert.setContentView(R.layout.dialog_pending_sell);
          alert.findViewById(R.id.btn_ok).setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  alert.cancel();

                  Intent intent = new Intent(getActivity(), SellActivity.class);
                  startActivity(intent);
                }
              });
          alert.findViewById(R.id.btn_not_ok).setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  alert.cancel();

                  AppPreferences.setPendingPublish(getActivity(), false);

                  Intent intent = new Intent(getActivity(), SellActivity.class);
                  startActivity(intent);
                }
              });
          alert.show();
        } else {
          Intent intent = new Intent(getActivity(), SellActivity.class);
          startActivity(intent);
        }
      }
    };

    itemsView.setEmptyView(emptyView, new CARecyclerView.OnEmptyInflatedListener() {
      @Override
      public void onEmptyInflated(View empty) {
        // On API 18 and above the empty image is replaced with another drawable; below that the
        // layout's own image stays.
        if (Build.VERSION.SDK_INT >= 18) {
          ((ImageView) empty.findViewById(R.id.img_list_item_sold_empty)).setImageResource(
              R.drawable.img_anuncios_lq);
        }
        // Hides the floating sell button while the empty view is shown, since the empty view
        // offers its own button with the same listener.
        sellButton.setVisibility(View.GONE);
        empty.findViewById(R.id.btn_view_tips).setOnClickListener(sellOnClickListener);
      }
    });

    GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
    // The lookup reads adapter when the grid lays out, not here, so it depends on the adapter
    // being assigned further down.
    llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // view type 3 takes the full row
        switch (adapter.getItemViewType(position)) {
          case 3:
            return 2;
          default:
            return 1;
        }
      }
    });
    setupList(itemsView, llm);

    FragmentActivity activity = getActivity();
    // The adapter is only created while the fragment is attached, and the activity must be a
    // BaseActivity to supply the dependencies.
    if (activity != null) {
      adapter =
          new ItemListAdapter(activity, this, true, ((BaseActivity) activity).getAppDependencies());
      itemsView.setAdapter(adapter);
    }

    sellButton.setOnClickListener(sellOnClickListener);
    AppUtils.styleRefreshLayout(getResources(), swipe, true);

    return v;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> cursorLoader = null;
    // Only loader id 0 is built; any other id gets null. Example: key "abc" with type
    // "type_active" gives the selection "key = 'abc' AND status NOT LIKE 'SOLD' ", ordered by _id
    // ascending.
    if (id == 0) {
      String state = type.equalsIgnoreCase("type_active") ? " NOT LIKE " : " LIKE ";
      cursorLoader =
          new CursorLoader(getActivity(), DataContract.ListResult.contentUri,
              ItemListAdapter.ITEM_PROJECTION, "key = '" + listingKey + "' AND status" + state
              + "'SOLD' ", null, "list_results._id ASC");
    }
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    adapter.swapCursor(arg1);
    // Clears the paging flag only when rows exist and the adapter has a scroll id to continue
    // from; otherwise the flag keeps its current value.
    if (adapter.getItemCount() > 0 && !TextUtils.isEmpty(adapter.getScrollId())) {
      loadingMore = false;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    // Only loader 0 owns the adapter's cursor, so only its reset drops that cursor.
    if (arg0.getId() == 0) {
      adapter.swapCursor(null);
    }
  }

  @Override
  public void onRefresh() {
    // Refresh always restarts from the first page by passing a null scroll id.
    loadListings(null);
    Analytics.trackEvent(getActivity(), "App", "Refresh");
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      Analytics.trackScreen(this, "MyListingSold");
    }
  }

  /**
   * Example: for "type_active", increment and active become true and sold and completed false; for
   * any other type, sold and completed stay true and increment and active stay false.
   */
  private void loadListings(String scrollId) {
    boolean increment = false;
    boolean active = false;
    boolean sold = true;
    boolean completed = true;

    if (type.equalsIgnoreCase("type_active")) {
      increment = true;
      active = true;
      sold = false;
      completed = false;
    }

    // Shows the updating state, which onSuccess or onError clears when the task reports back.
    itemsView.setUpdating(true);
    HomeItemsTask homeItemsTask =
        new HomeItemsTask(getActivity(), this, AppPreferences.getUserId(getActivity()), scrollId,
            sold, completed, active, increment);

    String query = homeItemsTask.getQuery();
    // The loader is restarted only when the query changes, so an equal query keeps the current
    // cursor. On the first call listingKey is null, so the comparison fails and the loader starts.
    if (!query.equals(listingKey)) {
      listingKey = query;
      getLoaderManager().restartLoader(0, null, this);
    }

    homeItemsTask.execute();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Attaches loader 0 with this fragment as callbacks; onResume restarts it so the grid re-reads
    // the data each time the fragment resumes.
    getLoaderManager().initLoader(0, null, this);
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  protected void loadMore() {
    // Blocks overlapping page requests until onLoadFinished or onError clears the flag.
    if (!loadingMore) {
      loadingMore = true;
      // Continues from the adapter's current scroll id instead of the first page.
      loadListings(adapter.getScrollId());
    }
  }

  @Override
  public void onAction(int actionId, Bundle actionArgs) {
    // Only action id 3, the id onClickLike launches with, is handled. Its bundle keys must match
    // the five keys written there.
    if (actionId == 3) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        final int favoritesCount = actionArgs.getInt("extra_favorites");
        final int id = actionArgs.getInt("extra_item_id");
        final boolean favorite = actionArgs.getBoolean("extra_favorited");
        final boolean doubleTap = actionArgs.getBoolean("extra_double_tap");
        final String sourceId = actionArgs.getString("extra_source_id");

        // A double tap is reported with the source label "Double_Click"; any other tap uses
        // "List".
        FavoriteTask favoriteTask =
            new FavoriteTask(activity, id, favorite, favoritesCount, doubleTap ? "Double_Click"
                : "List", sourceId);
        favoriteTask.execute();
      }
    }
  }

  @Override
  public void onClickLike(int itemId, boolean liked, int favorites, boolean isDoubleTap,
      String sourceId) {
    // The capacity of five matches the five extras, and the keys are the ones onAction reads back.
    Bundle args = new Bundle(5);
    args.putInt("extra_item_id", itemId);
    args.putBoolean("extra_favorited", liked);
    args.putInt("extra_favorites", favorites);
    args.putBoolean("extra_double_tap", isDoubleTap);
    args.putString("extra_source_id", sourceId);
    // Routes the like through DialogManager with request id 3 and this fragment as the callback,
    // rather than starting the FavoriteTask directly.
    DialogManager.getInstance().launchForResult(getActivity(), this, 3, args);
  }

  @Override
  protected void onScrollDirectionChanged(boolean scrollingDown) {
    super.onScrollDirectionChanged(scrollingDown);
    // Updates the floating sell button for the new scroll direction after the base class has
    // handled it.
    AppUtils.updateButton(sellButton, getActivity(), scrollingDown);
  }

  @Override
  public void onSuccess(int requestId, Bundle result) {
    itemsView.setUpdating(false);
  }

  @Override
  public void onError(int requestId, String error) {
    itemsView.setUpdating(false);
    // Releasing the paging flag on failure lets the next loadMore retry the same page.
    loadingMore = false;
  }
}
