/*
 * Keeps a paged, pull-to-refresh review list in step with stored results. onCreateView builds the
 * list and at once calls onRefresh, which requests the first page with this fragment as the
 * callback. The CursorLoader, started in onActivityCreated and restarted in onResume, queries the
 * rows stored under loaderKey; onLoadFinished swaps them into the adapter and switches between the
 * list and the empty view. Scrolling near the end calls loadMore, which requests the page after
 * the adapter's last item, while loadingMore blocks duplicate requests until a full page of 30 has
 * arrived.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branobex.yop.activities.ProfileActivity;

/**
 * Lists reviews of userId, filtered by the seller/buyer flags. Pages are fetched by
 * RatingsLoadTask and displayed from DataContract.RatingListResult through a CursorLoader.
 */
public class ReviewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, ReviewsAdapter.OnReviewClickListener, ApiTaskCallback {

    /**
     * The adapter receives cursors with these columns, taken from the result, rating and user
     * tables.
     */
    private final static String[] PROJECTION = new String[]{
            "rating_list_results._id",
            "ratings.date",
            "ratings.role",
            "ratings.rating",
            "ratings.comment",
            "users._id",
            "users.username",
            "users.photo",
            "rating_list_results.result_id"
    };

    private ReviewsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private boolean seller;
    private boolean buyer;
    private int userId;
    /**
     * Marks this combination of user and filters among the stored results. It is built in
     * onCreate, so user 42 as seller only gives "42-true-false".
     */
    private String loaderKey;
    private ViewGroup emptyContainer;
    private TextView emptyTitle;
    private TextView emptyMessage;
    private ImageView emptyBackground;
    private ImageView emptyIcon;
    /**
     * True while a next-page request may still be running. loadMore sets it; onRefresh clears it,
     * and so does a load whose row count is a multiple of 30.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true once the first-page request reports success or error, and is never reset. Until
     * then an empty cursor still shows the list rather than the empty view.
     */
    private boolean loadDone;

    public static ReviewsFragment newInstance(boolean seller, boolean buyer, int userId) {
        ReviewsFragment fragment = new ReviewsFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_SELLER", seller);
        args.putBoolean("ARG_BUYER", buyer);
        args.putInt("ARG_USER_ID", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            seller = args.getBoolean("ARG_SELLER", false);
            buyer = args.getBoolean("ARG_BUYER", false);
            userId = args.getInt("ARG_USER_ID", -1);
        }
        // With no arguments, the defaults -1, false and false give the key "-1-false-false".
        loaderKey = userId + "-" + seller + "-" + buyer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reviews, container, false);

        ListView reviewList = (ListView) rootView.findViewById(R.id.lst_reviews);
        emptyContainer = (ViewGroup) rootView.findViewById(R.id.lyt_reviews_empty);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4
        );

        emptyTitle = (TextView) rootView.findViewById(R.id.txt_reviews_empty_title);
        emptyMessage = (TextView) rootView.findViewById(R.id.txt_reviews_empty_msg);
        emptyBackground = (ImageView) rootView.findViewById(R.id.img_bkg_empty);
        emptyIcon = (ImageView) rootView.findViewById(R.id.img_empty_reputation);

        adapter = new ReviewsAdapter(getActivity(), ReviewsFragment.this);
        reviewList.setAdapter(adapter);
        reviewList.setOnScrollListener(this);
        // The first fetch starts here, before the loader is created in onActivityCreated.
        onRefresh();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader on every resume re-runs the query, so rows stored while the screen
        // was away are shown.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows stored under this fragment's key are shown, which keeps lists for other users
        // or filters in the same table apart.
        String where = "key = '" + loaderKey + "'";
        return new CursorLoader(getActivity(), DataContract.RatingListResult.CONTENT_URI, PROJECTION, where, null, "result_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Any finished load ends the spinner, whether it came from a pull, from onCreateView or
        // from loadMore.
        swipeRefresh.setRefreshing(false);
        adapter.swapCursor(cursor);
        if (adapter.getCount() == 0 && loadDone) {
            emptyBackground.setImageResource(R.drawable.bkg_empty);
            emptyIcon.setImageResource(R.drawable.empty_reputation);
            // Uses the "me" texts when userId equals UserPrefs.getUserId.
            if (userId == AppPreferences.getUserId(getActivity())) {
                emptyTitle.setText(getString(R.string.not_reviews_title_me));
                emptyMessage.setText(getString(R.string.not_reviews_msg_me));
            } else {
                emptyTitle.setText(getString(R.string.not_reviews_title));
                emptyMessage.setText(getString(R.string.not_reviews_msg));
            }
            swipeRefresh.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }

        // a full page means more results may follow
        if (adapter.getCount() % 30 == 0) loadingMore = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {
        loadingMore = false;
        // Page -1 asks for the first page, and passing this fragment as the callback is what sets
        // loadDone.
        new RatingsLoadTask(this, getActivity(), seller, buyer, userId, -1).runRequest();
        Analytics.trackEvent(getActivity(), "App", "Refresh");
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 30 rows, the first visible at 20 and 8 visible, 30 - (21 + 8) = 1 is below
        // 2, so a page loads. The second test stops loading when the whole list already fits on
        // screen.
        if ((totalItemCount - ((firstVisibleItem + 1) + visibleItemCount)) < 2 && visibleItemCount < totalItemCount)
            loadMore();
    }

    private void loadPage(int page) {
        // No callback is passed, so follow-up pages never change loadDone.
        new RatingsLoadTask(null, getActivity(), seller, buyer, userId, page).runRequest();
    }

    private void loadMore() {
        if (!loadingMore) {
            loadingMore = true;
            // The adapter's last item id serves as the page argument.
            loadPage(adapter.getLastItemId());
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void onReviewClick(int idUser) {
        // Clicks on the listed user's own entries, or on ids of zero or less, do nothing.
        if (idUser > 0 && idUser != userId) {
            Intent it = new Intent(getActivity(), ProfileActivity.class);
            it.putExtra("idUser", idUser);
            startActivity(it);
        }
    }

    @Override
    public void onSuccess(int requestCode, Bundle resultData) {
        loadDone = true;
    }

    @Override
    public void onError(int requestCode, String errorMessage) {
        loadDone = true;
    }
}
