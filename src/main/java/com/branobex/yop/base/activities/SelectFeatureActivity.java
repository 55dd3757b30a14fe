/*
 * Lists the variants of one product feature for the user to choose from and returns the choice to
 * the caller. The item id, feature name and previously chosen variants come from the starting
 * intent and feed a VariantLoader on loader 0. Loaded variants that match an earlier selection are
 * flagged before the list reaches the adapter. A click on a variant whose stock is at least 0
 * records an analytics event and finishes with the variant, its key and the feature name.
 */
package com.branobex.yop.base.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.ProductVariant;
import unnamed.VariantAdapter;
import unnamed.VariantLoader;

/**
 * Activity to select an item type, size, color, whatever.
 */
public class SelectFeatureActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<List<ProductVariant>> {

	private VariantAdapter adapter;
	/**
	 * Variants chosen earlier, from the intent; only the ones flagged selected affect the loaded
	 * list.
	 */
	private List<ProductVariant> selectedFeatures;
	private int itemId;
	private String featureName;

	@Override
	protected String getScreenName() {
		return "SetVariation";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_feature);
		Intent intentStarted = getIntent();
		String featureLabel = intentStarted.getStringExtra("feature_label");
		// The title is the choose string and the feature label joined by a space.
		setTitle(String.format("%s %s",
				this.getResources().getString(R.string.choose), featureLabel));
		featureName = intentStarted.getStringExtra("feature_name");
		itemId = intentStarted.getIntExtra("item_id", -1);
		selectedFeatures = intentStarted
				.getParcelableArrayListExtra("current_selected_features");

		adapter = new VariantAdapter(this);

		//list view to show the selectable product variants.
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // return the selected variant to the caller
				if (adapter.getVariant(position).getStock() > -1) {
					// Only variants with stock of 0 or more are returned. A click on one with
					// stock -1 or lower is ignored, and the screen stays open.
					Intent returnIntent = new Intent();
					ProductVariant v = adapter.getVariant(position);
					String selected = v.getKey();
					returnIntent.putExtra("selected_value", selected);
					returnIntent.putExtra("feature_name", featureName);
					returnIntent.putExtra("selected_feature", v);
					adapter.getVariant(position).setSelected(true);

					//analytics collecting
					Map<String, Object> params = new HashMap<String, Object>();
					params.put(featureName, selected);
					// The event carries one parameter, the feature name mapped to the chosen key.
					getAppDependencies().trackEventWithParams(SelectFeatureActivity.this, "Set", "Variation", params);

					// -1 is Activity.RESULT_OK, so the caller reads selected_value, feature_name
					// and selected_feature from this result.
					setResult(-1, returnIntent);
					finish();
				}
			}
		});
		// Together with the call in onResume, this queries the variants on creation and again each
		// time the activity resumes.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<List<ProductVariant>> onCreateLoader(int id, Bundle args) {
		return new VariantLoader(this, itemId, featureName, selectedFeatures);
	}

	@Override
	public void onLoadFinished(Loader<List<ProductVariant>> loader, List<ProductVariant> features) {
		onFeaturesLoaded(loader, features);
	}

	@Override
	public void onLoaderReset(Loader<List<ProductVariant>> loader) {

	}

	public void onFeaturesLoaded(Loader<List<ProductVariant>> loader, List<ProductVariant> features) {

        // verifies which features have already been selected
		for (ProductVariant selected : selectedFeatures) {
			// Keys match without regard to case, so a selected key RED flags a loaded key red.
			// Every matching loaded variant is flagged, not only the first.
			if (selected.isSelected()) {
				for (ProductVariant inLoaded : features) {
					if (selected.getKey().equalsIgnoreCase(inLoaded.getKey())) {
						inLoaded.setSelected(true);
					}
				}
			}
		}
		// The adapter receives the list only after the flags are set, so earlier choices show on
		// first display.
		adapter.setVariants(features);
	}
}
