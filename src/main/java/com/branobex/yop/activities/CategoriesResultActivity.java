/*
 * Opens a screen titled with the category name from the intent and, on first creation only, adds a
 * CategoriesFragment built from the intent's category id, name and breadcrumb flag.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.os.Bundle;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.CategoriesFragment;
import android.support.v4.app.FragmentTransaction;

public class CategoriesResultActivity extends BaseActivity {


	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories_result);
		Intent intent = getIntent();
		// The id is -1 when the extra is missing and is passed on unchanged; the breadcrumb flag
		// defaults to true.
		long keyCategoryId = intent.getLongExtra("keyCategoryId", -1);
		String categoryName = intent.getStringExtra("name");
		boolean showBreadcrumb = intent.getBooleanExtra("show_breadcrumb", true);

		setActionBarTitle(categoryName);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if(savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, CategoriesFragment.newInstance(keyCategoryId, categoryName, showBreadcrumb));
			ft.commit();
		}
	}
}
