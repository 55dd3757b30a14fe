/*
 * Hosts a single CollectionItemsFragment, built from the launching intent's key string extra,
 * under the recommended-for-you title.
 */
package com.branobex.yop.activities;

import android.os.Bundle;

import unnamed.R;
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
        setContentView(R.layout.activity_container);
        setActionBarTitle(R.string.recommended_for_you);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so it is not replaced again.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CollectionItemsFragment.newInstance(getIntent().getStringExtra("key")))
                    .commit();
        }
    }
}
