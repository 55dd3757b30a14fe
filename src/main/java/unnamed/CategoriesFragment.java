/*
 * Lists the subcategories of one category, taken from a locally stored slice result and shown with
 * SubcategoryAdapter. The slice is located by a string key. The key is given directly or derived
 * from a numeric category id through HomeItemsTask.categoryQuery, which also starts a fetch. The
 * cursor loader reads a JSON array from the first row and turns each element into a CategoryItem.
 * A tap opens ItemsActivity when the host is a CategoriesResultActivity, and otherwise asks the
 * host ItemsActivity to show the category.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branobex.yop.activities.CategoriesResultActivity;
import com.branobex.yop.activities.ItemsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CategoriesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SubcategoryAdapter.SubcategoryClickListener
{

    /**
     * The key is placed verbatim inside the loader's SQL selection; name is only passed on to
     * ItemsActivity.
     */
    private String key = "", name = "";
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private boolean showBreadcrumb = false;

    private static final String[] columns = {
            "slice_results._id",
            "slice_results.obj"
    };

    /**
     * The numeric id path; onCreate turns the id into a key and fetches data for it.
     */
    public static CategoriesFragment newInstance(long key, String name,
                                                 boolean showBreadcrumb)
    {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("keyCategoryId", key);
        bundle.putString("name", name);
        bundle.putBoolean("show_breadcrumb", showBreadcrumb);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * No "keyCategoryId" is stored here, so onCreate's default of -1 selects the string-key path.
     * Name is absent and the breadcrumb flag reads as false.
     */
    public static CategoriesFragment newInstanceByKey(String key)
    {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showBreadcrumb = getArguments().getBoolean("show_breadcrumb");
        name = getArguments().getString("name");
        long id = getArguments().getLong("keyCategoryId", -1);
        // -1 is the sentinel for "no numeric id was given".
        if (id == -1)
            key = getArguments().getString("key");
        else {
            // The task has no callback and is run only to refresh stored data. categoryQuery
            // supplies the key before execute is called.
            HomeItemsTask homeItemsTask = new HomeItemsTask(null, getActivity(), "");
            key = homeItemsTask.categoryQuery(id);
            homeItemsTask.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_categories_result, container,
                false);

        listView = (ListView) rootView.findViewById(R.id.lst_categories);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id
                .swipe_container);
        // Pull-to-refresh has no listener; the indicator is only used as a loading spinner.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner starts on and stops only when a non-empty category array is shown; an empty
        // or missing result leaves it spinning.
        swipeRefresh.setRefreshing(true);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader = null;
        if (id == 0) {
            // For example, key "abc" gives the selection facet_results.key = 'abc' AND name =
            // 'categories'.
            loader = new CursorLoader(getActivity(), DataContract.Slice.contentUri,
                    columns, "facet_results.key = '" + key + "' AND name = 'categories'", null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data)
    {
        if (cursorLoader.getId() == 0) {
            final ArrayList<CategoryItem> categories = new ArrayList<>();
            if (data != null && data.moveToFirst()) {
                try
                {
                    // Only the first row is read. Its "obj" column (index 1) holds the whole
                    // category list as a JSON array.
                    JSONArray categoriesArray = new JSONArray(data.getString(1));
                    if (categoriesArray != null && categoriesArray.length() > 0) {
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            // Each element carries an "obj" object with "id" and "name", and a
                            // "size" that is read as a string.
                            JSONObject resultObject = categoriesArray.optJSONObject(i);
                            final JSONObject categoryObj = resultObject.optJSONObject("obj");
                            final long categoryId = categoryObj.optLong("id");
                            final String name = categoryObj.optString("name");
                            final String size = resultObject.optString("size");
                            categories.add(new CategoryItem(categoryId, name, size));
                        }
                        // A new adapter replaces the old one on every load, including the reload
                        // triggered in onResume.
                        listView.setAdapter(new SubcategoryAdapter(getActivity(), categories, this));
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        //Do nothing
    }

    @Override
    public void onCategorySelected(long categoryId)
    {
        // The host type decides the route: a results screen opens ItemsActivity with the
        // breadcrumb data, and any other host is cast to ItemsActivity and shows the category in
        // place.
        if (getActivity() instanceof CategoriesResultActivity) {
            Intent mIntent = new Intent(getActivity(), ItemsActivity.class);
            mIntent.putExtra("keyCategoryId", categoryId);
            mIntent.putExtra("name", name);
            mIntent.putExtra("show_breadcrumb", showBreadcrumb);
            startActivity(mIntent);
        } else {
            ((ItemsActivity) getActivity()).showCategory(categoryId, false);
        }
    }
}
