package com.branobex.yop.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Locale;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.ConversationsFragment;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Archived chats center activity class
 */
public class ChatCenterArchivedActivity extends BaseActivity {
    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center_archived);
        setActionBarTitle(R.string.archived);

        ArchivedPagerAdapter archivedPagerAdapter = new ArchivedPagerAdapter(getSupportFragmentManager(), this);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(archivedPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Pager adapter for activity's archived chats
     */
    static class ArchivedPagerAdapter extends FragmentPagerAdapter {
        private final String buyingTitle;
        private final String sellingTitle;

        /**
         * Titles are uppercased once, with the locale current at construction, and then reused for
         * every call.
         */
        private ArchivedPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            Locale locale = Locale.getDefault();
            buyingTitle = context.getString(R.string.notifications_buying).toUpperCase(locale);
            sellingTitle = context.getString(R.string.notifications_selling).toUpperCase(locale);
        }

        /**
         * Gets instance of fragment based on position being passed to it
         *
         * @param position to specify which fragment should be instantiated
         * @return fragment instance
         */
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the buyer list and any other position is the seller list. true selects
            // archived chats; ChatsCenterActivity passes false.
            return position == 0 ? ConversationsFragment.newInstance("BUYER", true) : ConversationsFragment.newInstance("SELLER", true);
        }

        /**
         * Gets the number of fragments
         *
         * @return pager adapter fragment count
         */
        @Override
        public int getCount() {
            // Must stay in step with getItem and the cases in getPageTitle.
            return 2;
        }

        /**
         * Gets fragment's actual title
         *
         * @param position to specify fragment title
         * @return page title
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 give a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = buyingTitle;
                    break;

                case 1:
                    title = sellingTitle;
                    break;
            }
            return title;
        }
    }
}
