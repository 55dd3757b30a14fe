package com.branobex.yop.activities;

import android.os.Bundle;
import android.widget.ListView;

import unnamed.BaseActivity;
import unnamed.R;
import unnamed.TipsAdapter;

/**
 * Photo tips for a listing, opened from the camera: a title row and five tips, each with an
 * example picture, a do and a don't.
 */
public class MoreTipsActivity extends BaseActivity {

    @Override
    protected String getScreenName() {
        return "MoreTips";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_tips);
        setActionBarTitle(R.string.tips_title);

        ListView tipsList = (ListView) findViewById(R.id.lst_tips);
        tipsList.setAdapter(new TipsAdapter(this));
    }
}
