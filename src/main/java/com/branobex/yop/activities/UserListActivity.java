/*
 * Shows a list of users, either the people one user follows, that user's followers, or the results
 * of a user search, read through a CursorLoader from the user_list_results rows whose key equals
 * cacheKey. onCreate picks the list type from the intent, sets cacheKey and the empty-state texts,
 * starts a UserListLoader at once for follow lists, and starts the cursor loader; onCursorLoaded
 * feeds the adapter and chooses between the list and an empty view. Scrolling near the end asks
 * for the adapter's next page, with the loadingMore and loadFinished flags, updated in
 * onCursorLoaded and the ApiTaskCallback methods, preventing repeat page requests and an early
 * empty state. Follow actions go through a DialogManager dialog whose result in onAction decides
 * whether to block, confirm an unfollow, or follow.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.Analytics;
import unnamed.BaseActivity;
import unnamed.BlockUserTask;
import android.support.v4.content.ContextCompat;
import unnamed.DialogManager;
import unnamed.FollowTask;
import unnamed.ApiTaskCallback;
import unnamed.UnfollowUserDialog;
import unnamed.UserListAdapter;
import unnamed.UserListLoader;
import unnamed.DataContract;

public class UserListActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        UserListAdapter.UserFollowListener,
        ApiTaskCallback, DialogManager.ActivityLaunchCallback {

    @Override
    protected String getScreenName() {
        // The name depends on listType and isOwnProfile, both set in onCreate, so it is only
        // meaningful after onCreate has run.
        String screenName = null;
        switch (listType) {
            case FOLLOWING:
                screenName = (isOwnProfile ? "MyFollowing" : "OtherFollowing");
                break;
            case FOLLOWERS:
                screenName = (isOwnProfile ? "MyFollowers" : "OtherFollowers");
                break;
            case SEARCH:
                screenName = "SearchUser";
                break;
        }
        return screenName;
    }

    /**
     * Columns requested by the CursorLoader; names carry their table prefix because the query
     * reads fields from both users and user_list_results.
     */
    public static final String[] PROJECTION = {
            "users._id",
            "users.username",
            "users.photo",
            "users.is_following",
            "users.first",
            "users.last",
            "users.blocked",
            "user_list_results.source_type",
            "user_list_results.result_id",
            "user_list_results.scroll",
            "users.source_id"
    };

    private UserListAdapter adapter;
    private SearchView searchView;
    private UserListLoader.ListType listType;
    /**
     * Value of the key column that selects which stored result set is shown: userId plus
     * "following", userId plus "followers", or "search".
     */
    private String cacheKey;
    private String searchQuery;
    private int userId;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyUserLayout;
    private View emptyFollowLayout;
    /**
     * True while a next-page request is outstanding; loadMore does nothing while it is set.
     */
    private boolean loadingMore = false;
    /**
     * Set by onSuccess and onError; until one of them has run, an empty cursor does not show the
     * empty state, so a list that is still loading is not presented as empty.
     */
    private boolean loadFinished;
    private boolean isOwnProfile;
    private TextView emptyTitle;
    private TextView emptyMessage;
    private TextView followButton;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        userId = getIntent().getIntExtra("EXTRA_USER_ID", -1);
        // The list counts as the user's own when AppPreferences.getUserId matches userId.
        isOwnProfile = AppPreferences.getUserId(this) == userId;
        // EXTRA_TYPE 1 means following and 2 means followers; any other value, including the -1
        // default for a missing extra, opens a search list.
        switch (getIntent().getIntExtra("EXTRA_TYPE", -1)) {
            case 1:
                listType = UserListLoader.ListType.FOLLOWING;
                break;
            case 2:
                listType = UserListLoader.ListType.FOLLOWERS;
                break;
            default:
                listType = UserListLoader.ListType.SEARCH;
                break;
        }

        adapter = new UserListAdapter(this, this);
        ListView listView = (ListView) findViewById(R.id.lst_user);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The adapter's row id is used as the user id to open; openProfile ignores taps on
                // the signed-in user.
                openProfile((int) id);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_users);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4);

        emptyFollowLayout = findViewById(R.id.lyt_follow_empty);
        emptyUserLayout = findViewById(R.id.lyt_user_empty);
        ImageView bkgImage = (ImageView) findViewById(R.id.img_bkg_empty);
        ImageView followImage = (ImageView) findViewById(R.id.img_empty_follow);
        // These locals shadow the fields of the same names: the locals are the texts of the
        // follow-empty layout set up below, while the fields hold the user-empty layout texts that
        // onCursorLoaded rewrites for an empty search.
        TextView emptyTitle = (TextView) findViewById(R.id.txt_follow_title);
        TextView emptyMessage = (TextView) findViewById(R.id.txt_follow_msg);
        this.emptyTitle = (TextView) findViewById(R.id.txt_follow_title_user);
        this.emptyMessage = (TextView) findViewById(R.id.txt_follow_msg_user);
        followButton = (TextView) findViewById(R.id.btn_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button follows the user whose list is shown, passing following=true through
                // the same dialog path as list rows, and switches to the "following" look at once
                // without waiting for the request.
                onClickFollow(userId, true, false, null, null, null);
                followButton.setBackgroundResource(R.drawable.follow_red_pressed);
                followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(UserListActivity.this, R.drawable.icn_following), null, null, null);
                followButton.setText(R.string.following_user);
                followButton.setTextColor(ContextCompat.getColor(UserListActivity.this, R.color.white));
            }
        });

        switch (listType) {
            case FOLLOWING:
                cacheKey = "" + userId + "following";
                setActionBarTitle(getString(R.string.following));
                // The following list never shows the follow button; the followers list shows it
                // only on another user's profile.
                followButton.setVisibility(View.GONE);
                bkgImage.setImageResource(R.drawable.bkg_empty);
                followImage.setImageResource(R.drawable.empty_following);
                if (isOwnProfile) {
                    emptyTitle.setText(R.string.no_following_title_me);
                    emptyMessage.setText(R.string.no_following_msg_me);
                } else {
                    emptyTitle.setText(R.string.no_following_title);
                    emptyMessage.setText(R.string.no_following_msg);
                }
                break;
            case FOLLOWERS:
                cacheKey = "" + userId + "followers";
                setActionBarTitle(getString(R.string.followers));
                bkgImage.setImageResource(R.drawable.bkg_empty);
                followImage.setImageResource(R.drawable.empty_followers);
                if (isOwnProfile) {
                    emptyTitle.setText(R.string.no_followers_title_me);
                    emptyMessage.setText(R.string.no_followers_msg_me);
                    followButton.setVisibility(View.GONE);
                } else {
                    emptyTitle.setText(R.string.no_followers_title);
                    emptyMessage.setText(R.string.no_followers_msg);
                    followButton.setVisibility(View.VISIBLE);
                }
                break;
            case SEARCH:
                cacheKey = "search";
                // Old search rows are deleted up front, so a search list starts empty until a
                // query is submitted.
                getContentResolver().delete(DataContract.UserListResult.contentUri,
                        "key=?",
                        new String[]{cacheKey});
                emptyTitle.setText("");
                emptyMessage.setText("");
                break;
        }

        if (listType != UserListLoader.ListType.SEARCH) {
            // Follow lists request their first page right away with offset -1; a search list waits
            // for a submitted query.
            new UserListLoader(UserListActivity.this, this, userId, listType, -1).loadUsers();
        }

        listView.setAdapter(adapter);
        // Loader id 0 is the only one onCreateLoader handles; any other id gets null.
        getLoaderManager().initLoader(0, null, this);
    }

    private void initSearchView() {
        // Reads from menu, so this only works after onCreateOptionsMenu has stored the menu and
        // inflated the search item.
        searchView = (SearchView) menu.findItem(R.id.searchView_action_bar_user).getActionView();
        if (listType == UserListLoader.ListType.SEARCH) {
            searchView.setQueryHint(getString(R.string.search));
            cacheKey = "search";
            setActionBarTitle(searchQuery);
            // The field is expanded immediately so the user can type without tapping the search
            // icon, and a previous searchQuery is restored into it below.
            searchView.onActionViewExpanded();
            searchView.setIconifiedByDefault(true);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.onActionViewExpanded();
                    searchView.setIconifiedByDefault(true);
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the default handling; a search starts only
                    // on submit.
                    return false;
                }
            });
            if (searchQuery != null)
                searchView.setQuery(searchQuery, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        if (listType == UserListLoader.ListType.SEARCH) {
            getMenuInflater().inflate(R.menu.user_list_search, menu);
            initSearchView();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home behaves like back, and the search item is consumed without further action; every
        // other item goes to the base class.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id != R.id.searchView_action_bar_user) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarting on each resume re-runs the query, so rows written while the activity was in
        // the background appear on return.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onBackPressed() {
        // While the search field is expanded, back closes the whole activity instead of collapsing
        // the field.
        if (searchView != null && !searchView.isIconified())
            finish();
        else
            super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                // Selects the rows whose key equals cacheKey, ordered by result_id ascending.
                loader = new CursorLoader(this,
                        DataContract.UserListResult.contentUri,
                        PROJECTION,
                        "key = '" + cacheKey + "'",
                        null,
                        "result_id ASC"
                );
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onCursorLoaded(loader, (Cursor) o);
    }

    /**
     * An empty cursor shows the empty state only once loadFinished is set. With a search query the
     * user-empty layout shows the query in its title while the list stays visible; otherwise the
     * user-empty layout replaces the list. For a non-empty cursor, loadingMore is cleared only
     * when the adapter reports isLoadingAtEnd, which allows the next page request.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            swipeRefresh.setRefreshing(false);
            adapter.swapCursor(data);
            int count = adapter.getCount();
            swipeRefresh.setVisibility(View.VISIBLE);
            if (count == 0 && loadFinished) {
                if (searchQuery != null) {
                    emptyTitle.setText(String.format(getString(R.string.empty_search_user_title), searchQuery));
                    emptyMessage.setText(R.string.empty_search_user_msg);
                    followButton.setVisibility(View.GONE);
                    emptyFollowLayout.setVisibility(View.GONE);
                    emptyUserLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyUserLayout.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                }
            } else {
                swipeRefresh.setVisibility(View.VISIBLE);
                emptyUserLayout.setVisibility(View.GONE);
                if (adapter.isLoadingAtEnd())
                    loadingMore = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's cursor when the loader is reset.
        adapter.swapCursor(null);
    }

    private void search(String query) {
        // The query is stored so onCursorLoaded and later page loads reuse it; offset -1 asks for
        // the first page, and the refresh spinner stays on until onCursorLoaded turns it off.
        if (query.length() >= 0) {
            searchQuery = query;
            new UserListLoader(UserListActivity.this, this, query, -1).loadUsers();
            swipeRefresh.setRefreshing(true);
            loadingMore = false;
        }
    }

    private void openProfile (int id) {
        // Tapping the signed-in user's own row opens nothing.
        if (AppPreferences.getUserId(this) != id) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("idUser", id);
            startActivity(intent);
        }
    }

    @Override
    public void onClickFollow(int userId, boolean following, boolean blocked, String photo, String first, String sourceId) {
        // The arguments are packed under the same keys that onAction reads back when dialog code 5
        // reports its result.
        Bundle bundle = new Bundle(6);
        bundle.putInt("extra_user_id", userId);
        bundle.putBoolean("follow_user", following);
        bundle.putBoolean("blocked_user", blocked);
        bundle.putString("avatar_url", photo);
        bundle.putString("username", first);
        bundle.putString("extra_source_id", sourceId);
        DialogManager.getInstance().launch(this, this, 5, bundle);
    }

    @Override
    public void onRefresh() {
        loadingMore = false;
        // Offset -1 reloads from the first page, the same value used for the first load in
        // onCreate.
        loadUsers(-1);
        Analytics.trackEvent(this, "App", "Refresh");
    }

    private void loadUsers(int offset) {
        if (listType == UserListLoader.ListType.SEARCH)
            new UserListLoader(this, this, searchQuery, offset).loadUsers();
        else
            new UserListLoader(this, this, userId, listType, offset).loadUsers();
    }

    private void loadMore() {
        if (!loadingMore) {
            loadingMore = true;
            // The adapter supplies the offset of the next page; loadingMore stays set until
            // onCursorLoaded or onError clears it.
            loadUsers(adapter.getNextPageId());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first=10, visible=8, total=20 gives lastInScreen=19 and 20-19=1 < 4, and 8 <
        // 20, so loadMore runs. onScroll fires repeatedly while scrolling, and the loadingMore
        // guard in loadMore keeps this to one request at a time.
        int lastInScreen = firstVisibleItem + 1 + visibleItemCount;
        boolean notYetReachedBottom = totalItemCount - lastInScreen < 4;
        boolean hasMoreItems = visibleItemCount < totalItemCount;
        if (notYetReachedBottom && hasMoreItems) {
            loadMore();
        }
    }

    @Override
    public void onAction(int dialogCode, Bundle bundle) {
        // Dialog code 5 is the follow dialog launched from onClickFollow. A blocked user gets a
        // BlockUserTask, a false follow flag opens UnfollowUserDialog to confirm, and otherwise
        // FollowTask runs at once. The local userId is the user from the dialog bundle, not the
        // field.
        if (dialogCode == 5) {
            boolean following = bundle.getBoolean("follow_user");
            boolean blocked = bundle.getBoolean("blocked_user");
            String avatarUrl = bundle.getString("avatar_url");
            String username = bundle.getString("username");
            String sourceId = bundle.getString("extra_source_id");
            int userId = bundle.getInt("extra_user_id");
            if (blocked) {
                new BlockUserTask(this, userId, false).execute();
            } else if (!following) {
                UnfollowUserDialog dialog = new UnfollowUserDialog();
                dialog.setUserInfo(avatarUrl, username, userId, sourceId);
                dialog.show(getFragmentManager(), "Dialog");
            } else {
                new FollowTask(this, userId, true, sourceId).execute();
            }
        }
    }

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        // Any successful request, whatever its code, marks loading finished; loadingMore is
        // cleared in onCursorLoaded instead.
        loadFinished = true;
    }

    @Override
    public void onError(int requestCode, String errorCode) {
        // An error also clears loadingMore, so further scrolling can request the page again.
        loadFinished = true;
        loadingMore = false;
    }

}
