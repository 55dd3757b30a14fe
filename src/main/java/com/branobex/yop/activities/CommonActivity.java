/*
 * Chooses which screen to host from the fragment_id intent extra. A value of 0 shows the
 * find-friends fragment, and 1 shows the favorited items of the user id passed in the extras
 * extra. Any other value, including a missing extra read as -1, leaves the container empty and
 * sets no title.
 */
package com.branobex.yop.activities;

import android.os.Bundle;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.FavoritedItemsFragment;
import unnamed.FindFriendsFragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Common activity class
 */
public class CommonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        switch (getIntent().getIntExtra("fragment_id", -1)) {
            case 0:
                setActionBarTitle(R.string.title_activity_add_friends);

                FragmentTransaction friendFragmentTransaction = getSupportFragmentManager().beginTransaction();
                friendFragmentTransaction.replace(R.id.container, new FindFriendsFragment());
                friendFragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
                friendFragmentTransaction.commit();
                break;

            case 1:
                setActionBarTitle(R.string.stuff_liked);
                // Falls back to -1 when the extras extra is absent, and that value is passed
                // straight to FavoritedItemsFragment.
                int userId = getIntent().getIntExtra("extras", -1);

                FragmentTransaction itemsFragmentTransaction = getSupportFragmentManager().beginTransaction();
                itemsFragmentTransaction.replace(R.id.container, FavoritedItemsFragment.newInstance(userId));
                itemsFragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
                itemsFragmentTransaction.commit();
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
