/*
 * Shows another user's profile: avatar, cover image, verification badges, follower counts, join
 * date, a reputation fragment and two tabs of the user's items. onCreate reads the user and source
 * ids, adds the fragments, calls UserProfileLoader and starts cursor loader 0 on that user's row.
 * Each result goes through bindProfile, which fills the views, starts BackgroundBitmapTask and
 * passes the cursor to the reputation fragment. Menu and follow-button choices go through
 * DialogManager, which calls onAction with 5, 6 or 7. The following and blocked flags from
 * bindProfile decide the button look and the branch onFollowClicked takes.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import unnamed.ApiUrls;
import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.BlockUserTask;
import android.support.v4.content.ContextCompat;
import unnamed.DataContract;
import unnamed.DialogManager;
import unnamed.FollowTask;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.ImageUrlBuilder;
import unnamed.AppUtils;
import unnamed.ProfileItemsFragment;
import unnamed.ProfileReputationFragment;
import unnamed.RequestTask;
import unnamed.UnfollowUserDialog;
import unnamed.UserProfileLoader;

/**
 * Displays a single Profile.
 */
public class ProfileActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, DialogManager.ActivityLaunchCallback {

    /**
     * This is the projection for loader 0. bindProfile and the reputation fragment read columns by
     * these positions, so inserting or reordering entries shifts every index used there; for
     * example, reputation is read at 15.
     */
    private static final String[] userColumns = new String[] {
            "users.location", // 0
            "users.photo", // 1
            "users.username", // 2
            "users.followers", // 3
            "users.following", // 4
            "users.created", // 5
            "users.is_following", // 6
            "users.blocked", // 7
            "users.about", // 8
            "users.cover_image", // 9
            "users.reply_speed", // 10
            "users.verified_fb", // 11
            "users.verified_gplus", // 12
            "users.verified", // 13
            "users.verified_phone", // 14
            "users.reputation", // 15
            "users.positive", // 16
            "users.neutral", // 17
            "users.negative", // 18
    };

    /**
     * Comes from "idUser" and is -1 when the extra is missing. It keys the loader URI, the tabs,
     * the fragments and every request.
     */
    private int userId;
    /**
     * Passed unchanged to UserProfileLoader, UnfollowUserDialog and FollowTask, and null when the
     * extra is absent.
     */
    private String sourceId;

    private SimpleDraweeView avatarView;
    private ImageView backgroundView;
    private ImageView facebookBadge;
    private ImageView googleBadge;
    private ImageView emailBadge;
    private ImageView phoneBadge;
    private TextView usernameView;
    private TextView auxUsernameView;
    private TextView joinedOnView;
    private View separatorTop;
    private View separatorBottom;
    private TextView locationView;
    private TextView auxLocationView;
    private TextView followersView;
    private TextView followingView;
    private TextView followButton;
    private TextView aboutView;

    /**
     * Kept from the last cursor so that UnfollowUserDialog can show the avatar.
     */
    private String photoUrl;
    /**
     * following and blocked are false until bindProfile reads columns 6 and 7, which it only does
     * for a profile other than the viewer's own.
     */
    private boolean following;
    private boolean blocked;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        bindProfile(loader, cursor);
    }

    @Override
    protected String getScreenName() {
        return "OtherProfileView";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sourceId = getIntent().getStringExtra("sourceId");
        userId = getIntent().getIntExtra("idUser", -1);

        setContentView(R.layout.activity_profile);

        // Only runs on a fresh start. After recreation, the FragmentManager restores the existing
        // reputation fragment, and bindProfile looks it up in the container.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProfileReputationFragment fragment = ProfileReputationFragment
                    .newInstance(userId, true);
            fragmentManager.beginTransaction()
                    .replace(R.id.reputation_container, fragment)
                    .commit();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        // The adapter captures userId at construction, so it has to be built after the intent
        // extras are read.
        ProfileTabsAdapter adapter = new ProfileTabsAdapter(getSupportFragmentManager(), getResources(), userId);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        avatarView = (SimpleDraweeView) findViewById(R.id.img_item_detail_avatar);
        backgroundView = (ImageView) findViewById(R.id.background_profile);
        facebookBadge = (ImageView) findViewById(R.id.img_badge_fb);
        googleBadge = (ImageView) findViewById(R.id.img_badge_gplus);
        emailBadge = (ImageView) findViewById(R.id.img_badge_email);
        phoneBadge = (ImageView) findViewById(R.id.img_badge_phone);
        joinedOnView = (TextView) findViewById(R.id.txt_joined_on);
        separatorTop = findViewById(R.id.separator_top);
        separatorBottom = findViewById(R.id.separator_bottom);
        followersView = (TextView) findViewById(R.id.btn_view_followers);
        followingView = (TextView) findViewById(R.id.btn_view_following);
        auxUsernameView = (TextView) findViewById(R.id.txt_aux_username);
        auxLocationView = (TextView) findViewById(R.id.txt_aux_location);
        usernameView = (TextView) findViewById(R.id.txt_username);
        locationView = (TextView) findViewById(R.id.txt_location);
        followButton = (TextView) findViewById(R.id.btn_user_follow);
        aboutView = (TextView) findViewById(R.id.txt_about);

        followersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ProfileActivity.this, UserListActivity.class);
                // The followers button sends EXTRA_TYPE 2 and the following button sends 1.
                // UserListActivity decides what each value means.
                intent.putExtra("EXTRA_TYPE", 2);
                intent.putExtra("EXTRA_USER_ID", userId);
                startActivity(intent);
            }
        });

        followingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ProfileActivity.this, UserListActivity.class);
                intent.putExtra("EXTRA_TYPE", 1);
                intent.putExtra("EXTRA_USER_ID", userId);
                startActivity(intent);
            }
        });

        // The loader is started after UserProfileLoader is asked to load the user. The cursor
        // shows whatever row is stored, and bindProfile runs again for each new load result.
        new UserProfileLoader(this, userId, sourceId).loadUser();
        getLoaderManager().initLoader(0, null, this);
    }

    /* OPTIONS MENU */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Report and block each open a confirmation first and are reported as handled. Any other
        // item goes to the base class.
        if (id == R.id.action_report) {
            showReportDialog();
        } else if (id == R.id.action_block) {
            showBlockDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.report_dialog_report_title);
        builder.setMessage(R.string.report_dialog_report_message);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Confirming closes this dialog and calls reportUser, which opens the DialogManager dialog
        // with id 7. onAction then runs submitReport for that id.
        builder.setPositiveButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                reportUser();
            }
        });
        builder.show();
    }

    private void showBlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.report_dialog_block_title);
        builder.setMessage(R.string.report_dialog_block_message);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Confirming leads to blockUser, which opens DialogManager id 6. onAction handles that id
        // by calling followUser.
        builder.setPositiveButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                blockUser();
            }
        });
        builder.show();
    }

    private void reportUser() {
        DialogManager.getInstance().showDialog(this, this, 7);
    }

    private void blockUser() {
        DialogManager.getInstance().showDialog(this, this, 6);
    }

    private void followUser() {
        // Reached only from onAction id 6. It runs BlockUserTask for this profile with true, while
        // the unblock path in onFollowClicked passes false.
        new BlockUserTask(this, userId, true).execute();
    }

    private void submitReport() {
        // Builds the user's API URL from userId and appends the encoded segment "report".
        // RequestTask is then run with null as its first argument.
        Uri.Builder builder = ApiUrls.userIdUrl(userId);
        builder.appendEncodedPath("report");

        RequestTask requestTask = new RequestTask(null, this, builder);
        requestTask.execute();
    }

    @Override
    public void onAction(int id, Bundle extras) {
        // When the profile id equals AppPreferences.getUserId, every action result finishes
        // the activity and no request is made. Ids other than 5, 6 and 7 are ignored.
        if (userId != AppPreferences.getUserId(this)) {
            switch (id) {
                case 6:
                    followUser();
                    break;
                case 7:
                    submitReport();
                    break;
                case 5:
                    if (userId != AppPreferences.getUserId(this)) {
                        onFollowClicked();
                    } else {
                        finish();
                    }
                    break;
            }
        } else {
            finish();
        }
    }

    /* CURSOR LOADER */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored, so every id gets a cursor on this user's row with the
        // userColumns projection.
        return new CursorLoader(this, DataContract.Users.uriForId(userId),
                userColumns, null, null, null);
    }

    public void bindProfile(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor skips the whole method, and the views keep their previous or
        // layout values.
        if (data != null && data.moveToFirst()) {

            // IMAGE AND STRINGS

            final String location = data.getString(0);
            final String userName = data.getString(2);
            String about = data.getString(8);
            String coverImage = data.getString(9);
            photoUrl = data.getString(1);

            String fullUrl = new ImageUrlBuilder(this).fullUrl(coverImage);
            // The thread pool executor lets loads run in parallel. Each load result starts another
            // task, and whichever finishes last sets the background.
            new ProfileActivity.BackgroundBitmapTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, fullUrl);

            // Each badge uses its "on" icon when its verified column is above zero, and its "off"
            // icon for zero or a negative value.
            boolean hasFbAccount = data.getInt(11) > 0;

            if (hasFbAccount) {
                facebookBadge.setImageResource(R.drawable.icn_badge_facebook);
            } else {
                facebookBadge.setImageResource(R.drawable.icn_badge_facebook_off);
            }

            boolean hasGoogleAccount = data.getInt(12) > 0;

            if (hasGoogleAccount) {
                googleBadge.setImageResource(R.drawable.icn_badge_google);
            } else {
                googleBadge.setImageResource(R.drawable.icn_badge_google_off);
            }

            boolean hasEmailAccount = data.getInt(13) > 0;

            if (hasEmailAccount) {
                emailBadge.setImageResource(R.drawable.icn_badge_mail);
            } else {
                emailBadge.setImageResource(R.drawable.icn_badge_mail_off);
            }

            boolean hasPhoneAccount = data.getInt(14) > 0;

            if (hasPhoneAccount) {
                phoneBadge.setImageResource(R.drawable.icn_badge_phone);
            } else {
                phoneBadge.setImageResource(R.drawable.icn_badge_phone_off);
            }

            // LOCATION AND NAME

            if (location != null) {
                // A null location or username leaves both the main and the aux view as they were.
                locationView.setText(location);
                auxLocationView.setText(location);
            }

            if (userName != null) {
                usernameView.setText(userName);
                auxUsernameView.setText(userName);
            }

            Uri profilePictureUrl = new ImageUrlBuilder(this).listUri(photoUrl);
            avatarView.setImageURI(profilePictureUrl);

            // JOINED ON

            String createdOn = data.getString(5);

            // A missing join date hides the date and both separators. A parse failure below hides
            // the same three views.
            if (createdOn == null) {
                joinedOnView.setVisibility(View.GONE);
                separatorTop.setVisibility(View.GONE);
                separatorBottom.setVisibility(View.GONE);
            } else {
                joinedOnView.setVisibility(View.VISIBLE);
                separatorTop.setVisibility(View.VISIBLE);
                separatorBottom.setVisibility(View.VISIBLE);

                try {
                    // The pattern expects milliseconds and a literal 'Z', so the zone is set to
                    // UTC explicitly. The output formatter uses the device zone, so a time such as
                    // 23:30 UTC can show the next day in zones east of UTC.
                    SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            Locale.getDefault());
                    apiFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsed = apiFormat.parse(createdOn);
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",
                            Locale.getDefault());
                    String joinOn = getString(R.string.joined_on);
                    // Joins the joined_on string and the day/month/year text with a single space.
                    joinedOnView.setText(String.format("%s %s", joinOn, format.format(parsed)));
                } catch (ParseException e) {
                    joinedOnView.setVisibility(View.GONE);
                    separatorTop.setVisibility(View.GONE);
                    separatorBottom.setVisibility(View.GONE);
                }
            }

            // ABOUT

            if (!TextUtils.isEmpty(about)) {
                aboutView.setVisibility(View.VISIBLE);
                aboutView.setText(about);
            } else {
                aboutView.setVisibility(View.GONE);
            }

            // FOLLOWERS & FOLLOWING

            String following = data.getString(4);
            String followers = data.getString(3);

            // Null counts become "0", so the highlight length below is always at least 1.
            following = following == null? "0" : following;
            followers = followers == null? "0" : followers;

            // The format strings take the count as a %s argument. For example, "12" followers
            // gives a prefix length of 2 for highlightPrefix.
            followingView.setText(String.format(getString(R.string.count_following), following));
            followersView.setText(String.format(getString(R.string.count_followers), followers));

            highlightPrefix(followingView, following.length(), this);
            highlightPrefix(followersView, followers.length(), this);

            // On the viewer's own profile, no click listener is set here, and following and
            // blocked keep their previous values.
            if (userId != AppPreferences.getUserId(this)) {
                this.following = data.getInt(6) > 0;
                blocked = data.getInt(7) > 0;
                updateFollowButton();

                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens DialogManager id 5. onAction answers that id by calling
                        // onFollowClicked, unless this is the viewer's own profile.
                        DialogManager.getInstance().showDialog(ProfileActivity.this, ProfileActivity.this, 5);
                    }
                });
            }

            // AVATAR

            final Uri whiteCropUri = new ImageUrlBuilder(this).whiteCropUri(photoUrl);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (whiteCropUri != null) {
                        Analytics.logEvent(getApplicationContext(), "User", "ClickPhoto");
                        openFullScreenImage(whiteCropUri);
                    }
                }
            });

            // UPDATE REPUTATION

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.reputation_container);

            // The numbers passed here are the positions of those columns in userColumns, so they
            // must change whenever that array does.
            if (fragment != null) {
                ((ProfileReputationFragment) fragment).bindCursor(data,
                        userId,
                        10, // reply speed
                        2, // username
                        1, // photo
                        15, // reputation
                        16, // positive
                        17, // neutral
                        18); // negative
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Only bindProfile calls this, so the button changes only when a new cursor arrives.
     */
    private void updateFollowButton() {
        // Blocked takes precedence over following. The blocked branch clears the text and shows
        // only the icon.
        if (blocked) {
            followButton.setBackgroundResource(R.drawable.block_red_pressed);
            followButton.setText("");
            followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_user_bloqued_white), null, null, null);
            // The padding values are raw pixels, not dp. The blocked branch leaves the text color
            // as it was.
            followButton.setPadding(16,0,16,0);
        } else if (following) {
            followButton.setBackgroundResource(R.drawable.follow_red_pressed);
            followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icn_following), null, null, null);
            followButton.setText(R.string.following_user);
            followButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            followButton.setBackgroundResource(R.drawable.red_border_white_button_pressed);
            followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icn_follow), null, null, null);
            followButton.setText(R.string.follow_user);
            followButton.setTextColor(ContextCompat.getColor(this, R.color.swipe_refresh_color2));
        }
    }

    /**
     * Chooses between unblock confirmation, unfollow dialog and follow request from the flags read
     * in bindProfile.
     */
    private void onFollowClicked() {
        if (blocked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.report_dialog_unblock_title);
            builder.setMessage(R.string.report_dialog_unblock_message);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Cleared before the task's result is known. Later taps take the following or
                    // not-following branch, but the button keeps its blocked look until
                    // bindProfile runs again.
                    blocked = false;

                    new BlockUserTask(getApplicationContext(), userId, false).execute();
                }
            });
            builder.show();
        } else if (following) {
            UnfollowUserDialog dialog = new UnfollowUserDialog();
            // The username comes from the text view, which holds the last non-null name bound.
            dialog.setUserInfo(photoUrl, usernameView.getText().toString(), userId, sourceId);
            dialog.show(getFragmentManager(), "Dialog");
        } else {
            new FollowTask(getApplicationContext(),
                    userId,true,sourceId).execute();
        }
    }

    private void openFullScreenImage(Uri uri) {
        Intent intent = new Intent(this, FullScreenImageActivity.class);
        intent.putExtra("imageUrl", uri.toString());
        startActivity(intent);
    }

    /**
     * Applies gray color and bold to characters 0 through prefix-1 of the view's current text.
     * This relies on the formatted string starting with the count, and the spans are applied to a
     * plain copy of the text, so any earlier styling is replaced.
     */
    private void highlightPrefix(TextView view, int prefix, Context context) {
        Spannable text = new SpannableString(view.getText().toString());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_606060)), 0, prefix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix, 0);
        view.setText(text);
    }

    /**
     * Declared as an inner class rather than static so that onPostExecute can reach the activity's
     * backgroundView.
     */
    class BackgroundBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private BackgroundBitmapTask() {}

        protected Bitmap loadBitmap(String... urls) {
            // Only the first URL is used, and any extra arguments are ignored.
            return AppUtils.fetchBitmap(urls[0]);
        }

        @Override
        protected Bitmap doInBackground(String... objects) {
            return loadBitmap(objects);
        }

        protected void showBackground(Bitmap result) {
            // The view is looked up in onCreate, so this only guards against a result arriving
            // while it is unset.
            if (backgroundView != null) {
                backgroundView.setImageBitmap(result);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBackground(result);
        }
    }

    static class ProfileTabsAdapter extends FragmentPagerAdapter {
        /**
         * getCount returns the array length, so adding a tab means adding a title here and
         * handling the new position in getItem.
         */
        private final String[] tabTitles = new String[2];
        private final int userId;

        private ProfileTabsAdapter(FragmentManager fm, Resources resources, int userId) {
            super(fm);
            tabTitles[0] = resources.getString(R.string.on_sale);
            tabTitles[1] = resources.getString(R.string.my_listing_sold);
            this.userId = userId;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0, the on_sale tab, passes true. Position 1, the my_listing_sold tab,
            // passes false.
            return ProfileItemsFragment.newInstance(userId, position == 0);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

}
