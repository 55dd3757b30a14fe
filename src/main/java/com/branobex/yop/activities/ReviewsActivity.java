/*
 * Shows a user's reviews in three tabs, under a header with the user's name, location and
 * positive, neutral and negative counts. The user id from the "user_id" extra drives the header
 * query, the UserProfileLoader call and every ReviewsFragment the pager creates. Loader 0 reads
 * the user's row with all columns through the support LoaderManager, and onLoadFinished fills the
 * header. onResume restarts the loader, so the header re-reads the row each time the screen
 * returns.
 */
package com.branobex.yop.activities;
import android.support.v4.content.CursorLoader;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.UserProfileLoader;
import unnamed.BaseActivity;
import unnamed.DataContract;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.Loader;
import unnamed.ReviewsFragment;

/**
 * Activity containing a sliding reviews implementation.
 */
public class ReviewsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreate and read by getScreenName, onCreateLoader and the pager adapter.
     */
    private int userId;

    @Override
    protected String getScreenName() {
        // Compared with AppPreferences.getUserId to tell the viewer's own reviews from
        // another user's. userId is 0 until onCreate sets it, and -1 if the extra is missing.
        return userId == AppPreferences.getUserId(this) ? "MyReviews" : "OtherReviews";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reviews);
        setActionBarTitle(R.string.reviews_title);

        userId = getIntent().getIntExtra("user_id", -1);
        // The header reads the user's row; a deep link may open this screen before anything stored it.
        new UserProfileLoader(this, userId, null).loadUser();

        // The inner adapter reads userId when it creates pages, so userId is assigned before the
        // adapter is built.
        ReviewsPagerAdapter adapter = new ReviewsPagerAdapter(getSupportFragmentManager());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    public void onResume() {
        super.onResume();
        // Runs right after onCreate too, so the first showing restarts the loader initialised
        // there. Later resumes re-read counts that may have changed while the screen was away.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // A null projection returns every column, so onLoadFinished looks columns up by name
        // rather than by position.
        return new CursorLoader(this, DataContract.Users.uriForId(userId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader2, Cursor cursor) {
        // A null or empty cursor leaves the header untouched.
        if (cursor != null && cursor.moveToFirst()) {
            final String text = cursor.getString(cursor.getColumnIndex("username"));
            final String location = cursor.getString(cursor.getColumnIndex("location"));
            // Counts are read as ints and turned into plain decimal strings; for example, 7
            // becomes "7".
            final String positive = Integer.toString(cursor.getInt(cursor.getColumnIndex("positive")));
            final String negative = Integer.toString(cursor.getInt(cursor.getColumnIndex("negative")));
            final String neutral = Integer.toString(cursor.getInt(cursor.getColumnIndex("neutral")));

            TextView name = (TextView) findViewById(R.id.txt_reviews_name);
            TextView locale = (TextView) findViewById(R.id.txt_reviews_locale);
            TextView positiveView = (TextView) findViewById(R.id.txt_profile_positive);
            TextView neutralView = (TextView) findViewById(R.id.txt_profile_neutral);
            TextView negativeView = (TextView) findViewById(R.id.txt_profile_negative);

            name.setText(text);

            // A null location leaves the previous locale text in place, while a null username is
            // set directly.
            if (location != null) {
                locale.setText(location);
            }

            positiveView.setText(positive);
            neutralView.setText(neutral);
            negativeView.setText(negative);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader2) {
    }

    public class ReviewsPagerAdapter extends FragmentPagerAdapter {
        public ReviewsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab 0 (all) passes (true, true), tab 1 (as seller) passes (true, false), and tab 2
            // (as buyer) passes (false, true), each with userId.
            if (position == 0) {
                return ReviewsFragment.newInstance(true, true, userId);
            } else if (position == 1) {
                return ReviewsFragment.newInstance(true, false, userId);
            } else {
                return ReviewsFragment.newInstance(false, true, userId);
            }
        }

        @Override
        public int getCount() {
            // The pager shows three pages, matching the three titled cases in getPageTitle and the
            // three branches of getItem.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale locale = Locale.getDefault();

            switch (position) {
                case 0:
                    return getString(R.string.title_review_tab_all).toUpperCase(locale);

                case 1:
                    return getString(R.string.as_seller).toUpperCase(locale);

                case 2:
                    return getString(R.string.as_buyer).toUpperCase(locale);

                default:
                    return null;
            }
        }
    }
}
