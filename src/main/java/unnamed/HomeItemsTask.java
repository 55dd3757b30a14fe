/*
 * Builds the query string for an item search and loads one page of results into the local content
 * provider. A constructor picks the mode: home feed, a user's listings, or a task with no query.
 * Builder methods such as buildSearchQuery, categoryQuery or promotionQuery then replace the query
 * and location fields. They must run before the task executes, because fetchItems reads those
 * fields to form the URL. On success a fresh load first clears results stored under the query
 * string. ItemCache then stores the new items under that same string, which getQuery returns.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeItemsTask extends ApiTask {
    private final int userId;
    /**
     * Pagination cursor; null requests the first page, which also clears cached promotions, facets
     * and slices in fetchItems.
     */
    private final String scrollCursor;
    private final boolean refresh;
    /**
     * When non-empty, restricts the fresh-load deletion to these item ids. The home constructor
     * copies the list, so later changes to the caller's list have no effect.
     */
    private final List<Integer> itemIds;
    private String query;
    /**
     * Appended to the URL after query but not part of the cache key, so profile, tutorial or
     * coordinate parameters do not change where results are stored.
     */
    private String locationQuery;
    private String keyword;
    private int promotionId;
    private String categoryId;
    /**
     * Scopes the cached promotions; null matches rows whose from_screen IS NULL.
     */
    private String fromScreen;

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchItems(params);
    }

    public HomeItemsTask(Context context, ApiTaskCallback callback, String cursor, boolean clear, List<Integer> itemIds) {
        super(context, callback, 35, false);
        this.scrollCursor = cursor;
        this.refresh = clear;
        final String sex = PreferenceStore.getUserGender(context);
        if(!TextUtils.isEmpty(sex)) {
            Analytics.trackEventWithProperty(this.context, "Search", "HomeItems", "gender", sex);
        } else {
            Analytics.trackEvent(this.context, "Search", "HomeItems");
        }
        // Only a first page (no cursor) on the first showing of home sends day_filter=false.
        boolean needsTutorial = cursor == null && PreferenceStore.isFirstTimeShowingHome(context);

        query = "&sort=POPULAR&show_favorite_categories=true&search_type=HOME";

        StringBuilder sb = new StringBuilder();

        if(!TextUtils.isEmpty(sex)) {
            sb.append("&profile=").append(sex);
        }
        if(needsTutorial) {
            sb.append("&day_filter=false");
        }
        locationQuery = sb.toString();
        if(itemIds != null) {
            this.itemIds = new ArrayList<Integer>(itemIds);
        } else {
            this.itemIds = null;
        }
        // A userId of -1 keeps the pagination event in fetchItems from being reported as coming
        // from UserProfile.
        this.userId = -1;
        fromScreen = "HOME";
    }

    /**
     * Leaves query null until a builder method sets it. categoryId starts as "0" and fromScreen as
     * null.
     */
    public HomeItemsTask(ApiTaskCallback callback, Context context, String cursor) {
        super(context, callback, 99, false);
        this.userId = -1;
        this.scrollCursor = cursor;
        this.keyword = null;
        this.categoryId = "0";
        this.refresh = false;
        this.itemIds = null;
        this.locationQuery = null;
    }

    /**
     * includeSold, includeEnded and includeActive must be non-null, because toString is called on
     * each of them.
     */
    public HomeItemsTask(Context context, ApiTaskCallback callback, int userId,
                         String scrollCursor, Boolean includeSold,
                         Boolean includeEnded, Boolean includeActive, boolean includePending) {
        super(context, callback, 99, false);
        this.userId = userId;
        this.scrollCursor = scrollCursor;
        query = "&user_id=" + this.userId;
        this.refresh = false;
        query += "&include_sold=" + includeSold.toString();
        query += "&include_ended=" + includeEnded.toString();
        query += "&include_active=" + includeActive.toString();
        // Pending items are requested only when userId matches AppPreferences.getUserId. In
        // every other case include_pending=false is sent explicitly.
        if(includePending && this.userId == AppPreferences.getUserId(context)) {
            query +="&include_pending=true";
        } else {
            query += "&include_pending=false";
        }
        query += "&include_worldwide=true&sort=RECENT";
        this.itemIds = null;
        this.locationQuery = null;
    }

    /**
     * Adds each filter only when it is set: category above 0, prices above 0, a non-empty keyword,
     * a condition equal to one of two localized labels, rating and userId other than -1, and
     * distance -2 or positive. For example, category 5, max 100 and distance 10 with nothing else
     * set gives
     * "&sort=POPULAR&category_id=5&search_type=CATG-5&max_price=100.0&facets=true&distance=10".
     */
    public String buildSearchQuery(int category, float min, float max, String filter,
                                   String keyword, String condition, int rating, int userId,
                                   boolean withFavCategories, Location loc, int distance) {
        String params = "&sort=" + sortKeyFor(filter);
        if(category > 0) {
            params += "&category_id=" + category + "&search_type=CATG-" + category;
            categoryId = String.valueOf(category);
            fromScreen = categoryId;
        }
        if(min > 0.0F) {
            params += "&min_price=" + min;
        }
        if(max > 0.0F) {
            params += "&max_price=" + max;
        }
        if(!TextUtils.isEmpty(keyword)) {
            // Storing the keyword enables the search analytics in fetchItems on a fresh load and
            // the pagination source "itemSearch".
            this.keyword = keyword;
            try {
                params += "&keyword=" + URLEncoder.encode(keyword, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        if(condition != null) {
            if(condition.equals(context.getString(R.string.filter_condition_new))) {
                params += "&condition=NEW";
            } else if(condition.equals(context.getString(R.string.filter_condition_used))) {
                params += "&condition=USED";
            }
        }

        if(rating != -1) {
            params += "&rating=" + rating;
        }

        if(userId != -1) {
            params += "&user_id=" + userId;
        }

        if(withFavCategories) {
            params += "&show_favorite_categories=true";
        }

        params += "&facets=true";

        // Coordinates go into locationQuery rather than params, so they stay out of the returned
        // string and the cache key.
        if(loc != null) {
            locationQuery = "&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
        }

        // -2 means the whole country
        if(distance == -2) {
            params += "&include_worldwide=true";
        } else if(distance > 0) {
            params += "&distance=" + distance;
        }
        query = params;
        return params;
    }

    /**
     * Keys and values are appended unencoded, in the map's iteration order. An empty map sets
     * query to an empty string.
     */
    public String mapToQuery(Map<String, String> map) {
        String params = "";
        for(Map.Entry<String, String> entry : map.entrySet()) {
            params += "&" + entry.getKey() + "=" + entry.getValue();
        }
        query = params;
        return params;
    }

    public static String nearestSortQuery() {
        return "&sort=NEAREST&powerseller=false&condition=USED";
    }

    /**
     * Unlike buildSearchQuery, passing a null location here keeps any locationQuery set earlier.
     */
    public String nearbyQuery(Location loc) {
        query = nearestSortQuery();
        if(loc != null) {
            locationQuery = "&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
        }
        return query;
    }

    public String promotionQuery(int promotionId) {
        this.promotionId = promotionId;
        query = "&sort=POPULAR&include_worldwide=true&promotion=" + promotionId;
        return query;
    }

    public String categoryQuery(long id) {
        this.categoryId = String.valueOf(id);
        query = "&category_id=" + id + "&search_type=CATG-" + id + "&facets=true";
        return query;
    }

    /**
     * Appends to the existing query, so another builder or a constructor must set it first. Labels
     * A and B add "&features_keys=A,B,", each label followed by a comma.
     */
    public String featuresQuery(Iterable<Feature> features) {
        query += "&features_keys=";
        for(Feature feature : features) {
            query += feature.getLabel() + ",";
        }
        return query;
    }

    /**
     * Compares the filter text case-insensitively with localized labels. Null or an unrecognized
     * label falls back to POPULAR.
     */
    private String sortKeyFor(String sort) {
        if(sort == null) {
            return "POPULAR";
        } else if(sort.equalsIgnoreCase(context.getString(R.string.filter_low_cost))) {
            return "PRICE_ASC";
        } else if(sort.equalsIgnoreCase(context.getString(R.string.filter_high_cost))) {
            return "PRICE_DESC";
        } else if(sort.equalsIgnoreCase(context.getString(R.string.recent))) {
            return "RECENT";
        } else if(sort.equalsIgnoreCase(context.getString(R.string.nearest))) {
            return "NEAREST";
        } else {
            return "POPULAR";
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * Requests 30 items. Without a cursor, the cached promotions for fromScreen and all facets and
     * slices are deleted once the request succeeds.
     */
    protected Integer fetchItems(Void... params) {
        // Page size is fixed at 30, and the scroll cursor is added last.
        String url = "https://api.shop.example/item/?count=30" + query;
        if(!TextUtils.isEmpty(locationQuery)) {
            url += locationQuery;
        }
        if(scrollCursor != null) {
            url += "&scroll=" + scrollCursor;
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(context,
                url, null,
                "yop-search-item-definition.v2");
        if(response.isSuccess()) {
            if(scrollCursor == null) {
                // first page: drop the cached promotions, facets and slices
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(DataContract.PromotionAuxiliary.contentUri,
                        fromScreen != null ? "from_screen=?" : "from_screen IS NULL", fromScreen != null ? new String[]{fromScreen} : null);
                resolver.delete(DataContract.Facet.contentUri, null, null);
                resolver.delete(DataContract.Slice.contentUri, null, null);
            }
            String q = query;
            // Also true when refresh is set with a cursor, so the home task built with clear=true
            // replaces stored results even on a later page.
            if (TextUtils.isEmpty(scrollCursor) || refresh) {
                // fresh load: remove the results previously stored for this query
                boolean datamapReq = itemIds != null && itemIds.size() > 0;
                String whereClause = "key=?";
                if(datamapReq) {
                    whereClause += " AND item_id IN (" + TextUtils.join(",", itemIds) + ")";
                }
                context.getContentResolver().delete(DataContract.ListResult.contentUri, whereClause,
                        new String[]{q});
                if(datamapReq) {
                    context.getContentResolver().notifyChange(DataContract.ListResult.contentUri, null);
                }
                // A promotion search also drops promotions with no from_screen.
                if(promotionId > 0) {
                    context.getContentResolver().delete(DataContract.PromotionAuxiliary.contentUri,
                            "from_screen is NULL", null);
                }
                if(keyword != null) {
                    int results = new ResponseParser().getTotalResults(response.getBody());
                    Map<String, Object> props = new HashMap<String, Object>();
                    props.put("keyword", keyword);
                    props.put("results", results);
                    Analytics.trackEventWithProperties(context, "Search", "ItemSearch", props);
                    trackSearch(results);
                }
            } else {
                // The pagination source is chosen in this order: user profile, promotion, keyword
                // search, and otherwise items.
                Map<String, Object> props = new HashMap<String, Object>();
                if(userId > 0) {
                    props.put("from", "UserProfile");
                } else if(promotionId > 0) {
                    props.put("from", "Promotions");
                    props.put("promotionId", promotionId);
                } else if(keyword != null) {
                    props.put("from", "itemSearch");
                } else {
                    props.put("from", "items");
                }
                Analytics.trackEventWithProperties(context, "App", "Pagination", props);
            }
            ItemCache cache = new ItemCache();
            // Promotions are cached under fromScreen and items under q, so a later fresh load with
            // the same query deletes exactly these result rows.
            cache.cachePromotions(context.getContentResolver(), response.getBody(), fromScreen);
            cache.cacheItemsJson(context, response.getBody(), q);
            context.getContentResolver().notifyChange(DataContract.ListResult.contentUri, null);
        }
        return response.getResultType();
    }

    /**
     * Zero results send nothing. A count of 1 to 4 is logged as fb_success 0, and 5 or more as
     * fb_success 1 with an extra ItemSearchResults event. For example, 12 results log Count 12.
     */
    private void trackSearch(int results) {
        if(results == 0) {
            return;
        }
        boolean success = results > 4;
        Map<String, Object> extras;
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("fb_search_string", keyword);
        m.put("fb_content_type", "Product");
        m.put("fb_success", success ? 1 : 0);
        m.put("ProductCategory", categoryId);
        Analytics.trackMultiEvent(context, m, "fb_mobile_search",
                "Searched", "ItemSearch");
        if(success) {
            extras = new HashMap<String, Object>();
            extras.put("Count", results);
            extras.put("Keyword", keyword);
            Analytics.trackMultiEvent(context, extras, null, null, "ItemSearchResults");
        }
    }
}
