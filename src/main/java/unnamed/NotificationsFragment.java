/*
 * The list shows whatever loader 0 reads from the notification content URI, and the fetch tasks
 * only report success or failure back here. The first page uses page key -1. Each later page uses
 * the adapter's last page key and starts only when the user scrolls near the bottom and the feed
 * ends in the loading row. The loading flag keeps a second next-page fetch from starting while one
 * is in flight. Taps on rows come back through the NotificationListener methods and open other
 * screens.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.ReviewsActivity;
import com.branobex.yop.activities.ViewBankSlipActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.base.activities.WebActivity;

/**
 * The activity feed of the home drawer: new followers, ratings, Yop cash, friends, bank slips and
 * shipments. Every refresh fetches the first page again (which also marks the feed read), and
 * scrolling near the end fetches the next one.
 */
public class NotificationsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, ApiTaskCallback,
        NotificationAdapter.ActivityFeedAdapter.NotificationListener
{

    /**
     * The column order NotificationAdapter.ActivityFeedAdapter reads by index.
     */
    public static final String[] columns = {
            "notification_center_activity._id",             //0
            "notification_center_activity.user_id",         //1 user id
            "users.username",                               //2 name
            "users.photo",                                  //3 avatar
            "users.is_following",                           //4 following flag
            "item_images.url",                              //5 item image
            "notification_center_activity.result_id",       //6 page key
            "notification_center_activity.type",            //7 type
            "notification_center_activity.date",            //8 date
            "notification_center_activity.money",           //9 amount
            "notification_center_activity.days_to_expire",  //10 days
            "notification_center_activity.unread",          //11 unread flag
            "notification_center_activity.description",     //12 title
            "notification_center_activity.uri",             //13 bank slip address
            "notification_center_activity.expiration",      //14 bank slip expiration
            "notification_center_activity.item_id",         //15 item bought with the slip
            "notification_center_activity.tracking_number", //16 tracking code
            "notification_center_activity.total",           //17 amount received
            "notification_center_activity.slip_number",     //18 bank slip number
    };

    /**
     * Created in onCreateView and given this fragment as its listener; it reads each cursor row by
     * the indexes in columns.
     */
    private NotificationAdapter.ActivityFeedAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set when a next-page fetch starts, and cleared by a failure or by new data that still ends
     * in the loading row.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackScreen(this, "notifications");
        // swipeRefresh is still null at this point, so the first fetch runs without the spinner.
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        adapter = new NotificationAdapter.ActivityFeedAdapter(getActivity(), this);

        ListView listView = (ListView) rootView.findViewById(R.id.lst_notifications);
        listView.setEmptyView(rootView.findViewById(R.id.txt_notifications_empty));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_notifications);
        swipeRefresh.setOnRefreshListener(this);
        AppUtils.styleRefreshLayout(getResources(), swipeRefresh, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 delivers its cursor to onLoadFinished; onCreateView has already created the
        // adapter by this point.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * There is no selection, so every stored feed row is listed in result_id order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loading row (result_id Integer.MAX_VALUE) sorts last.
        return new CursorLoader(getActivity(), DataContract.NotificationCenterActivity.contentUri, columns,
                null, null, "notification_center_activity.result_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The LoaderManager owns the old cursor, so it is swapped out, not closed.
        adapter.swapCursor(data);
        // If the feed still ends in the loading row after new data, the previous page has arrived
        // and another may be asked for.
        if (adapter.isLoadingAtEnd())
            loading = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onRefresh()
    {
        // The null check is needed because onCreate calls this before onCreateView has made the
        // view.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        // Page key -1 asks for the first page.
        new ActivityFeedTask(getActivity(), this, -1).execute();
    }

    @Override
    public void onSuccess(int code, Bundle result)
    {
        // The list is not touched here; new rows reach it only through the loader.
        stopRefreshing();
    }

    @Override
    public void onError(int code, String error)
    {
        // A failed page can be asked for again by scrolling.
        loading = false;
        stopRefreshing();
    }

    private void stopRefreshing()
    {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The list must have more than 4 rows, and fewer than 4 of them may remain below the
        // visible ones. For example, with 20 rows, the first visible at 14 and 3 visible, 20 - 17
        // = 3, so the next page is loaded.
        if (totalItemCount > 4 && (totalItemCount - (firstVisibleItem + visibleItemCount)) < 4) {
            loadMore();
        }
    }

    private void loadMore()
    {
        // Only a feed that ends in the loading row has a next page.
        if (!loading && adapter.isLoadingAtEnd()) {
            // This is the page key of the last row before the loading row.
            int lastPageKey = adapter.getLastPageKey();
            // A key of zero or less means there is nothing to continue from, so no fetch is made.
            if (lastPageKey > 0) {
                // The flag is set before the task starts, so scroll events during the fetch cannot
                // start a duplicate.
                loading = true;
                new ActivityFeedTask(getActivity(), this, lastPageKey).execute();
            }
        }
    }

    // Taps inside the feed

    @Override
    public void onItemClick(int userId)
    {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        // The profile screen reads the user under "idUser".
        intent.putExtra("idUser", userId);
        startActivity(intent);
    }

    @Override
    public void onItemClick(String itemCode)
    {
        // The bank slip address from the row is passed as "extra_url".
        Intent intent = new Intent(getActivity(), ViewBankSlipActivity.class);
        intent.putExtra("extra_url", itemCode);
        startActivity(intent);
    }

    @Override
    public void onYopCashClick()
    {
        // The title changes only when the host is a BaseActivity.
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).setActionBarTitle(R.string.my_money_title);
        // The money screen replaces the container content, and the "Home" back-stack entry lets
        // back return to the feed.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new MyMoneyFragment(), "MyMoney")
                .addToBackStack("Home")
                .commit();
    }

    @Override
    public void onClickFollow(int userId, boolean newState, String avatarUrl, String username)
    {
        // Following is immediate; unfollowing asks first.
        if (newState) {
            new FollowTask(getActivity(), userId, true, null).execute();
        } else {
            UnfollowUserDialog dialog = new UnfollowUserDialog();
            dialog.setUserInfo(avatarUrl, username, userId, null);
            // The dialog goes on the activity's framework FragmentManager, not this support
            // fragment's.
            dialog.show(getActivity().getFragmentManager(), "Dialog");
        }
    }

    @Override
    public void onRatingClick(int userId)
    {
        Intent intent = new Intent(getActivity(), ReviewsActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    @Override
    public void onShippingClick(String trackingUrl)
    {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        // The tracking value is passed under "tracking_number", with the tag the web screen
        // reports to analytics.
        intent.putExtra("tracking_number", trackingUrl);
        intent.putExtra("analytics_tag", "TrackingShipment");
        startActivity(intent);
    }

    @Override
    public void onBankSlipClick(int bankSlipId)
    {
        // An expired slip: the item is opened to be bought again.
        Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
        // The slip's id is sent as "item_id", the item the expired slip was for.
        intent.putExtra("item_id", bankSlipId);
        startActivity(intent);
    }
}
