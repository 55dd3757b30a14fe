package com.branobex.yop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.ChooseInterestFragment;

/**
 * Interest picker shown after the intro (and for the "onboarding" deep link). It hosts
 * ChooseInterestFragment, whose continue bar (lyt_interest_bottom with btn_interest_continue)
 * lives in this activity's layout. Once the picks are sent the user goes on to Home.
 */
public class InterestActivity extends BaseActivity {

    @Override
    protected String getScreenName() {
        return "interest_choose";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);

        // The fragment manager restores the fragment after recreation, so it is added only once.
        if (savedInstanceState == null) {
            // The install referrer, when one was stored, is sent along as the picks' source.
            String source = getSharedPreferences("yopInstallRef", Context.MODE_PRIVATE)
                    .getString("refString", null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ChooseInterestFragment.newInstance(source))
                    .commit();
        }
    }

    /**
     * Called by ChooseInterestFragment once it has started sending the picks.
     */
    public void onInterestsSubmitted() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
