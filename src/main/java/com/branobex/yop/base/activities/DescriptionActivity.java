/*
 * Shows an item's title and description, taken from the starting intent's title and description
 * extras, under a fixed action bar title.
 */
package com.branobex.yop.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import unnamed.R;
import unnamed.BaseActivity;

public class DescriptionActivity extends BaseActivity {
	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_description);
		setActionBarTitle(R.string.description_title);

		TextView txttitle = (TextView) findViewById(R.id.txt_title_item);
		TextView txtdesc = (TextView) findViewById(R.id.txt_description_item);
		
		// An extra the caller did not put comes back from getStringExtra as null, and that null is
		// what the text view receives.
		Intent startedIntent = getIntent();
		txttitle.setText(startedIntent.getStringExtra("title"));
		txtdesc.setText(startedIntent.getStringExtra("description"));
	}
}
