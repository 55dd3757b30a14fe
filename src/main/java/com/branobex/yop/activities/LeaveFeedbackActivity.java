package com.branobex.yop.activities;

import android.os.Bundle;

import unnamed.BaseActivity;
import unnamed.FeedbackStep1Fragment;
import unnamed.R;

/**
 * Hosts the rating flow for one deal. Step 1 goes into the container on first creation; each step
 * then replaces the container with the next one on the back stack, and the last step
 * (FeedbackResultFragment) sets RESULT_OK and finishes.
 * Extras: EXTRA_BID_ID (int), SELLER (boolean, the viewer's role in the deal),
 * EXTRA_ITEM_DESCRIPTION (the item's title).
 */
public class LeaveFeedbackActivity extends BaseActivity {

    @Override
    protected String getScreenName() {
        return "LeaveFeedback";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_feedback);
        setActionBarTitle(R.string.leave_feedback);

        if (savedInstanceState == null) {
            int bidId = getIntent().getIntExtra("EXTRA_BID_ID", -1);
            boolean seller = getIntent().getBooleanExtra("SELLER", false);
            String description = getIntent().getStringExtra("EXTRA_ITEM_DESCRIPTION");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FeedbackStep1Fragment.newInstance(bidId, seller, description))
                    .commit();
        }
    }
}
