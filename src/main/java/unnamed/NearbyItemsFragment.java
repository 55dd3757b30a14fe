/*
 * Shows items near the device in a three-column grid and asks for fine location access when it is
 * missing. onRefresh checks the permission, fetches and caches the last known location, then runs
 * a HomeItemsTask with a nearby query. The list itself is filled by loader 0, which reads
 * list-result rows stored under the nearest-sort key and swaps them into the adapter. Paging runs
 * the same task with the adapter's scroll id and is guarded by the inherited loadingMore flag.
 * Without permission, a prompt inflated from a ViewStub offers a button that requests access, and
 * a repeated denial with no rationale sends the user to the app's settings page.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.util.CARecyclerView;

public class NearbyItemsFragment
  extends BaseItemFragment
  implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ApiTaskCallback
{
  private ItemListAdapter adapter;
  /**
   * Fixed for the fragment's life; the loader selects only rows whose key equals this value.
   */
  private final String queryKey = HomeItemsTask.nearestSortQuery();
  private CARecyclerView recyclerView;
  private ViewStub emptyStub;
  private View emptyView;
  private Location location;
  private FusedLocationProviderClient locationClient;
  /**
   * The HomeFragment holding this page; it is told when the location prompt shows. Null while
   * detached or when the page lives elsewhere.
   */
  private HomeFragment callback;
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    Fragment parent = getParentFragment();
    // Any other parent, or none, leaves callback null, so each later use checks for null first.
    callback = parent instanceof HomeFragment ? (HomeFragment) parent : null;
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    callback = null;
  }
  
  public NearbyItemsFragment() {}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_near_by, container, false);
    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
    AppUtils.applyColors(getResources(), refreshLayout, true);
    
    recyclerView = ((CARecyclerView)view.findViewById(R.id.gridview_items));
    recyclerView.setRefreshLayout(refreshLayout, this);
    recyclerView.setHasFixedSize(true);
    
    FragmentActivity activity = getActivity();
    // The cast requires the host activity to be a BaseActivity; any other host throws
    // ClassCastException here.
    adapter = new ItemListAdapter(activity, this, false, true, false, ((BaseActivity)activity).getAppDependencies());
    
    // Example: a row of view type 3 gets span 3 and fills a line by itself, while other rows get
    // span 1 and sit three to a line.
    GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
    {
      @Override
      public int getSpanSize(int position)
      {
        int spanSize;
        // view type 3 takes all three columns
        switch (adapter.getItemViewType(position))
        {
        case 3: 
          spanSize = 3;
          break;
        default: 
          spanSize = 1;
        }
        return spanSize;
      }
    });
    setupList(recyclerView, manager);
    recyclerView.setAdapter(adapter);
    
    emptyStub = ((ViewStub)view.findViewById(R.id.stub_empty_nearby));
    // A fresh view hierarchy holds an uninflated stub, so any prompt reference from an earlier
    // view is dropped.
    emptyView = null;
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Created before onRefresh, which needs it whenever no location is cached yet; the refresh
    // also starts before loader 0 is created.
    locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    onRefresh();
    getLoaderManager().initLoader(0, null, this);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    getLoaderManager().restartLoader(0, null, this);
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    if (isVisibleToUser) {
      Analytics.trackScreen(this, "NearYou");
    }
    if ((isVisibleToUser) && (callback != null)) {
      // The prompt is on screen only once it has been inflated and while it is not hidden.
      callback.setEmptyVisible((emptyView != null) && (emptyView.getVisibility() == View.VISIBLE));
    }
    super.setUserVisibleHint(isVisibleToUser);
  }
  
  private void showGpsPrompt()
  {
    if (callback != null) {
      callback.setEmptyVisible(true);
    }
    // A ViewStub removes itself from its parent when inflated, so a null parent means the prompt
    // already exists and only the callback above is notified.
    if (emptyStub.getParent() != null)
    {
      emptyStub.setLayoutResource(R.layout.stub_no_gps_enabled);
      View promptView = emptyStub.inflate();
      emptyView = promptView;
      promptView.findViewById(R.id.btn_enable_gps).setOnClickListener(this);
      if (Build.VERSION.SDK_INT >= 18) {
        ((ImageView)promptView.findViewById(R.id.img_no_gps_permission)).setImageResource(R.drawable.img_gps_lq);
      }
    }
  }
  
  private void hideEmptyState()
  {
    // Once the stub is inflated, ViewStub applies this to the inflated prompt instead of to
    // itself.
    emptyStub.setVisibility(View.GONE);
  }
  
  @Override
  protected void loadMore()
  {
    // Prevents overlapping page requests. The flag is cleared in onLoadFinished only when rows
    // exist and a scroll id remains, and in onError; otherwise paging stops.
    if (!loadingMore)
    {
      loadingMore = true;
      loadNearbyItems(adapter.getScrollId());
    }
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    if (id == 0) {
      // Rows come back in ascending _id order; any other loader id gets no loader.
      return new CursorLoader(getActivity(), DataContract.ListResult.contentUri, ItemListAdapter.ITEM_PROJECTION, "key = '" + queryKey + "'", null, "list_results._id ASC");
    }
    return null;
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    if (loader.getId() == 0)
    {
      adapter.swapCursor(cursor);
      if ((adapter.getItemCount() > 0) && (!TextUtils.isEmpty(adapter.getScrollId()))) {
        loadingMore = false;
      }
    }
    // Permission is rechecked on every load, so the prompt follows changes made while the fragment
    // was away, such as in system settings.
    if (!PermissionUtils.hasLocationPermission(this)) {
      showGpsPrompt();
    } else {
      hideEmptyState();
    }
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    if (loader.getId() == 0) {
      adapter.swapCursor(null);
    }
  }
  
  // Loads nearby items when location permission is granted, otherwise shows the GPS prompt.
  @Override
  public void onRefresh()
  {
    if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
    {
      hideEmptyState();
      // A cached location is reused by every later refresh; only a refresh with no location asks
      // the fused provider.
      if (location != null) {
        loadNearbyItems(null);
      } else {
        locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>()
        {
          @Override
          public void onComplete(Task<Location> task)
          {
            // A successful task can still yield null when the device has no last fix, leaving
            // location null so the next refresh asks again; a failed task loads nothing.
            if (task.isSuccessful())
            {
              location = task.getResult();
              loadNearbyItems(null);
            }
          }
        });
      }
    }
    else
    {
      showGpsPrompt();
    }
  }
  
  private void loadNearbyItems(String scrollId)
  {
    FragmentActivity activity = getActivity();
    // getActivity() is null once detached, which can happen before the location callback fires;
    // the request is then skipped.
    if (activity != null)
    {
      HomeItemsTask task = new HomeItemsTask(this, activity, scrollId);
      task.nearbyQuery(location);
      task.execute();
      // The refresh indicator stays on until onSuccess or onError clears it.
      recyclerView.setUpdating(true);
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 2 is the one onClick passes; an empty result array, as from a cancelled request, is
    // ignored.
    if ((requestCode == 2) && (grantResults.length > 0)) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        onRefresh();
        Analytics.trackEvent(getActivity(), "GPSGoogleMaps", "Allow");
      }
      else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
      {
        Analytics.trackEvent(getActivity(), "GPSGoogleMaps", "Decline");
        // With no rationale to show, the first such denial is only recorded in PreferenceStore;
        // the next one opens this app's details page in system settings under request code 1.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_FINE_LOCATION"))
        {
          if (!PreferenceStore.isLocationPermRejected(getActivity()))
          {
            PreferenceStore.setLocationPermRejected(getActivity());
          }
          else
          {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + "com.branobex.yop"));
            intent.addCategory("android.intent.category.DEFAULT");
            startActivityForResult(intent, 1);
          }
        }
      }
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
      // The settings page always answers RESULT_CANCELED, so the permission tells whether
      // location was allowed there.
      if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        Analytics.trackEvent(getActivity(), "GPSGoogleMaps", "Allow");
        onRefresh();
      } else {
        Analytics.trackEvent(getActivity(), "GPSGoogleMaps", "Decline");
      }
    }
  }
  
  @Override
  public void onClick(View view)
  {
    // The button exists only inside the inflated GPS prompt. With access already granted, for
    // example through settings, it refreshes instead of asking.
    if (view.getId() == R.id.btn_enable_gps) {
      if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        onRefresh();
      } else {
        ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 2);
      }
    }
  }
  
  @Override
  public void onSuccess(int id, Bundle result)
  {
    // Only the indicator is cleared here; rows reach the adapter through loader 0.
    recyclerView.setUpdating(false);
  }
  
  @Override
  public void onError(int id, String error)
  {
    recyclerView.setUpdating(false);
    // Clearing the flag lets the next scroll retry the failed page.
    loadingMore = false;
  }
}
