package com.branobex.yop.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.branobex.yop.data.YopSuggestionProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.BaseActivity;
import unnamed.CategoriesFragment;
import unnamed.CategoryBreadcrumbAdapter;
import unnamed.CategoryItem;
import unnamed.Feature;
import unnamed.HomeItemsTask;
import unnamed.ItemsListFragment;
import unnamed.R;

/**
 * Item results for a search, a category or a promotion, in an ItemsListFragment under a category
 * breadcrumb and a filter button.
 * <p>
 * Started with any of these extras: keyCategoryId (long) with name and show_breadcrumb,
 * promotion_id (int) with with_carousel, keyword, rating (int), minPrice and maxPrice (double, -1
 * unset), condition and sort (the localized labels), user_id (int), search_parameters (a map of
 * raw query parameters, from a store link); or as the searchable activity, with ACTION_SEARCH and
 * the typed query. A new intent (the activity is single top) starts a new search in place.
 * <p>
 * Each page is fetched by a HomeItemsTask whose query string is also the key the results, facets
 * and breadcrumb are cached under; the list fragment shows the rows stored under that key and
 * clears its spinner through the task's callback.
 */
public class ItemsActivity extends BaseActivity implements ItemsListFragment.ItemsListListener,
        CategoryBreadcrumbAdapter.CategoryClickListener {

    private static final String TAG_ITEMS = "items";
    private static final String TAG_CATEGORIES = "categories";
    private static final int REQUEST_FILTER = 10;

    private View headerBar;
    private CategoryBreadcrumbAdapter breadcrumbAdapter;

    private long categoryId = -1;
    private String categoryName;
    private boolean showBreadcrumb;
    private int promotionId = -1;
    private boolean withCarousel;
    private String keyword;
    private int rating = -1;
    private double minPrice = -1;
    private double maxPrice = -1;
    private String condition;
    private String sort;
    private int userId = -1;
    private HashMap<String, String> searchParameters;
    private Location location;
    /**
     * The filter's distance in metres; -1 (the filter's "countrywide") searches the whole country.
     */
    private int range = -1;
    private ArrayList<Feature> selectedList = new ArrayList<>();
    private ArrayList<Feature> resultList;
    /**
     * The query key of the last search, which the filter and the subcategory list read facets by.
     */
    private String key;
    private boolean showCategoriesOnLoad;

    @Override
    protected String getScreenName() {
        return "ItemSearch";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);

        headerBar = findViewById(R.id.lyt_breadcrumb_bar);
        RecyclerView breadcrumbList = (RecyclerView) findViewById(R.id.recycler_breadcrumb);
        breadcrumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        breadcrumbAdapter = new CategoryBreadcrumbAdapter(this, null);
        breadcrumbList.setAdapter(breadcrumbAdapter);
        findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });

        readIntent(getIntent());
        location = lastKnownLocation();

        if (savedInstanceState == null) {
            showList();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
        hideCategories();
        showList();
    }

    /**
     * Resets the search state from the intent's extras.
     */
    @SuppressWarnings("unchecked")
    private void readIntent(Intent intent) {
        categoryId = intent.getLongExtra("keyCategoryId", -1);
        categoryName = intent.getStringExtra("name");
        promotionId = intent.getIntExtra("promotion_id", -1);
        withCarousel = intent.getBooleanExtra("with_carousel", promotionId != -1);
        showBreadcrumb = intent.getBooleanExtra("show_breadcrumb", promotionId == -1);
        keyword = intent.getStringExtra("keyword");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keyword = intent.getStringExtra(SearchManager.QUERY);
            // The search field's suggestions are the queries searched before.
            new SearchRecentSuggestions(this, YopSuggestionProvider.AUTHORITY, YopSuggestionProvider.MODE)
                    .saveRecentQuery(keyword, null);
        }
        rating = intent.getIntExtra("rating", -1);
        minPrice = intent.getDoubleExtra("minPrice", -1);
        maxPrice = intent.getDoubleExtra("maxPrice", -1);
        condition = intent.getStringExtra("condition");
        sort = intent.getStringExtra("sort");
        userId = intent.getIntExtra("user_id", -1);
        Serializable parameters = intent.getSerializableExtra("search_parameters");
        searchParameters = null;
        if (parameters instanceof Map) {
            searchParameters = new HashMap<>((Map<String, String>) parameters);
        }
        range = -1;
        selectedList = new ArrayList<>();
        resultList = null;
        key = null;

        headerBar.setVisibility(showBreadcrumb ? View.VISIBLE : View.GONE);
        breadcrumbAdapter.setCategories(null);
        updateTitle(null);
    }

    private void updateTitle(ArrayList<CategoryItem> categories) {
        if (!TextUtils.isEmpty(keyword)) {
            setActionBarTitle(keyword);
        } else if (categories != null && categories.size() > 1) {
            setActionBarTitle(categories.get(categories.size() - 1).getName());
        } else if (!TextUtils.isEmpty(categoryName)) {
            setActionBarTitle(categoryName);
        } else if (promotionId != -1) {
            setActionBarTitle(R.string.promotion_items);
        } else if (categoryId == -1 && searchParameters == null) {
            setActionBarTitle(R.string.all_categories);
        } else {
            setActionBarTitle(R.string.search_results);
        }
    }

    /**
     * Puts a new list for the current category in the container; its view asks for page 1.
     */
    private void showList() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ItemsListFragment.newInstance(categoryId, promotionId, categoryName, withCarousel), TAG_ITEMS)
                .commit();
    }

    private ItemsListFragment getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ITEMS);
        return fragment instanceof ItemsListFragment ? (ItemsListFragment) fragment : null;
    }

    /**
     * Fetches one page: the first with a null scroll id, the next ones with the id the previous
     * page ended with.
     */
    private void search(String scrollId) {
        ItemsListFragment fragment = getListFragment();
        if (fragment == null) {
            return;
        }
        HomeItemsTask task = new HomeItemsTask(fragment, this, scrollId);
        String query;
        if (searchParameters != null) {
            query = task.mapToQuery(searchParameters);
        } else if (promotionId != -1) {
            query = task.promotionQuery(promotionId);
        } else {
            query = task.buildSearchQuery((int) categoryId, (float) minPrice, (float) maxPrice, sort,
                    keyword, condition, rating, userId, false, location, range == -1 ? -2 : range);
        }
        if (!selectedList.isEmpty()) {
            query = task.featuresQuery(selectedList);
        }
        key = query;
        fragment.updateFilter(query, keyword);
        task.execute();

        if (showCategoriesOnLoad) {
            showCategoriesOnLoad = false;
            showCategories();
        }
    }

    /**
     * Moves to a category, -1 being all of them: the chosen facet values are dropped (another
     * category has other facets) and a new list is searched. With show, the new category's
     * subcategories open over the list.
     */
    public void showCategory(long id, boolean show) {
        hideCategories();
        categoryId = id;
        categoryName = null;
        searchParameters = null;
        selectedList = new ArrayList<>();
        resultList = null;
        showCategoriesOnLoad = show;
        updateTitle(null);
        showList();
    }

    @Override
    public void onCategoryClicked(long categoryId, boolean show) {
        if (show) {
            // The last crumb opens or closes the subcategories of the category shown.
            if (isShowingCategories()) {
                hideCategories();
            } else {
                showCategories();
            }
        } else {
            showCategory(categoryId, false);
        }
    }

    private boolean isShowingCategories() {
        return getSupportFragmentManager().findFragmentByTag(TAG_CATEGORIES) != null;
    }

    private void showCategories() {
        if (key == null || isShowingCategories()) {
            return;
        }
        findViewById(R.id.container_categories).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_categories, CategoriesFragment.newInstanceByKey(key), TAG_CATEGORIES)
                .commit();
        breadcrumbAdapter.setArrowUp(false);
    }

    private void hideCategories() {
        Fragment categories = getSupportFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        if (categories != null) {
            getSupportFragmentManager().beginTransaction().remove(categories).commit();
        }
        findViewById(R.id.container_categories).setVisibility(View.GONE);
        breadcrumbAdapter.setArrowUp(true);
    }

    @Override
    public void onBackPressed() {
        if (isShowingCategories()) {
            hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    private void openFilter() {
        Intent intent = new Intent(this, NewFilterActivity.class);
        intent.putExtra("keyCategoryId", categoryId);
        intent.putExtra("minPrice", minPrice);
        intent.putExtra("maxPrice", maxPrice);
        intent.putExtra("keyword", keyword);
        intent.putExtra("range", range);
        intent.putExtra("sort", sort);
        intent.putExtra("condition", condition);
        intent.putExtra("location", location);
        intent.putExtra("key", key);
        intent.putExtra("selected_list", selectedList);
        intent.putExtra("result_list", resultList);
        startActivityForResult(intent, REQUEST_FILTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK && data != null) {
            Location chosenLocation = data.getParcelableExtra("location");
            if (chosenLocation != null) {
                location = chosenLocation;
            }
            minPrice = data.getDoubleExtra("minPrice", -1);
            maxPrice = data.getDoubleExtra("maxPrice", -1);
            range = data.getIntExtra("range", -1);
            sort = data.getStringExtra("sort");
            condition = data.getStringExtra("condition");
            keyword = data.getStringExtra("keyword");
            ArrayList<Feature> selected = data.getParcelableArrayListExtra("selected_list");
            selectedList = selected != null ? selected : new ArrayList<Feature>();
            resultList = data.getParcelableArrayListExtra("result_list");
            // The filters replace the raw parameters of a store link.
            searchParameters = null;
            hideCategories();
            search(null);
        }
    }

    /**
     * The last fix any provider holds, when location may be read; null otherwise. It only narrows
     * distance searches, so no permission is asked for here.
     */
    private Location lastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        return best;
    }

    /**** ItemsListFragment.ItemsListListener ****/

    @Override
    public void setCategories(ArrayList<CategoryItem> data) {
        breadcrumbAdapter.setCategories(data);
        updateTitle(data);
    }

    /**
     * Page 1, when the list is created or pulled to refresh.
     */
    @Override
    public void setLoading(boolean loading) {
        search(null);
    }

    /**
     * The list reached its end and passes the scroll id of its last page: the next page is
     * fetched. An empty id means the results are complete.
     */
    @Override
    public void setTitle(String scrollId) {
        if (TextUtils.isEmpty(scrollId)) {
            ItemsListFragment fragment = getListFragment();
            if (fragment != null) {
                fragment.onSuccess(0, new Bundle());
            }
            return;
        }
        search(scrollId);
    }

    /**
     * Whether the results carry subcategories: the last crumb then shows the arrow that opens
     * them.
     */
    @Override
    public void setCarouselVisible(boolean visible) {
        breadcrumbAdapter.setShowArrow(visible);
    }

    /**
     * Told whether the list holds rows. The breadcrumb bar stays while there are rows or while
     * the search is narrowed (so it can be widened again); a plain search with no results leaves
     * the screen to the list's empty message.
     */
    @Override
    public void setEmptyVisible(boolean visible) {
        if (showBreadcrumb) {
            headerBar.setVisibility(visible || isNarrowed() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isNarrowed() {
        return categoryId > 0 || minPrice > 0 || maxPrice > 0 || range > 0 || !selectedList.isEmpty()
                || (condition != null && !condition.equals(getString(R.string.filter_condition_all)));
    }
}
