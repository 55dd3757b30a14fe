package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.branobex.yop.activities.MgmShareActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.UserListActivity;

import java.util.Arrays;

/**
 * Friends screen listing users found through Facebook and phone contacts. Rows come from local
 * UserListResult data through loader 0. UserListImports started on refresh and on scroll fill that
 * data. The class is also the ApiTaskCallback for social connect and contacts upload, and the
 * DialogManager launch callback.
 */
public class FindFriendsFragment extends InfiniteScrollFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        FriendsAdapter.FriendsListener, ApiTaskCallback,
        DialogManager.ActivityLaunchCallback {

    private FriendsAdapter adapter;
    private CallbackManager callbackManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Paging guard kept apart from the inherited loadingMore. It is set when a page import starts
     * and cleared on refresh or when the row count lands on a page boundary.
     */
    private boolean loadingMore2 = false;
    private String contactsSourceKey;
    private boolean localLoadDone = false;

    /**
     * The first import starts here, before any view exists. onRefresh only resets the paging
     * guard, starts an import and logs an event, so it needs no views. The Refresh event is
     * therefore also logged on every creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create callback manager to handle on activity results
        // from Facebook
        callbackManager = CallbackManager.Factory.create();

        // Start loading of friends data
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the list fragment view
        View view = inflater.inflate(R.layout.fragment_find_friends_custom, container, false);

        // Get the refresh view
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_custom_users);
        refreshLayout.setOnRefreshListener(this);
        AppUtils.styleRefreshLayout(getResources(), refreshLayout, false);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.lst_personal_friends);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        adapter = new FriendsAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        // Attaches the scroll listener that calls loadMore near the end of the list.
        setupList(listView, layoutManager);

        // Display a loading spinner while fetching content
        localLoadDone = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared again only in onLoadFinished for loader 0.
                if (!localLoadDone) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }, 300);

        // Show social connect actions if the user is not connected
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Hidden means the connect row is not shown; a present, unexpired token counts as
        // connected.
        adapter.setFacebookHidden(token != null && !token.isExpired());
        boolean contactsPermitted = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        adapter.setContactsHidden(contactsPermitted);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must be set before loader 0 is created, because onCreateLoader builds its selection from
        // this key.
        contactsSourceKey = "facebook_and_phone_contacts";

        // Create loaders for local data
        getLoaderManager().initLoader(0, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload when returning to the screen
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Analytics.trackScreen(this, "FindFriends_personalized");
        }
    }

    /** BEGIN Loader handling for local data **/

    // Returns a loader to fill the user list
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is served; any other id gets no loader.
        return (id == 0) ? new CursorLoader(getActivity(),
                DataContract.UserListResult.contentUri, UserListActivity.PROJECTION,
                "key = '" + contactsSourceKey + "'", null, null) : null;
    }

    // Reloads item data when the loader finishes
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            localLoadDone = true;
            refreshLayout.setRefreshing(false);
            adapter.changeCursor(cursor);

            // Unlocks paging only on a full page boundary. The count must be a multiple of 30 or
            // one more than a multiple. For example, 30 or 31 unlock but 32 does not, since the
            // decrement runs only when the first test fails. Otherwise the guard stays set until
            // the next refresh.
            int count = cursor.getCount();
            if (count > 0 && (count % 30 == 0 || --count % 30 == 0)) {
                loadingMore2 = false;
            }
        }
    }

    // Release Cursor to free resources
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can close it.
        adapter.changeCursor(null);
    }

    /** END Loader handling for local data **/

    /** BEGIN Implementation of FriendsAdapter.FriendsListener **/

    @Override
    public void onClickUser(int userId, String sourceId) {
        // No profile is opened when userId equals the value from getUserId.
        if (AppPreferences.getUserId(getActivity()) != userId) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("idUser", userId);
            intent.putExtra("sourceId", sourceId);
            startActivity(intent);
        }
    }

    @Override
    public void onClickFollow(int userId, boolean follow, boolean blocked,
                              String profilePic, String fullname, String sourceId) {
        // Capacity matches the six values put; onDialogResult reads these same keys back.
        Bundle data = new Bundle(6);
        data.putInt("extra_user_id", userId);
        data.putBoolean("follow_user", follow);
        data.putBoolean("blocked_user", blocked);
        data.putString("avatar_url", profilePic);
        data.putString("username", fullname);
        data.putString("extra_source_id", sourceId);
        DialogManager.getInstance().showDialog(getActivity(), this,
                5, data);
    }

    @Override
    public void onAction(int id, Bundle data) {
        // blocked is checked first and wins over follow. Otherwise, unfollowing asks for
        // confirmation while following runs at once.
        if (id == 5) {
            // Obtain shared stuff
            boolean follow = data.getBoolean("follow_user");
            boolean blocked = data.getBoolean("blocked_user");
            String profilePic = data.getString("avatar_url");
            String fullname = data.getString("username");
            int userId = data.getInt("extra_user_id");

            // Blocked users are handled by the block task
            if (blocked) {
                new BlockUserTask(getActivity(), userId, false).execute();
            } else if (!follow) {
                UnfollowUserDialog unfollowDialog = new UnfollowUserDialog();
                unfollowDialog.setUserInfo(profilePic, fullname, userId,
                        data.getString("extra_source_id"));
                unfollowDialog.show(getActivity().getFragmentManager(),
                        "Dialog");
            } else {
                new FollowTask(getActivity(), userId, true,
                        data.getString("extra_source_id"))
                        .execute();
            }
        }
    }

    /** END Implementation of FriendsAdapter.FriendsListener **/

    /** BEGIN Implementation of FB/Contacts import tasks and callbacks **/

    private void startFriendsImport(int offset) {
        // -1 starts a fresh import; loadMore passes the adapter's next offset instead.
        new UserListLoader(null, getActivity(), -1,
                UserListLoader.ListType.FACEBOOK_AND_CONTACTS, offset).loadUsers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback registered
        // in loginWithFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        // Only request codes 7 and 23 restart the import from the start; other results are
        // ignored.
        if (requestCode == 7
                || requestCode == 23) {
            startFriendsImport(-1);
        }
    }

    @Override
    public void onError(int requestCode, String error) {

    }

    /** END Implementation of FB/Contacts import tasks and callbacks **/


    /** BEGIN implementation of special callbacks **/
    @Override
    public void onFindFacebookFriendsClicked() {
        // Start the facebook login button and register the callback handler
        LoginButton button = new LoginButton(getActivity());
        // Routes the login activity result to this fragment's onActivityResult, which hands it to
        // callbackManager.
        button.setFragment(FindFriendsFragment.this);
        button.setReadPermissions(Arrays.asList("public_profile",
                "user_birthday", "email", "user_friends"));
        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The connect row is hidden as soon as login succeeds, before the connect request
                // finishes.
                adapter.setFacebookHidden(true);
                new SocialConnectTask(FindFriendsFragment.this, getActivity(),
                        1,
                        loginResult.getAccessToken().getToken()).runRequest();
            }

            // Nothing to do on cancel or error
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // The button is never added to a layout; clicking it starts the login flow directly.
        button.performClick();
    }

    @Override
    public void onFindContactsClicked() {
        // Request code 3 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_CONTACTS},
                3);
    }

    private void syncContacts() {
        // Checked again because the permission can be revoked between request and upload.
        if (PermissionUtils.hasContactsPermission(getActivity())) {
            new ContactsUploader(getActivity(), this).upload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Handle the result of the contacts permission request
            if (grantResults.length > 0) {
                // An empty result, from an interrupted request, changes nothing.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user endorsed the app's request to read contacts, so
                    // go ahead and import them into the app
                    adapter.setContactsHidden(true);
                    syncContacts();
                } else {
                    // The user denied the permissions request
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_CONTACTS)) {
                        // If shouldShowRequestPermissionRationale comes back false, we can
                        // assume the user has ticked the "don't ask me again option" when
                        // denying the last request, in which case we must send them to
                        // the Application Settings page so they can grant this permission
                        // manually from within the system-provided UI.

                        if (PreferenceStore.isContactsPermRejected(getActivity())) {
                            // They have rejected the contacts permission more than once
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + "com.branobex.yop");
                            intent.setData(uri);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            // They have rejected it for the first time, we'll just save the
                            // state to check it again on the next request
                            PreferenceStore.setContactsPermRejected(getActivity());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onInviteFriendsClicked() {
        startActivity(new Intent(getActivity(), MgmShareActivity.class));
    }

    /** END implementation of special callbacks **/

    /** BEGIN refresh handling **/

    @Override
    public void onRefresh() {
        // Reset so paging works again even if the last page ended off a boundary.
        loadingMore2 = false;
        startFriendsImport(-1);
        Analytics.logEvent(getActivity(), "App", "Refresh");
    }

    @Override
    protected void loadMore() {
        // Ignores calls while a page import is pending; the scroll listener calls this repeatedly
        // near the end.
        if (!loadingMore2) {
            loadingMore2 = true;
            startFriendsImport(adapter.getLastItemId());
        }
    }

    /** END refresh handling **/
}
