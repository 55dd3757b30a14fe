/*
 * Shows the user's active chats as two tabs, buying and selling, each a ConversationsFragment. A
 * tab title is badged when PreferenceStore holds an unread count for it. A broadcast receiver is
 * registered only between onResume and onPause, with the activity's simple class name as its
 * action. When an intent with a run_service extra arrives, it bumps an unread counter, starts a
 * ConversationsTask and has the adapter redraw the titles. The public static resumed flag is set
 * and cleared across the same window, so other code can read whether this screen is in the
 * foreground.
 */
package com.branobex.yop.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import android.support.v4.content.ContextCompat;
import unnamed.ConversationsFragment;
import unnamed.ConversationsTask;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.PreferenceStore;

/**
 * Chats center activity class
 */
public class ChatsCenterActivity extends BaseActivity {
    /**
     * Null until onCreate assigns it, which is why the receiver and onResume both check it before
     * use.
     */
    private ChatsPagerAdapter pagerAdapter;
    /**
     * Kept from onCreateOptionsMenu so onResume can refresh the archived item's visibility; it is
     * null until the menu is first created.
     */
    private Menu menu;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                int page = 1;
                String run = intent.getStringExtra("run_service");
                // Intents without a run_service extra are ignored entirely.
                if (run != null) {
                    switch (run) {
                        // A buyer value adds one to the seller unread count and starts a
                        // ConversationsTask with true as its last argument. The seller case
                        // mirrors this with the buyer count and false.
                        case "buyer":
                            PreferenceStore.incrementUnreadSeller(context, 1);
                            new ConversationsTask(context, null, false, -1, true).execute();
                            page = 2;
                            break;

                        case "seller":
                            PreferenceStore.incrementUnreadBuyer(context, 1);
                            new ConversationsTask(context, null, false, -1, false).execute();
                            break;

                        // Any other value changes no counter but still reaches the title refresh
                        // below.
                        default:
                            page = 0;
                            break;
                    }

                    // notifyDataSetChanged makes the tab layout rebuild its tabs from
                    // getPageTitle, which reads the updated counts.
                    if (pagerAdapter != null) {
                        pagerAdapter.getPageTitle(page);
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Indicates whether this activity is in the foreground
     */
    public static boolean resumed = false;

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_center);
        setActionBarTitle(R.string.chats_title);

        pagerAdapter = new ChatsPagerAdapter(getSupportFragmentManager(), this);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.inbox, menu);
        // The archived item is visible only when a registration id is stored, and onResume repeats
        // this check each time the screen returns.
        menu.findItem(R.id.action_archived).setVisible(AppPreferences.hasRegistrationId(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_archived) {
            Intent profile = new Intent(this, ChatCenterArchivedActivity.class);
            startActivity(profile);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Senders must use this class's simple name as the intent action to reach the receiver.
        // Each registration here is paired with one unregisterReceiver in onPause.
        registerReceiver(receiver, new IntentFilter(ChatsCenterActivity.class.getSimpleName()));

        if (menu != null)
            menu.findItem(R.id.action_archived).setVisible(AppPreferences.hasRegistrationId(this));

        // Counts may have changed while the screen was paused, so both tab titles are rebuilt on
        // every resume.
        if (pagerAdapter != null) {
            pagerAdapter.getPageTitle(0);
            pagerAdapter.getPageTitle(1);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        unregisterReceiver(receiver);
    }

    /**
     * Pager adapter for activity's unarchived chats
     */
    class ChatsPagerAdapter extends FragmentPagerAdapter {
        final int accentColor;

        private ChatsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            accentColor = ContextCompat.getColor(context, R.color.swipe_refresh_color3);
        }

        /**
         * Gets instance of fragment based on position being passed to it
         *
         * @param position to specify which fragment should be instantiated
         * @return fragment instance
         */
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the buying tab. The false flag differs from the archived screen, which
            // passes true for the same argument.
            return position == 0 ? ConversationsFragment.newInstance("BUYER", false) : ConversationsFragment.newInstance("SELLER", false);
        }

        /**
         * Gets the number of fragments
         *
         * @return pager adapter fragment count
         */
        @Override
        public int getCount() {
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
            CharSequence title = null;
            Locale l = Locale.getDefault();
            int countUnread;

            switch (position) {
                case 0:
                    // Position 0 reads the buyer unread count and position 1 the seller count; any
                    // other position returns null.
                    countUnread = PreferenceStore.getUnreadBuyer(ChatsCenterActivity.this);
                    title = decorateTitle(getString(R.string.notifications_buying).toUpperCase(l), countUnread);
                    break;

                case 1:
                    countUnread = PreferenceStore.getUnreadSeller(ChatsCenterActivity.this);
                    title = decorateTitle(getString(R.string.notifications_selling).toUpperCase(l), countUnread);
                    break;
            }

            return title;
        }

        /**
         * Decorates fragment title by prefixing a dot to it
         *
         * @param title to be decorated
         * @param count    to know whether title has unread chats
         * @return generated title
         */
        private CharSequence decorateTitle(String title, int count) {
            if (count > 0) {
                title = "\u25cf " + title;
                SpannableString spannableStr = new SpannableString(title);
                return spannableStr;
            } else {
                return title;
            }
        }
    }
}
