/*
 * Edits the search filter: sort order, item condition, price range, distance and per-feature
 * option picks, then hands them back to the caller. onCreate seeds every control from the
 * launching intent's extras and records the starting range and price text. The accept button packs
 * the current values into the result intent. A loader reads the facet rows for the search key into
 * resultList, which the options list shows. Picking an option opens ListOptionsActivity with
 * request code 101, and onActivityResult merges its answer into selectedList. Both lists are
 * rebuilt into a fresh adapter each time they change.
 */
package com.branobex.yop.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.SelectedOptionAdapter;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.FormatUtils;
import unnamed.AppUtils;
import unnamed.Feature;
import unnamed.Analytics;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class NewFilterActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, SelectedOptionAdapter.OnOptionSelectedListener {
    /**
     * Projection for the facet query; loadResults reads column 0 as the option name and column 1
     * as the feature id, so the order matters.
     */
    private static final String[] facetColumns = {
            "facet_results.name",
            "facet_results.feature_id"};

    private String moneySymbol;
    private char moneySymbolChar;
    private ScrollView scrollView;
    private View progressContainer;
    private RadioGroup conditionGroup;
    private RadioButton recentRadio, relevantRadio, nearestRadio,
            lowPriceRadio, highPriceRadio;
    private SeekBar rangeSeekBar;
    private EditText minPriceEdit, maxPriceEdit;
    private TextView distanceText;
    private RecyclerView optionsList;
    private SelectedOptionAdapter adapter;

    private String sortType, condition, keyword, lowCostLabel, highCostLabel, recentLabel,
            nearestLabel, popularLabel, newConditionLabel, usedConditionLabel, allConditionLabel;
    private long categoryId;
    private ArrayList<Feature> resultList, selectedList;
    private String key;
    private Location location;
    /**
     * -1 means no distance limit and is shown as the countrywide label. initialRange and the two
     * initial price strings are taken at the end of onCreate and compared in trackFilterChanges.
     */
    private int range = -1, initialRange;
    private String initialMinPrice, initialMaxPrice;

    public NewFilterActivity() {

    }

    @Override
    protected String getScreenName() {
        return "FilterItem";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_filter);
        setActionBarTitle(R.string.filter);
        lowCostLabel = this.getString(R.string.filter_low_cost);
        highCostLabel = this.getString(R.string.filter_high_cost);
        recentLabel = this.getString(R.string.recent);
        nearestLabel = this.getString(R.string.nearest);
        popularLabel = this.getString(R.string.popular);
        newConditionLabel = this.getString(R.string.filter_condition_new);
        usedConditionLabel = this.getString(R.string.filter_condition_used);
        allConditionLabel = this.getString(R.string.filter_condition_all);
        conditionGroup = (RadioGroup) findViewById(R.id.rg_condition);
        relevantRadio = (RadioButton) findViewById(R.id.relevant);
        recentRadio = (RadioButton) findViewById(R.id.recent);
        nearestRadio = (RadioButton) findViewById(R.id.nearest);
        lowPriceRadio = (RadioButton) findViewById(R.id.low_price);
        highPriceRadio = (RadioButton) findViewById(R.id.high_price);
        rangeSeekBar = (SeekBar) findViewById(R.id.seekBar_items_range);
        minPriceEdit = (EditText) findViewById(R.id.etxt_items_min);
        maxPriceEdit = (EditText) findViewById(R.id.etxt_items_max);
        distanceText = (TextView) findViewById(R.id.txt_distance);
        optionsList = (RecyclerView) findViewById(R.id.recycler_options);
        progressContainer = findViewById(R.id.lyt_progress_container);
        scrollView = (ScrollView) findViewById(R.id.scrollFilter);
        TextView distancePlaceholder = (TextView) findViewById(R.id.txt_init_km);
        //get parameters from the previous screen
        Intent intent = getIntent();
        categoryId = intent.getLongExtra("keyCategoryId", -1);
        double minPrice = intent.getDoubleExtra("minPrice", -1);
        double maxPrice = intent.getDoubleExtra("maxPrice", -1);
        keyword = intent.getStringExtra("keyword");
        range = intent.getIntExtra("range", -1);
        String sort = intent.getStringExtra("sort");
        condition = intent.getStringExtra("condition");
        // Either list may be absent from the extras. resultList stays null until the loader fills
        // it.
        resultList = getIntent().getParcelableArrayListExtra("result_list");
        selectedList = getIntent().getParcelableArrayListExtra("selected_list");
        // A missing extra starts an empty list, so clearing and picking options can change it.
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }
        key = getIntent().getStringExtra("key");

        optionsList = (RecyclerView) findViewById(R.id.recycler_options);
        optionsList.setLayoutManager(new LinearLayoutManager(this));
        optionsList.setHasFixedSize(true);
        // Starts the facet query; onResume restarts it, but loadResults builds the list only once.
        getLoaderManager().initLoader(0, null, this);
        location = intent.getParcelableExtra("location");

        // The listener is attached before the initial check below because RadioGroup.check fires
        // it. That way condition always ends up as one of the three labels, and any unknown or
        // missing incoming value becomes the "all" label. Choosing "used" hides the options list.
        conditionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_all) {
                    condition = allConditionLabel;
                    optionsList.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.rb_new) {
                    condition = newConditionLabel;
                    optionsList.setVisibility(View.VISIBLE);
                } else {
                    condition = usedConditionLabel;
                    optionsList.setVisibility(View.GONE);
                }
            }
        });
        if (newConditionLabel.equals(condition)) {
            conditionGroup.check(R.id.rb_new);
        } else if (usedConditionLabel.equals(condition)) {
            conditionGroup.check(R.id.rb_used);
        } else {
            conditionGroup.check(R.id.rb_all);
        }
        //retrieve the sort type from the array requested by the previous screen
        final String[] sortTypes = getResources().getStringArray(R.array.sort_types_array);
        this.sortType = sortTypes[0];
        if (sort != null) {
            for (String sortType : sortTypes) {
                if (sortType.equalsIgnoreCase(sort)) {
                    this.sortType = sortType;
                    break;
                }
            }
        } else {
            this.sortType = sortTypes[0];
        }
        // Any sort matching none of the four labels checks the relevant button. On accept, that
        // button maps to popularLabel.
        if (this.sortType.equalsIgnoreCase(lowCostLabel)) {
            lowPriceRadio.setChecked(true);
        } else if (this.sortType.equalsIgnoreCase(highCostLabel)) {
            highPriceRadio.setChecked(true);
        } else if (this.sortType.equalsIgnoreCase(recentLabel)) {
            recentRadio.setChecked(true);
        } else if (this.sortType.equalsIgnoreCase(nearestLabel)) {
            nearestRadio.setChecked(true);
        } else {
            relevantRadio.setChecked(true);
        }
        //max price filter mask
        TextWatcher onTextChangedListener = new TextWatcher() {
            private String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().equals(lastText)) {
                    maxPriceEdit.removeTextChangedListener(this);
                    String cleanString = editable.toString();
                    lastText = FormatUtils.parseCurrency(moneySymbolChar, moneySymbol, cleanString);
                    maxPriceEdit.setText(lastText);
                    maxPriceEdit.setSelection(maxPriceEdit.length());
                    maxPriceEdit.addTextChangedListener(this);
                }
            }
        };
        maxPriceEdit.addTextChangedListener(onTextChangedListener);
        //min price filter mask
        TextWatcher onMinTextChangedListener = new TextWatcher() {
            private String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().equals(lastText)) {
                    minPriceEdit.removeTextChangedListener(this);
                    String cleanString = editable.toString();
                    lastText = FormatUtils.parseCurrency(moneySymbolChar, moneySymbol, cleanString);
                    minPriceEdit.setText(lastText);
                    minPriceEdit.setSelection(minPriceEdit.length());
                    minPriceEdit.addTextChangedListener(this);
                }

            }
        };
        minPriceEdit.addTextChangedListener(onMinTextChangedListener);
        String defaultSeparator = AppPreferences.getDefaultSeparator(this);
        // The first character of the preferred separator and the money symbol feed both the
        // watchers and the initial formatting. Both are set before any setText below fires a
        // watcher.
        moneySymbolChar = defaultSeparator.charAt(0);
        moneySymbol = this.getString(R.string.money_symbol);
        // Prices of zero or below, including the -1 default for a missing extra, leave the field
        // empty.
        if (minPrice > 0) {
            minPriceEdit.setText(FormatUtils.formatCurrency(moneySymbolChar, moneySymbol, minPrice));
        }
        if (maxPrice > 0) {
            maxPriceEdit.setText(FormatUtils.formatCurrency(moneySymbolChar, moneySymbol, maxPrice));
        }
        final int[] rangeValues = getResources().getIntArray(R.array.range_array);
        // The label under the slider shows the first range value in the distance unit, divided by
        // 1000. For example, 5000 would read as 5.
        distancePlaceholder.setText(NumberFormat.getInstance().format(rangeValues[0] / 1000d) + " " + getString(R.string.distance_unit));
        // Max is one past the last array index, so the top slider position means no limit. With a
        // four-value array, progress 0 to 3 picks rangeValues[0..3] and progress 4 sets range to
        // -1.
        rangeSeekBar.setMax(rangeValues.length);
        Drawable d = rangeSeekBar.getProgressDrawable();
        d.setColorFilter(ContextCompat.getColor(this, R.color.btn_light_green), PorterDuff.Mode.SRC_IN);
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == rangeSeekBar.getMax()) {
                    range = -1;
                } else {
                    range = rangeValues[progress];
                }
                updateDistanceLabel();
                // Location permission is requested, with request code 1, whenever the user moves
                // the slider while fine location is not granted.
                if (fromUser && (ActivityCompat.checkSelfPermission(NewFilterActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(NewFilterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Finds the array index equal to the incoming range. If no entry matches, the slider keeps
        // its current progress.
        if (range != -1) {
            int i = -1;
            for (int r : rangeValues) {
                i++;
                if (r == range) {
                    rangeSeekBar.setProgress(i);
                    break;
                }
            }
        } else {
            // Progress 10 is the same position the clean action uses. It becomes countrywide only
            // when the array holds exactly ten values; otherwise it takes whatever range that
            // progress maps to.
            rangeSeekBar.setProgress(10);
        }
        View button = findViewById(R.id.btn_filters_accept);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderIntent = new Intent();
                // sortType is recomputed from the radio buttons, not taken from the value chosen
                // in onCreate.
                if (lowPriceRadio.isChecked()) {
                    sortType = lowCostLabel;
                } else if (highPriceRadio.isChecked()) {
                    sortType = highCostLabel;
                } else if (recentRadio.isChecked()) {
                    sortType = recentLabel;
                } else if (nearestRadio.isChecked()) {
                    sortType = nearestLabel;
                } else {
                    sortType = popularLabel;
                }
                AppUtils.hideKeyboard(NewFilterActivity.this, v);
                Map<String, Object> params = new HashMap<>();
                params.put("ContentType", categoryId);
                Analytics.trackEvent(NewFilterActivity.this, "Search", "SetFilter", params);
                orderIntent.putExtra("location", (location != null) ? location : null);
                // Empty price fields are sent as -1; otherwise parsePrice turns the masked text
                // into a number.
                orderIntent.putExtra("maxPrice", (!maxPriceEdit.getText().toString().isEmpty()) ? parsePrice(maxPriceEdit) : -1);
                orderIntent.putExtra("minPrice", (!minPriceEdit.getText().toString().isEmpty()) ? parsePrice(minPriceEdit) : -1);
                orderIntent.putExtra("range", range);
                orderIntent.putExtra("sort", sortType);
                orderIntent.putExtra("condition", condition);
                orderIntent.putExtra("keyword", keyword);
                // Both lists are passed back so a later launch of this screen can restore them
                // from the same extra names.
                orderIntent.putExtra("selected_list", selectedList);
                orderIntent.putExtra("result_list", resultList);
                // The result must be set before finish so the caller receives it.
                // trackFilterChanges runs in between, reading the fields while they still hold the
                // final values.
                setResult(RESULT_OK, orderIntent);
                trackFilterChanges();
                finish();
            }
        });
        this.initialRange = range;
        this.initialMinPrice = minPriceEdit.getText().toString();
        this.initialMaxPrice = maxPriceEdit.getText().toString();
        updateDistanceLabel();
        if (selectedList != null) {
            if (selectedList.size() > 0) {
                refreshAdapter();
                optionsList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clean) {
            // The clean action resets every control. range is set to -1 after setProgress(10)
            // because setProgress fires onProgressChanged, which may already have stored an array
            // value. condition is also set directly, alongside the check call's listener. The
            // adapter is rebuilt only if there were selections.
            relevantRadio.setChecked(true);
            rangeSeekBar.setProgress(10);
            minPriceEdit.setText("");
            maxPriceEdit.setText("");
            range = -1;
            updateDistanceLabel();
            conditionGroup.check(R.id.rb_all);
            condition = allConditionLabel;
            if (selectedList.size() > 0) {
                selectedList.clear();
                refreshAdapter();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void trackFilterChanges() {
        // Compares against the values captured at the end of onCreate. A price event needs at
        // least one non-empty field and at least one field whose text differs from its starting
        // text, so clearing both fields logs nothing.
        if (range != initialRange) {
            Analytics.trackEventProperty(this, "Set",
                    "Filter", "type",
                    "FilterDistance");
        }
        if ((!maxPriceEdit.getText().toString().isEmpty() || !minPriceEdit.getText().toString().isEmpty())
                && (!initialMinPrice.equals(minPriceEdit.getText().toString()) || !initialMaxPrice.equals(maxPriceEdit.getText().toString()))) {
            Analytics.trackEventProperty(this, "Set",
                    "Filter", "type",
                    "FilterPrice");
        }
    }

    //updates the text in the location seekbar
    private void updateDistanceLabel() {
        // A range of 2500, for example, reads as 2.5 followed by the unit string, formatted for
        // the default locale.
        String distance = (range != -1) ? (NumberFormat.getInstance().format(range / 1000d) + " " + getString(R.string.distance_unit)) : getString(R.string.countrywide);
        distanceText.setText(distance);
    }

    //parse a string to a double value stripping off monetary symbols
    public double parsePrice(EditText editText) {
        // Removes the money symbol's characters, commas and dots, then divides by 100, treating
        // the last two digits as cents. For example, "12,50" becomes "1250" and then 12.5. Text
        // that still fails to parse yields 0.
        String digits = editText.getText().toString();
        digits = digits.replaceAll("[" + getString(R.string.money_symbol) + ",.]", "");
        double ret = 0;
        try {
            ret = Double.parseDouble(digits);
        } catch (NumberFormatException ex) {
        }
        return ret / 100;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loader is re-queried on every resume, including the first.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Only loader id 0 is handled. String.valueOf turns a null key into the text "null"
            // for the selection argument.
            return new CursorLoader(this, DataContract.Slice.contentUri, facetColumns,
                    "facet_results.key = ?", new String[]{String.valueOf(key)}, null);
        } else {
            return null;
        }
    }

    /**
     * Set on the first non-empty cursor so later deliveries from restartLoader don't rebuild
     * resultList. Until then, an empty or null cursor leaves the list untouched.
     */
    private boolean resultsLoaded;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadResults(loader, (Cursor) data);
    }

    public void loadResults(Loader<Cursor> loader, Cursor data) {

        // Rows named "categories" are skipped. Each other row becomes a Feature built from its
        // name, given twice, and its feature id.
        if (loader.getId() == 0 && data != null && data.moveToFirst() && !resultsLoaded) {
            resultsLoaded = true;
            resultList = new ArrayList<>();
            do {
                String resultOptionName = data.getString(0);
                String optionId = data.getString(1);
                if (!resultOptionName.equals("categories")) {
                    Feature f = new Feature(resultOptionName, resultOptionName, optionId);
                    resultList.add(f);
                }
            } while (data.moveToNext());
            // The adapter gets this activity as its option listener, so tapping an option reaches
            // onOptionSelected.
            adapter = new SelectedOptionAdapter(this, resultList, this, selectedList);
            optionsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            optionsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onOptionSelected(Feature selected) {
        Intent intent = new Intent(this, ListOptionsActivity.class);
        intent.putExtra("key_feature", selected.getFeatureKey());
        intent.putExtra("key_server", selected.getServerKey());
        intent.putExtra("option_filter", selected.getFeatureId());
        intent.putExtra("key", key);
        intent.putExtra("id_selected", selectedList);
        startActivityForResult(intent, 101);
        showProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay is hidden for any result code from request 101, including cancel. Only
        // RESULT_OK and 2906 touch selectedList.
        if (requestCode == 101) {
            hideProgress();
            // RESULT_OK drops the entry chosen before for the same feature, then appends the new choice.
            if (resultCode == RESULT_OK) {
                String id_selected = data.getStringExtra("id_selected");
                String name = data.getStringExtra("name");
                String key_server = data.getStringExtra("key_server");
                String feature = data.getStringExtra("feature");
                for (int i = 0; i < selectedList.size(); i++) {
                    if (feature != null && feature.equals(selectedList.get(i).getFeatureId())) {
                        selectedList.remove(i);
                    }
                }
                Feature feat = new Feature(key_server, id_selected, name, feature);
                selectedList.add(feat);
                refreshAdapter();
            } else if (resultCode == 2906) {
                String feature = data.getStringExtra("feature");
                for (int i = 0; i < selectedList.size(); i++) {
                    if (selectedList.get(i).getFeatureId().equals(feature)) {
                        selectedList.remove(i);
                    }
                }
                refreshAdapter();
            }
            // Scrolls to the bottom of the screen after any result from the picker.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void refreshAdapter() {
        // A new adapter is built over the same two lists instead of notifying the old one. Callers
        // must therefore change selectedList before calling this.
        adapter = new SelectedOptionAdapter(NewFilterActivity.this, resultList, NewFilterActivity.this, selectedList);
        optionsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
