package com.branobex.yop;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import com.branobex.yop.activities.CollectionsActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.ItemsActivity;
import com.branobex.yop.stub.BrowseRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceStore;
import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, browsing, search, filters and collections. */
public class BrowseTest extends AppHost {

    /**
     * Id of the user who lists this test's items; 0 means none yet. JUnit makes a new instance for
     * each test, so every test's server gets its own seller.
     */
    private int seller;

    /**
     * Sets the preference store's interest flag before starting from the launcher intent; the
     * tests then expect HomeActivity on top, as feedShowsTheServersItems asserts.
     */
    private Activity home() throws Exception {
        PreferenceStore.setHasInterest(RuntimeEnvironment.getApplication());
        return launch(startIntent(null));
    }

    private JSONObject item(String title, double price, long category) throws Exception {
        // The seller is created on the first call only, so every item of a test shares one owner
        // and the user table gets no duplicate "seller".
        if (seller == 0) seller = server.store.addUser("seller", "s@mail.example", "secret1");
        // Tests put extra keys (condition, features, coordinates) on the returned object after
        // this call.
        return BrowseRoutes.addItem(server.store, seller, title, price, category);
    }

    private static String texts(Activity activity) {
        // List.toString joins the texts, e.g. "[Red bike, R$ 120,00]", so contains matches
        // substrings and indexOf gives their on-screen order.
        return visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared on the exact class of the owner.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Sends down at t, up at t+50, down at t+150 and up at t+200, all at (5, 5): the second down
     * comes 150 ms after the first, within the platform's double-tap timeout.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 50, t + 150, t + 200}) {
            // Only the events at t and t+150 are downs; the other two are ups.
            int action = (at == t || at == t + 150) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            // Every event carries t as its down time; a listener sees the pair of taps at the same
            // point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 5, 5, 0));
        }
    }

    /** Types the keyword in the toolbar's search field and submits it. The toolbar's SearchView is wired to
     * ItemsActivity's searchable info; Robolectric's SearchManager holds none, so the ACTION_SEARCH intent the
     * framework sends on submit is sent here. */
    private Activity search(Activity home, String keyword) throws Exception {
        // The field is private on the home activity, so it is read by reflection.
        SearchView view = (SearchView) field(home, "searchView");
        // false sets the text without submitting it; the submit is the intent sent next.
        view.setQuery(keyword, false);
        // The query is read back from the view, so the intent carries what the field holds, as the
        // framework's submit would.
        home.startActivity(new android.content.Intent(Intent.ACTION_SEARCH).setClass(home, ItemsActivity.class)
                .putExtra(android.app.SearchManager.QUERY, view.getQuery().toString()));
        // Waits up to 3000 ms; if no activity was started, home itself comes back and the class
        // checks fail.
        return follow(home, 3000);
    }

    @Test
    public void feedShowsTheServersItems() throws Exception {
        item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        Activity home = home();
        assertEquals(HomeActivity.class, home.getClass());
        // Waits for one price, then checks the other at once: both items come from the same
        // answer.
        waitFor(() -> texts(home).contains("R$ 30,00"));
        assertTrue(texts(home).contains("R$ 120,00"));
    }

    @Test
    public void searchFromTheToolbarShowsTheMatchesOrTheEmptyState() throws Exception {
        item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        Activity home = home();
        Activity results = search(home, "bike");
        assertEquals(ItemsActivity.class, results.getClass());
        waitFor(() -> texts(results).contains("R$ 120,00"));
        // Only the bike matches "bike", so the lamp's price must stay off the results.
        assertFalse(texts(results).contains("R$ 30,00"));

        // A second search from the same home builds a second ItemsActivity; "piano" matches no
        // item.
        Activity none = search(home, "piano");
        waitFor(() -> texts(none).contains("We found nothing for \"piano\""));
        // The field suggests the keywords searched before.
        android.database.Cursor suggested = home.getContentResolver().query(
                android.net.Uri.parse("content://com.branobex.yop.data.YopSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"bi"}, null);
        // "piano" was searched too, but only "bike" is expected for the prefix "bi", in a single
        // row.
        assertTrue(suggested.moveToFirst());
        assertEquals("bike", suggested.getString(suggested.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals(1, suggested.getCount());
    }

    @Test
    public void collectionDeepLinkShowsItsItems() throws Exception {
        JSONObject a = item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        // The collection named "picks" holds only the bike's id, so the lamp must not appear.
        server.store.collections.put("picks", Arrays.asList(a.getInt("id")));
        // The deep link's last segment names the collection the server answers for.
        Activity collection = launch(startIntent("yop://collection/picks"));
        assertEquals(CollectionsActivity.class, collection.getClass());
        waitFor(() -> texts(collection).contains("R$ 120,00"));
        assertFalse(texts(collection).contains("R$ 30,00"));
    }

    @Test
    public void doubleTapLikesTheItemWhenSignedIn() throws Exception {
        // Signed in before home opens, so the like is sent with ana's token and recorded under her
        // id.
        int me = signIn("ana");
        JSONObject bike = item("Red bike", 120, 1);
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 120,00"));
        RecyclerView grid = home.findViewById(R.id.gridview_items);
        // The tile is the grid child whose texts include the bike's price; if none matched, tile
        // stays null and doubleTap fails.
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (visibleTexts(grid.getChildAt(i)).contains("R$ 120,00")) tile = grid.getChildAt(i);
        }
        doubleTap(tile);
        // Lets the gesture detector's delayed messages and the like's start run on the main
        // looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Done only when the server's favorites for ana hold the bike's id.
        waitFor(() -> server.store.setOf(server.store.favorites, me).contains(bike.optInt("id")));
    }

    @Test
    public void feedLoadsTheNextPageOnScrollAndTheSellButtonFollowsTheScroll() throws Exception {
        // Items priced 1 to 35, so "R$ 35,00" names the item with price 35.
        for (int i = 1; i <= 35; i++) item("Thing " + i, i, 1);
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 35,00"));
        RecyclerView grid = home.findViewById(R.id.gridview_items);
        View sell = home.findViewById(R.id.btn_sell_items);
        // Before any scroll the sell button sits at its place (translation 0, within 0.1).
        assertEquals(0f, sell.getTranslationY(), 0.1f);

        // A scroll far past the end reaches the last row, which asks for the next page.
        grid.scrollBy(0, 100000);
        // 30 items in the first page; the rest arrive when the end is reached.
        waitFor(() -> grid.getAdapter().getItemCount() >= 35);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Scrolling down moved the sell button down out of its place.
        assertTrue(sell.getTranslationY() > 0);
        grid.scrollBy(0, -300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Scrolling back up by 300 px brings it back to translation 0.
        assertEquals(0f, sell.getTranslationY(), 0.1f);
    }

    @Test
    public void promotionInTheCarouselOpensItsItems() throws Exception {
        JSONObject bike = item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        // A promotion of type ITEMS lists the bike's id only, so its results must leave the lamp
        // out.
        server.store.promotions.add(new JSONObject().put("id", 7).put("name", "Summer").put("description", "Summer deals")
                .put("image", "https://img.market.example/promo/7.png").put("link", "").put("type", "ITEMS")
                .put("item_ids", new org.json.JSONArray().put(bike.getInt("id"))));
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 30,00"));
        List<View> banners = new java.util.ArrayList<>();
        // Collects every carousel image on the screen, in layout order.
        collect(home.getWindow().getDecorView(), R.id.img_carousel, banners);
        banners.get(banners.size() - 1).performClick();
        Activity results = follow(home, 3000);
        assertEquals(ItemsActivity.class, results.getClass());
        // The results screen is told which promotion to list through the "promotion_id" extra,
        // here 7.
        assertEquals(7, results.getIntent().getIntExtra("promotion_id", -1));
        waitFor(() -> texts(results).contains("R$ 120,00"));
        assertFalse(texts(results).contains("R$ 30,00"));
    }

    /**
     * Depth-first, the view itself before its children, so found is in layout order; hidden views
     * are collected too.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void drawerSectionsNeedSignInAndThenOpen() throws Exception {
        HomeActivity home = (HomeActivity) home();
        android.support.design.widget.NavigationView drawer = home.findViewById(R.id.navigation_view);
        // Signed out, the listing section leads to the login screen instead.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_my_listing));
        assertEquals(com.branobex.yop.activities.LoginActivity.class, follow(home, 1000).getClass());

        // signIn writes the token and id straight into the preferences; the same home, not
        // relaunched, then opens the liked section.
        signIn("ana");
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_stuff_liked));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The liked section replaces the fragment in the container by FavoritedItemsFragment.
        assertEquals("FavoritedItemsFragment",
                home.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }

    @Test
    public void contactFromTheDrawerOpensHelpMailAndChat() throws Exception {
        HomeActivity home = (HomeActivity) home();
        android.support.design.widget.NavigationView drawer = home.findViewById(R.id.navigation_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_contact_yop));
        // Picking Contact shows a dialog whose rows are the help, mail and chat choices.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txt_help).performClick();
        Activity help = follow(home, 1000);
        assertEquals(com.branobex.yop.base.activities.WebActivity.class, help.getClass());
        // The help row opens the web screen with the help page's address in the "url" extra.
        assertEquals("https://help.example", help.getIntent().getStringExtra("url"));

        // The dialog opens again each time Contact is picked: e-mail goes to support, chat opens the chat screen.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_contact_yop));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txt_send_email).performClick();
        // The mail row starts a chooser; the mail intent itself is wrapped in its EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_contact_yop));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txt_send_chat).performClick();
        // The greedy ".*\." strips everything up to the last dot, e.g. "a.b.ZopimChatActivity"
        // becomes "ZopimChatActivity", whatever package the chat screen lives in.
        assertEquals("ZopimChatActivity", shadowOf(home).getNextStartedActivity().getComponent().getShortClassName()
                .replaceAll(".*\\.", ""));
    }

    @Test
    public void updateDialogsFollowTheServersVersions() throws Exception {
        // The app is version 590 (its manifest): a last supported version above it requires the update. The sync of
        // the first start stores the server's versions; home checks them when it opens next.
        server.store.versions.put("android-recommended-version", 600).put("android-last-supported-version", 591);
        // The first start runs the sync that stores the versions; the second start's home checks
        // them and shows the dialog.
        home();
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_required_message), dialogMessage());
    }

    @Test
    public void updateIsOnlySuggestedWhenTheAppIsAtTheLastSupportedVersion() throws Exception {
        // The last supported version equals the app's 590, so only the recommended 600 applies and
        // the update is suggested, not required.
        server.store.versions.put("android-recommended-version", 600).put("android-last-supported-version", 590);
        home();
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_suggested_message), dialogMessage());
    }

    /**
     * Reads the latest dialog's android.R.id.message view, the message view of an AlertDialog.
     */
    private static String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the row or button that shows the text (the view itself or its nearest clickable parent). */
    private static void clickText(Activity activity, String text) {
        // The first visible view, depth-first, whose text equals the given one.
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View findText(View view, String text) {
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only an exact, whole-text match counts; "Red bike" does not match "Red".
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void categoriesOpenFromTheBreadcrumbAndNarrowTheResults() throws Exception {
        // Vehicles is a top category with Bikes under it; House stands alone. The bike is in
        // Bikes, the lamp in House.
        JSONObject vehicles = server.store.addCategory("Vehicles");
        JSONObject bikes = server.store.addCategory("Bikes").put("parent_id", vehicles.getLong("id"));
        JSONObject house = server.store.addCategory("House");
        item("Red bike", 120, bikes.getLong("id"));
        item("Red lamp", 30, house.getLong("id"));
        Activity home = home();
        // "red" matches both items, so both prices show before any category is picked.
        Activity results = search(home, "red");
        waitFor(() -> texts(results).contains("R$ 30,00"));

        // The breadcrumb's first entry opens the category list.
        clickText(results, "All categories");
        // The list shows Vehicles with a count of one result: the bike, which lies in its
        // subcategory.
        waitFor(() -> texts(results).contains("( 1 )") && texts(results).contains("Vehicles"));
        clickText(results, "Vehicles");
        // Picking Vehicles keeps the bike, from its subcategory, and drops the House lamp.
        waitFor(() -> texts(results).contains("R$ 120,00") && !texts(results).contains("R$ 30,00"));

        // The breadcrumb now ends at Vehicles, whose subcategories are Bikes.
        clickText(results, "Vehicles");
        waitFor(() -> texts(results).contains("Bikes"));
    }

    @Test
    public void filterNarrowsTheResultsByPriceAndConditionAndSortsThem() throws Exception {
        // Four lamps: 150 and 40 carry no condition, 80 and 20 are NEW.
        item("Big lamp", 150, 1);
        item("Small lamp", 40, 1);
        item("New lamp", 80, 1).put("condition", "NEW");
        item("Cheap new lamp", 20, 1).put("condition", "NEW");
        Activity home = home();
        Activity results = search(home, "lamp");
        waitFor(() -> texts(results).contains("R$ 150,00"));

        results.findViewById(R.id.btn_filter).performClick();
        Activity filter = follow(results, 1000);
        assertEquals(com.branobex.yop.activities.NewFilterActivity.class, filter.getClass());
        ((android.widget.RadioButton) filter.findViewById(R.id.high_price)).setChecked(true);
        ((android.widget.RadioButton) filter.findViewById(R.id.rb_new)).setChecked(true);
        ((android.widget.EditText) filter.findViewById(R.id.etxt_items_max)).setText("10000");
        // Accepting sets the filter's result intent, read next instead of waiting for the activity
        // to finish.
        filter.findViewById(R.id.btn_filters_accept).performClick();
        android.content.Intent chosen = shadowOf(filter).getResultIntent();
        // The masked price field turns the typed "10000" into 100.0: the test expects the last two
        // digits as cents.
        assertEquals(100.0, chosen.getDoubleExtra("maxPrice", -1), 0.001);

        // Delivers the filter's result to the results screen as if the filter had finished, using
        // the filter's own intent as the request.
        shadowOf(results).receiveResult(filter.getIntent(), Activity.RESULT_OK, chosen);
        waitFor(() -> texts(results).contains("R$ 80,00") && !texts(results).contains("R$ 150,00"));
        String shown = texts(results);
        assertFalse(shown.contains("R$ 40,00"));
        // NEW and at most 100 leaves 80 and 20; highest price first puts 80 before 20, while 150
        // exceeds the limit and 40 is not NEW.
        assertTrue(shown.indexOf("R$ 80,00") < shown.indexOf("R$ 20,00"));
    }

    @Test
    public void clearingTheFilterResetsEveryControl() throws Exception {
        // A filter already set: prices 10 to 90, range 25000, low cost first, used only, and no
        // features chosen.
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(),
                com.branobex.yop.activities.NewFilterActivity.class)
                .putExtra("minPrice", 10.0).putExtra("maxPrice", 90.0).putExtra("range", 25000)
                .putExtra("sort", RuntimeEnvironment.getApplication().getString(R.string.filter_low_cost))
                .putExtra("condition", RuntimeEnvironment.getApplication().getString(R.string.filter_condition_used))
                .putExtra("selected_list", new java.util.ArrayList<unnamed.Feature>());
        Activity filter = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.NewFilterActivity.class, intent).setup().get();
        // The sort and range extras show on the controls: 25000 reads "25 km".
        assertTrue(((android.widget.RadioButton) filter.findViewById(R.id.low_price)).isChecked());
        assertEquals("25 km", ((android.widget.TextView) filter.findViewById(R.id.txt_distance)).getText().toString());

        // The clean menu item is sent as if picked from the toolbar.
        filter.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_clean));
        filter.findViewById(R.id.btn_filters_accept).performClick();
        android.content.Intent cleared = shadowOf(filter).getResultIntent();
        // The price fields are masked: cleared, they read 0, which sets no limit.
        assertTrue(cleared.getDoubleExtra("minPrice", 1) <= 0);
        assertTrue(cleared.getDoubleExtra("maxPrice", 1) <= 0);
        // After clearing, the range is -1 and the sort and condition fall back to popular and all.
        assertEquals(-1, cleared.getIntExtra("range", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.popular), cleared.getStringExtra("sort"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.filter_condition_all), cleared.getStringExtra("condition"));
    }

    @Test
    public void likeWhenSignedOutAsksForSignInFirst() throws Exception {
        JSONObject bike = item("Red bike", 120, 1);
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 120,00"));
        RecyclerView grid = home.findViewById(R.id.gridview_items);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (visibleTexts(grid.getChildAt(i)).contains("R$ 120,00")) tile = grid.getChildAt(i);
        }
        // Signed out, the double tap must lead to login instead of a like.
        doubleTap(tile);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(com.branobex.yop.activities.LoginActivity.class, follow(home, 1000).getClass());
        // No favorite reached the server for anyone.
        assertTrue(server.store.favorites.isEmpty());
    }

    @Test
    public void nearYouAsksForLocationAndListsTheNearestItems() throws Exception {
        // The far chair lies about three degrees from the device's position set below; the near
        // chair about 0.01 degrees.
        JSONObject far = item("Far chair", 50, 1).put("coordinates", new JSONObject().put("lat", -22.9).put("lon", -43.2));
        JSONObject near = item("Near chair", 70, 1).put("coordinates", new JSONObject().put("lat", -23.55).put("lon", -46.63));
        Activity home = home();
        android.support.v4.view.ViewPager pager = home.findViewById(R.id.pager);
        // Page 1 of the home pager is the near-you page.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clickText(home, "Allow location");
        // Allowing location asks the system for the permission with request code 2.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // This host has no Play services: the fused provider's last location is given to the page as it would be.
        android.support.v4.app.Fragment nearby = null;
        // The near-you page is a child fragment of the fragment tagged "Home".
        for (android.support.v4.app.Fragment f : ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("Home")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof unnamed.NearbyItemsFragment) nearby = f;
        }
        android.location.Location here = new android.location.Location("fused");
        here.setLatitude(-23.56);
        here.setLongitude(-46.64);
        // The page's private location field is set by reflection to the position the fused
        // provider would report.
        java.lang.reflect.Field location = unnamed.NearbyItemsFragment.class.getDeclaredField("location");
        location.setAccessible(true);
        location.set(nearby, here);
        // Result 0 is PERMISSION_GRANTED; the page then loads the items around the location.
        home.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        View page = nearby.getView();
        waitFor(() -> visibleTexts(page).contains("R$ 70,00") && visibleTexts(page).contains("R$ 50,00"));
        // The nearest first.
        assertTrue(visibleTexts(page).indexOf("R$ 70,00") < visibleTexts(page).indexOf("R$ 50,00"));
    }

    @Test
    public void mapPicksAPlaceAndReturnsIt() throws Exception {
        // Sao Paulo (20) is the parent of Pinheiros (21), which has coordinates.
        server.store.places.add(new JSONObject().put("id", 20).put("name", "Sao Paulo").put("parent_id", 1));
        server.store.places.add(new JSONObject().put("id", 21).put("name", "Pinheiros").put("parent_id", 20)
                .put("lat", -23.56).put("lon", -46.69));
        Activity map = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.MapActivity.class,
                new android.content.Intent().putExtra("extra_editable", true)).setup().get();
        ((android.widget.EditText) map.findViewById(R.id.etxt_map_latitude)).setText("-23.561");
        ((android.widget.EditText) map.findViewById(R.id.etxt_map_longitude)).setText("-46.688");
        map.findViewById(R.id.btn_map_confirm).performClick();
        // The confirm finishes the map only after its background lookup, hence the wait.
        waitFor(map::isFinishing);
        android.content.Intent picked = shadowOf(map).getResultIntent();
        // The place's name is followed by its parent's: "Pinheiros, Sao Paulo". The typed latitude
        // comes back unchanged.
        assertEquals("Pinheiros, Sao Paulo", picked.getStringExtra("extra_location"));
        assertEquals(-23.561, picked.getDoubleExtra("extra_latitude", 0), 0.0001);
    }

    @Test
    public void mapRefusesCoordinatesOutOfRange() throws Exception {
        Activity map = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.MapActivity.class,
                new android.content.Intent().putExtra("extra_editable", true)).setup().get();
        ((android.widget.EditText) map.findViewById(R.id.etxt_map_latitude)).setText("123");
        map.findViewById(R.id.btn_map_confirm).performClick();
        // The map stays open and only the invalid-coordinates toast shows.
        assertFalse(map.isFinishing());
        assertEquals(map.getString(R.string.map_invalid_coordinates), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tipsAndInviteScreensShowTheirContent() throws Exception {
        Activity tips = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.MoreTipsActivity.class).setup().get();
        // The tips list holds more than one entry.
        assertTrue(((android.widget.ListView) tips.findViewById(R.id.lst_tips)).getAdapter().getCount() > 1);

        int me = signIn("ana");
        Activity invite = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.MgmShareActivity.class).setup().get();
        invite.findViewById(R.id.btn_mgm_share).performClick();
        // Sharing starts a chooser; the text to send is in the wrapped EXTRA_INTENT and carries
        // the invite link.
        android.content.Intent chooser = shadowOf(invite).getNextStartedActivity();
        android.content.Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://store.example/invite"));
    }

    @Test
    public void pullingTheFeedShowsNewItems() throws Exception {
        item("Blue lamp", 30, 1);
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 30,00"));
        // Added after the first load, so the sofa shows only once the feed is fetched again.
        item("Green sofa", 300, 1);
        for (android.support.v4.app.Fragment f : ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("Home")
                .getChildFragmentManager().getFragments()) {
            // The pull is simulated by calling the feed fragment's refresh listener directly.
            if (f instanceof unnamed.HomeItemsFragment) ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        }
        waitFor(() -> texts(home).contains("R$ 300,00"));
    }

    @Test
    public void homeDeepLinksSelectTheirSectionAndSellOpensTheSellScreen() throws Exception {
        PreferenceStore.setHasInterest(RuntimeEnvironment.getApplication());
        // The near-you link opens home on page 1.
        Activity nearYou = launch(startIntent("yop://offersNearYou"));
        assertEquals(1, ((android.support.v4.view.ViewPager) nearYou.findViewById(R.id.pager)).getCurrentItem());

        Activity rate = launch(startIntent("yop://rateApp"));
        assertEquals(HomeActivity.class, rate.getClass());
        // The rate link opens home with the rating dialog shown.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.rating_app).isShown());

        rate.findViewById(R.id.btn_sell_items).performClick();
        // The sell button on that home opens the sell screen.
        assertEquals("SellActivity", follow(rate, 1000).getClass().getSimpleName());
    }

    @Test
    public void facetOptionChosenInTheFilterNarrowsTheResults() throws Exception {
        // Each shoe has one Brand value; the filter lists Brand as a facet with both values.
        item("Nike shoe", 100, 1).put("features", new JSONObject().put("Brand", "Nike"));
        item("Adidas shoe", 90, 1).put("features", new JSONObject().put("Brand", "Adidas"));
        Activity home = home();
        Activity results = search(home, "shoe");
        waitFor(() -> texts(results).contains("R$ 90,00"));

        results.findViewById(R.id.btn_filter).performClick();
        Activity filter = follow(results, 1000);
        waitFor(() -> texts(filter).contains("Brand"));
        // Clicking the facet opens its option screen.
        clickText(filter, "Brand");
        Activity options = follow(filter, 1000);
        waitFor(() -> texts(options).contains("Nike"));
        clickText(options, "Nike");
        // The option screen's result is handed back to the filter by hand, as with the filter's
        // own result below.
        shadowOf(filter).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        // The filter shows the chosen option under its facet before it is accepted.
        waitFor(() -> texts(filter).contains("Nike"));

        filter.findViewById(R.id.btn_filters_accept).performClick();
        shadowOf(results).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // With Brand set to Nike only the 100 shoe is left.
        waitFor(() -> texts(results).contains("R$ 100,00") && !texts(results).contains("R$ 90,00"));
    }
}
