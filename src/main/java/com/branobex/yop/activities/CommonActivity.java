package com.branobex.yop.activities;

import android.os.Bundle;

import unnamed.AppResources.animRes;
import unnamed.AppResources.idRes;
import unnamed.AppResources.relId;
import unnamed.AppResources.strId;
import unnamed.BaseActivity;
import unnamed.FavoritedItemsFragment;
import unnamed.FindFriendsFragment;
import unnamed.FragmentTransaction;

/**
 * Common activity class
 */
public class CommonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(relId.activity_container);

        // "fragment_id" 0 opens find friends and 1 opens liked items. A missing or unknown value
        // leaves the title unset and the container empty.
        switch (getIntent().getIntExtra("fragment_id", -1)) {
            case 0:
                setActionBarTitle(strId.title_activity_add_friends);

                // This runs on every onCreate, including recreation, so the fragment is replaced
                // each time.
                FragmentTransaction friendFragmentTransaction = getSupportFragmentManager().beginTransaction();
                friendFragmentTransaction.replace(idRes.container, new FindFriendsFragment());
                friendFragmentTransaction.setCustomAnimations(animRes.slide_in_left, animRes.slide_out_left, animRes.slide_in_right, animRes.slide_out_right);
                friendFragmentTransaction.commit();
                break;

            case 1:
                setActionBarTitle(strId.stuff_liked);
                // Without an "extras" value, -1 is passed on to the fragment unchanged.
                int userId = getIntent().getIntExtra("extras", -1);

                FragmentTransaction itemsFragmentTransaction = getSupportFragmentManager().beginTransaction();
                itemsFragmentTransaction.replace(idRes.container, FavoritedItemsFragment.newInstance(userId));
                itemsFragmentTransaction.setCustomAnimations(animRes.slide_in_left, animRes.slide_out_left, animRes.slide_in_right, animRes.slide_out_right);
                itemsFragmentTransaction.commit();
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
