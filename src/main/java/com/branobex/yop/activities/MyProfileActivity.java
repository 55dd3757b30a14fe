/*
 * Shows a user's profile and handles logout from it. onCreate reads the user id and a source
 * string from the intent, wires the buttons, and starts a remote profile load, a wallet update and
 * cursor loader 0. That loader queries the users row for userId with userProjection, and
 * bindProfile fills the views from the resulting cursor by fixed column index. Logout sends an
 * analytics event and runs LogoutTask with this activity as its callback; success and error both
 * restart HomeActivity in a cleared task. The cover image is fetched off the main thread by
 * BackgroundImageTask.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branobex.yop.base.activities.FullScreenImageActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.Analytics;
import unnamed.R;
import unnamed.BaseActivity;
import android.support.v4.content.ContextCompat;
import unnamed.EventTracker.EventBuilder;
import unnamed.ImageUrlBuilder;
import unnamed.LogoutTask;
import unnamed.AppUtils;
import unnamed.ProfileReputationFragment;
import unnamed.ApiTaskCallback;
import unnamed.UserProfileLoader;
import unnamed.WalletUpdater;
import unnamed.DataContract;

/**
 * USERS - MY PROFILE - LOAD
 */

public class MyProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ApiTaskCallback {

    //DATA
    private static final String[] userProjection = new String[]{
            "users.location",
            "users.photo",
            "users.username",
            "users.followers",
            "users.following",
            "users.created",
            "users.about",
            "users.cover_image",
            "users.reply_speed",
            "users.verified_fb",
            "users.verified_gplus",
            "users.verified",
            "users.verified_phone",
            "users.reputation",
            "users.positive",
            "users.neutral",
            "users.negative",
            "users.has_credit_cards"
    };

    //USER
    private int userId;

    // OTHER
    private SimpleDraweeView avatarView;
    /**
     * Set only from the inner BackgroundImageTask once its bitmap arrives, so it can change well
     * after a bind has finished.
     */
    private ImageView backgroundImage;
    /**
     * Each badge swaps between an on and an off drawable depending on the matching verification
     * column.
     */
    private ImageView facebookBadge, googleBadge, emailBadge, phoneBadge;
    private TextView usernameText, locationText;
    private TextView toolbarUsername, toolbarLocation;
    /**
     * Declared as TextView although used as a button; its text is rebuilt with spans on every
     * bind.
     */
    private TextView followersButton;
    private TextView followingButton;
    private TextView joinedOnText;
    private TextView aboutText;
    /**
     * Enabled or disabled on each bind from the has_credit_cards column.
     */
    private Button myCardsButton;
    private View separatorTop, separatorBottom;


    @Override
    protected String getScreenName() {
        // Name this screen reports to the base activity.
        return "MyProfile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "idUser" extra leaves userId at -1, and that value then reaches the fragment,
        // the loader URI and the list intents unchanged.
        final String jsonUrl = getIntent().getStringExtra("sourceId");
        userId = getIntent().getIntExtra("idUser", -1);

        // SETTINGS
        setContentView(R.layout.activity_my_profile);

        // Adds the reputation fragment only on first creation; on recreation the fragment manager
        // restores the existing one, so replacing it again would be redundant.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.reputation_container, ProfileReputationFragment.newInstance(userId, true))
                    .commitAllowingStateLoss();
        }

        // These lookups depend on setContentView having run first; before it they would all return
        // null.
        avatarView = (SimpleDraweeView) findViewById(R.id.img_item_detail_avatar);
        backgroundImage = (ImageView) findViewById(R.id.background_profile);
        facebookBadge = (ImageView) findViewById(R.id.img_badge_fb);
        googleBadge = (ImageView) findViewById(R.id.img_badge_gplus);
        emailBadge = (ImageView) findViewById(R.id.img_badge_email);
        phoneBadge = (ImageView) findViewById(R.id.img_badge_phone);
        joinedOnText = (TextView) findViewById(R.id.txt_joined_on);
        separatorTop = findViewById(R.id.separator_top);
        separatorBottom = findViewById(R.id.separator_bottom);
        followersButton = (TextView) findViewById(R.id.btn_view_followers);
        followingButton = (TextView) findViewById(R.id.btn_view_following);
        usernameText = (TextView) findViewById(R.id.txt_username);
        locationText = (TextView) findViewById(R.id.txt_location);
        toolbarUsername = (TextView) findViewById(R.id.txt_username_toolbar);
        toolbarLocation = (TextView) findViewById(R.id.txt_location_toolbar);
        aboutText = (TextView) findViewById(R.id.txt_about);
        myCardsButton = (Button) findViewById(R.id.btn_view_my_cards);

        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MyProfileActivity.this, UserListActivity.class);
                // The followers button passes type 2 and the following button passes type 1, so
                // UserListActivity distinguishes the two lists by this value alone.
                intent.putExtra("EXTRA_TYPE", 2);
                intent.putExtra("EXTRA_USER_ID", userId);
                startActivity(intent);
            }
        });

        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MyProfileActivity.this, UserListActivity.class);
                intent.putExtra("EXTRA_TYPE", 1);
                intent.putExtra("EXTRA_USER_ID", userId);
                startActivity(intent);
            }
        });

        // Both the bottom layout and the logout text trigger the same logout flow.
        findViewById(R.id.lyt_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        findViewById(R.id.txt_logout_yop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });


        myCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, MyCardsActivity.class);
                startActivity(intent);
            }
        });

        // Both calls are started here and not awaited; the cursor loader below binds whatever the
        // users row holds whenever it delivers.
        new UserProfileLoader(this, userId, jsonUrl).loadUser();
        new WalletUpdater(this).updateWallet();

        // Init the loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the edit and alert actions handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and alert open their screens and report the item as handled; any other item goes to
        // the base activity.
        final int id = item.getItemId();
        boolean valid;

        if (id == R.id.action_edit) {
            final Intent editIntent = new Intent(this, EditProfileActivity.class);
            startActivity(editIntent);
            valid = true;

        } else if (id == R.id.action_alert) {
            final Intent notifications = new Intent(this, NotificationsActivity.class);
            startActivity(notifications);
            valid = true;
        } else {
            valid = super.onOptionsItemSelected(item);
        }

        return valid;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is served; any other id gets null.
        if (id == 0) {
            // The order of userProjection fixes the column indexes read in bindProfile and passed
            // to the reputation fragment, so reordering or inserting entries breaks those indexes.
            return new CursorLoader(this, DataContract.Users.uriForId(userId), userProjection, null, null, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every delivery, including later ones after the row changes, rebinds all views.
        bindProfile(loader, data);
    }

    public void bindProfile(Loader<Cursor> loader, Cursor data) {
        // Does nothing when the cursor is null or empty, or when the loader is not id 0, so the
        // views keep their previous values.
        if (loader.getId() == 0 && data != null && data.moveToFirst()) {


            // Indexes follow userProjection: 0 location, 1 photo, 2 username, 6 about, 7
            // cover_image.
            final String location = data.getString(0);
            final String userName = data.getString(2);
            final String imageUrl = data.getString(1);
            final String about = data.getString(6);
            final String background = data.getString(7);

            final String fullUrl = new ImageUrlBuilder(this).fullUrl(background);

            // Uses the thread pool so this fetch does not wait behind other AsyncTasks on the
            // default serial executor; each bind starts a new task, and the last one to finish
            // sets the image.
            new BackgroundImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullUrl);

            // Location
            if (location != null) {
                // A null location leaves the earlier text in place rather than clearing it.
                locationText.setText(location);
                toolbarLocation.setText(location);
            }

            // Username
            if (userName != null) {
                usernameText.setText(userName);
                toolbarUsername.setText(userName);
            }

            // Profile photo
            avatarView.setImageURI(new ImageUrlBuilder(this).listUri(imageUrl));

            // Verifies
            // Facebook
            if (data.getInt(9) > 0) {
                // Columns 9 to 12 are verified_fb, verified_gplus, verified and verified_phone;
                // any value above zero shows the active badge.
                facebookBadge.setImageResource(R.drawable.icn_badge_facebook);
            } else {
                facebookBadge.setImageResource(R.drawable.icn_badge_facebook_off);
            }

            // Google
            if (data.getInt(10) > 0) {
                googleBadge.setImageResource(R.drawable.icn_badge_google);
            } else {
                googleBadge.setImageResource(R.drawable.icn_badge_google_off);
            }

            // Email
            if (data.getInt(11) > 0) {
                emailBadge.setImageResource(R.drawable.icn_badge_mail);
            } else {
                emailBadge.setImageResource(R.drawable.icn_badge_mail_off);
            }

            // Phone
            if (data.getInt(12) > 0) {
                phoneBadge.setImageResource(R.drawable.icn_badge_phone);
            } else {
                phoneBadge.setImageResource(R.drawable.icn_badge_phone_off);
            }

            // Joined On
            final String createdString = data.getString(5);

            // Without a creation date, the date line and both separators around it are hidden
            // together.
            if (createdString == null) {
                joinedOnText.setVisibility(View.GONE);
                separatorTop.setVisibility(View.GONE);
                separatorBottom.setVisibility(View.GONE);
            } else {
                joinedOnText.setVisibility(View.VISIBLE);
                separatorTop.setVisibility(View.VISIBLE);
                separatorBottom.setVisibility(View.VISIBLE);

                try {
                    // The stored value is parsed as UTC and shown in the device time zone, so
                    // "2015-03-04T23:30:00.000Z" on a device at UTC+2 is shown as "05/03/2015".
                    final SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                    parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    final Date creationDate = parseFormat.parse(createdString);
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                    joinedOnText.setText(String.format("%s %s", getString(R.string.joined_on), simpleDateFormat.format(creationDate)));
                } catch (ParseException e) {
                    // A date string that does not match the pattern hides the same three views as
                    // the null case.
                    joinedOnText.setVisibility(View.GONE);
                    separatorTop.setVisibility(View.GONE);
                    separatorBottom.setVisibility(View.GONE);
                }
            }

            // About
            if (about != null) {
                // Visibility is reset on each bind, so an about text that later becomes null is
                // hidden again.
                aboutText.setVisibility(View.VISIBLE);
                aboutText.setText(about);
            } else {
                aboutText.setVisibility(View.GONE);
            }

            // Number of followers
            String followingCount = data.getString(4);
            String followerCount = data.getString(3);

            // Null counts are shown as "0", which also keeps the prefix length below at least 1.
            followingCount = followingCount == null ? "0" : followingCount;
            followerCount = followerCount == null ? "0" : followerCount;

            followingButton.setText(String.format(getString(R.string.count_following), followingCount));
            followersButton.setText(String.format(getString(R.string.count_followers), followerCount));

            // Set the first part gray and bold
            highlightPrefix(followingButton, followingCount.length(), this);
            // Styles the first length-of-count characters, so this relies on the formatted string
            // beginning with the count; for a count of "125" the first three characters become
            // gray and bold.
            highlightPrefix(followersButton, followerCount.length(), this);

            final Uri uriForPhoto = new ImageUrlBuilder(this).whiteCropUri(imageUrl);

            // Replaced on every bind; a click does nothing when no crop URI could be built.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uriForPhoto != null) {
                        Analytics.trackEvent(getApplicationContext(), "User", "ClickPhoto");
                        openFullScreenImage(uriForPhoto);
                    }
                }
            });

            // Finds the fragment added in onCreate or restored by the fragment manager; the null
            // check skips binding if it is absent.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.reputation_container);

            // Passes column indexes: 8 reply_speed, 2 username, 1 photo, 13 reputation, and 14 to
            // 16 positive, neutral and negative.
            if (fragment != null) {
                ((ProfileReputationFragment) fragment).bindCursor(data, userId, 8, 2, 1, 13, 14, 15, 16);
            }

            // Column 17 is has_credit_cards; any value above zero enables the cards button.
            final boolean hasCards = data.getInt(17) > 0;
            myCardsButton.setEnabled(hasCards);
        }
    }

    /**
     * The views are left showing the last bound data when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void openFullScreenImage(Uri imageUrl) {
        Intent intent = new Intent(this, FullScreenImageActivity.class);
        // The URI travels as a string extra under "imageUrl".
        intent.putExtra("imageUrl", imageUrl.toString());
        startActivity(intent);
    }

    /**
     * Rebuilds the current text as a spannable string; prefix must not exceed the text length, or
     * setSpan throws.
     */
    private void highlightPrefix(TextView textView, int prefix, Context context) {
        Spannable spannable = new SpannableString(textView.getText().toString());
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_606060)), 0, prefix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The bold span is added with flags 0, unlike the color span, which uses
        // exclusive-exclusive.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix, 0);
        textView.setText(spannable);
    }

    /**
     * Success and failure of LogoutTask both lead home, so the user leaves this screen whatever
     * the outcome.
     */
    @Override
    public void onSuccess(int resultCode, Bundle resultData) {
        goToHome();
    }

    @Override
    public void onError(int resultCode, String errorMessage) {
        goToHome();
    }

    private void logout() {
        // The analytics event is sent before the logout task starts.
        new EventBuilder(MyProfileActivity.this)
                .setCategory("App")
                .setAction("Logout")
                .send();

        final LogoutTask logoutTask = new LogoutTask(this, this);
        logoutTask.execute();
    }

    private void goToHome() {
        final Intent homeIntent = new Intent(this, HomeActivity.class);
        // Clearing the task removes this profile screen from the back stack, so back from home
        // cannot return to it.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
    }

    /**
     * Inner non-static class, so it can reach the activity's backgroundImage field.
     */
    class BackgroundImageTask extends AsyncTask<String, Void, Bitmap> {

        private BackgroundImageTask() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs on a worker thread; the result is handed to onPostExecute on the main thread.
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBackground(bitmap);
        }

        protected Bitmap loadBitmap(String... params) {
            // Only the first parameter is used, matching the single URL passed from bindProfile.
            return AppUtils.fetchBitmap(params[0]);
        }

        protected void applyBackground(Bitmap bitmap) {
            // Sets whatever bitmap arrives, including null from a failed fetch, which clears the
            // image.
            if (backgroundImage != null) {
                backgroundImage.setImageBitmap(bitmap);
            }
        }
    }
}
