/*
 * Lists one user's items in a two-column grid, either those still for sale or those sold, as
 * chosen in newInstance. queryItems starts a HomeItemsTask; its first call takes the task's query
 * key and restarts loader 1, which reads list-result rows under that key filtered by status and
 * swaps them into the adapter. Scrolling pages through the same task with the adapter's scroll id,
 * guarded by loadingMore. A like is handed to DialogManager with request code 3 and its details in
 * a bundle, and comes back through onAction, which runs a FavoriteTask.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import unnamed.ItemListAdapter.ItemActionListener;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branobex.yop.base.activities.ItemDetailActivity;

public class ProfileItemsFragment
  extends InfiniteScrollFragment
  implements LoaderManager.LoaderCallbacks<Cursor>, ItemActionListener, DialogManager.ActivityLaunchCallback
{
  private ItemListAdapter adapter;
  private TextView emptyText;
  private String queryKey;
  private int userId;
  /**
   * True lists unsold items, false sold ones; it picks the empty text, the status filter and the
   * task's flags.
   */
  private boolean showActive;

  public static ProfileItemsFragment newInstance(int userId, boolean showActive)
  {
    ProfileItemsFragment fragment = new ProfileItemsFragment();
    
    Bundle args = new Bundle();
    args.putInt("user_id", userId);
    args.putBoolean("show_active", showActive);
    fragment.setArguments(args);
    
    return fragment;
  }

  @Override
  public void onItemClick(int itemId, String source)
  {
    FragmentActivity activity = getActivity();
    // Skipped when detached, since the Intent needs a Context.
    if (activity != null)
    {
      Intent intent = new Intent(activity, ItemDetailActivity.class);
      intent.putExtra("item_id", itemId);
      intent.putExtra("source_id", source);
      startActivity(intent);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null)
    {
      // Absent arguments leave userId 0 and showActive false.
      userId = args.getInt("user_id", 0);
      showActive = args.getBoolean("show_active");
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_items_profile, container, false);
    emptyText = ((TextView)view.findViewById(R.id.txt_no_items_profile));
    emptyText.setText(showActive ? R.string.no_items_for_sale : R.string.no_items_sold);
    
    // Runs before the adapter exists; queryItems does not touch it, and the adapter is set below
    // before any layout calls the span lookup.
    queryItems(null);
    RecyclerView list = (RecyclerView)view.findViewById(R.id.gridview_items);
    
    GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
    {
      @Override
      public int getSpanSize(int position) {
        int i;
        // view type 3 takes both columns
        switch (adapter.getItemViewType(position))
        {
        case 3: 
          i = 2;
          break;
        default: 
          i = 1;
        }
        return i;
      }
    });
    FragmentActivity activity = getActivity();
    adapter = new ItemListAdapter(activity, this, true, ((BaseActivity)activity).getAppDependencies());
    list.setAdapter(adapter);
    setupList(list, manager);
    return view;
  }
  
  @Override
  protected void loadMore()
  {
    if (!loadingMore)
    {
      loadingMore = true;
      queryItems(adapter.getScrollId());
    }
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    if (id == 1) {
      String selection = "key = '" + queryKey + "' AND ";
      // Example: with showActive true the selection ends in "status NOT LIKE 'SOLD' ", so every
      // status but SOLD is shown; with false only SOLD rows are.
      selection = showActive ? selection + "status NOT LIKE 'SOLD' " : selection + "status LIKE 'SOLD' ";
      return new CursorLoader(getActivity(), DataContract.ListResult.contentUri, ItemListAdapter.ITEM_PROJECTION, selection, null, "list_results._id ASC");
    }
    return null;
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    if (loader.getId() == 1)
    {
      this.adapter.swapCursor(cursor);
      // An empty result shows the text and leaves loadingMore as it was; the flag clears only when
      // rows exist and a scroll id remains, so the last page stops paging.
      if (this.adapter.getItemCount() <= 0)
      {
        this.emptyText.setVisibility(View.VISIBLE);
      }
      else
      {
        this.emptyText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(this.adapter.getScrollId())) {
          this.loadingMore = false;
        }
      }
    }
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    if (loader.getId() == 1) {
      this.adapter.swapCursor(null);
    }
  }
  
  private void queryItems(String scrollId)
  {
    // showActive feeds the three Boolean arguments and the last one; their meaning lies in
    // HomeItemsTask.
    HomeItemsTask task = new HomeItemsTask(getActivity(), null, userId, scrollId, Boolean.valueOf(!showActive), Boolean.valueOf(!showActive), Boolean.valueOf(showActive), showActive);
    // Only the first call sets the key and restarts loader 1 so it filters on it; later pages
    // reuse the same key.
    if (queryKey == null)
    {
      queryKey = task.getQuery();
      getLoaderManager().restartLoader(1, null, this);
    }
    task.execute();
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    getLoaderManager().initLoader(1, null, this);
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Restarting requeries on every resume, so rows changed while the fragment was paused show up.
    getLoaderManager().restartLoader(1, null, this);
  }
  
  @Override
  public void onAction(int requestCode, Bundle extras)
  {
    // 3 is the code onClickLike passes to DialogManager.
    if (requestCode == 3)
    {
      FragmentActivity activity = getActivity();
      if (activity != null)
      {
        int favorites = extras.getInt("extra_favorites");
        int itemId = extras.getInt("extra_item_id");
        boolean favorited = extras.getBoolean("extra_favorited");
        boolean doubleTap = extras.getBoolean("extra_double_tap");
        String sourceId = extras.getString("extra_source_id");
        // The source label is "Double_Click" for a double tap and "List" otherwise.
        FavoriteTask favoriteTask = new FavoriteTask(activity, itemId, favorited, favorites, doubleTap ? "Double_Click" : "List", sourceId);
        favoriteTask.execute();
      }
    }
  }

  @Override
  public void onClickLike(int itemId, boolean favorited, int favorites, boolean doubleTap, String sourceId)
  {
    // The five values reach onAction under these keys, which must match the reads there.
    Bundle extras = new Bundle(5);
    extras.putInt("extra_item_id", itemId);
    extras.putBoolean("extra_favorited", favorited);
    extras.putInt("extra_favorites", favorites);
    extras.putBoolean("extra_double_tap", doubleTap);
    extras.putString("extra_source_id", sourceId);

    // This fragment is passed as the launch callback that receives request code 3.
    DialogManager.getInstance().startLike(getActivity(), this, 3, extras);
  }
  
}
