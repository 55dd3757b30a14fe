package com.branobex.yop.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.Feature;
import unnamed.OptionAdapter;
import unnamed.R;

/**
 * Picks one value of a search facet for the filter screen. The values are the facet's slices
 * cached for the search key; the value already chosen for this facet is shown checked.
 * <p>
 * In: key_feature (the facet's name, shown as title), key_server, option_filter (the facet's
 * feature id), key (the search key) and id_selected (the values chosen so far). Out: RESULT_OK with
 * id_selected (the value's id), name, key_server and feature (the feature id); or, from the clear
 * action, result 2906 with feature, which drops this facet's value.
 */
public class ListOptionsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        OptionAdapter.OptionSelectedListener {

    public static final int RESULT_CLEAR = 2906;

    private static final String[] SLICE_COLUMNS = {"slice_results._id", "slice_results.obj"};

    private ListView listView;
    private String serverKey;
    private String featureId;
    private String searchKey;
    private String selectedName;

    @Override
    protected String getScreenName() {
        return "FilterOptions";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_options);

        Intent intent = getIntent();
        String featureKey = intent.getStringExtra("key_feature");
        serverKey = intent.getStringExtra("key_server");
        featureId = intent.getStringExtra("option_filter");
        searchKey = intent.getStringExtra("key");
        ArrayList<Feature> selected = intent.getParcelableArrayListExtra("id_selected");
        if (selected != null) {
            for (Feature feature : selected) {
                if (featureId != null && featureId.equals(feature.getFeatureId())) {
                    selectedName = feature.getName();
                }
            }
        }

        setActionBarTitle(featureKey != null ? featureKey : "");
        listView = (ListView) findViewById(R.id.lst_options);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clean) {
            Intent data = new Intent();
            data.putExtra("feature", featureId);
            setResult(RESULT_CLEAR, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, DataContract.Slice.contentUri, SLICE_COLUMNS,
                "facet_results.key = ? AND facet_results.feature_id = ?",
                new String[]{String.valueOf(searchKey), String.valueOf(featureId)}, null);
    }

    /**
     * The slice row holds the facet's values as JSON: [{"obj": {"id", "name"}, "size"}, ...].
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<Feature> options = new ArrayList<>();
        if (data != null && data.moveToFirst()) {
            try {
                JSONArray slices = new JSONArray(data.getString(1));
                for (int i = 0; i < slices.length(); i++) {
                    JSONObject slice = slices.optJSONObject(i);
                    JSONObject value = slice != null ? slice.optJSONObject("obj") : null;
                    if (value != null) {
                        options.add(new Feature(serverKey, value.optString("id"), value.optString("name"), featureId));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        listView.setAdapter(new OptionAdapter(this, options, this, selectedName));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * label is the value's id and optionValue its name (see Feature.getLabel and getValue).
     */
    @Override
    public void onOptionSelected(String key, String optionValue, String label) {
        Intent data = new Intent();
        data.putExtra("id_selected", label);
        data.putExtra("name", optionValue);
        data.putExtra("key_server", key);
        data.putExtra("feature", featureId);
        setResult(RESULT_OK, data);
        finish();
    }
}
