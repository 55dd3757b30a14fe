package com.branobex.yop.activities;

import android.os.Bundle;

import unnamed.AppResources.idRes;
import unnamed.AppResources.relId;
import unnamed.AppResources.strId;
import unnamed.BaseActivity;
import unnamed.CollectionItemsFragment;

/**
 * Collections activity class
 */
public class CollectionsActivity extends BaseActivity {
    @Override
    protected String getScreenName() {
        return "RecommendedForYou";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(relId.activity_container);
        setActionBarTitle(strId.recommended_for_you);

        // After recreation the FragmentManager restores the existing fragment, so adding it again
        // would replace the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(idRes.container, CollectionItemsFragment.newInstance(getIntent().getStringExtra("key")))
                    .commit();
        }
    }
}
