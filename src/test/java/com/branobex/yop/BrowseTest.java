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

/** Home, browsing, search, filters and collections. */
public class BrowseTest extends AppHost {

    private int seller;

    private Activity home() throws Exception {
        PreferenceStore.setHasInterest(RuntimeEnvironment.getApplication());
        return launch(startIntent(null));
    }

    private JSONObject item(String title, double price, long category) throws Exception {
        if (seller == 0) seller = server.store.addUser("seller", "s@mail.example", "secret1");
        return BrowseRoutes.addItem(server.store, seller, title, price, category);
    }

    private static String texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 50, t + 150, t + 200}) {
            int action = (at == t || at == t + 150) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 5, 5, 0));
        }
    }

    /** Types the keyword in the toolbar's search field and submits it. The toolbar's SearchView is wired to
     * ItemsActivity's searchable info; Robolectric's SearchManager holds none, so the ACTION_SEARCH intent the
     * framework sends on submit is sent here. */
    private Activity search(Activity home, String keyword) throws Exception {
        SearchView view = (SearchView) field(home, "searchView");
        view.setQuery(keyword, false);
        home.startActivity(new android.content.Intent(Intent.ACTION_SEARCH).setClass(home, ItemsActivity.class)
                .putExtra(android.app.SearchManager.QUERY, view.getQuery().toString()));
        return follow(home, 3000);
    }

    @Test
    public void feedShowsTheServersItems() throws Exception {
        item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        Activity home = home();
        assertEquals(HomeActivity.class, home.getClass());
        waitFor(() -> texts(home).contains("R$ 30.00"));
        assertTrue(texts(home).contains("R$ 120.00"));
    }

    @Test
    public void searchFromTheToolbarShowsTheMatchesOrTheEmptyState() throws Exception {
        item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        Activity home = home();
        Activity results = search(home, "bike");
        assertEquals(ItemsActivity.class, results.getClass());
        waitFor(() -> texts(results).contains("R$ 120.00"));
        assertFalse(texts(results).contains("R$ 30.00"));

        Activity none = search(home, "piano");
        waitFor(() -> texts(none).contains("We found nothing for \"piano\""));
        // The field suggests the keywords searched before.
        android.database.Cursor suggested = home.getContentResolver().query(
                android.net.Uri.parse("content://com.branobex.yop.data.YopSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"bi"}, null);
        assertTrue(suggested.moveToFirst());
        assertEquals("bike", suggested.getString(suggested.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals(1, suggested.getCount());
    }

    @Test
    public void collectionDeepLinkShowsItsItems() throws Exception {
        JSONObject a = item("Red bike", 120, 1);
        item("Blue lamp", 30, 1);
        server.store.collections.put("picks", Arrays.asList(a.getInt("id")));
        Activity collection = launch(startIntent("yop://collection/picks"));
        assertEquals(CollectionsActivity.class, collection.getClass());
        waitFor(() -> texts(collection).contains("R$ 120.00"));
        assertFalse(texts(collection).contains("R$ 30.00"));
        System.out.println("COLL " + texts(collection));
    }

    @Test
    public void doubleTapLikesTheItemWhenSignedIn() throws Exception {
        int me = signIn("ana");
        JSONObject bike = item("Red bike", 120, 1);
        Activity home = home();
        waitFor(() -> texts(home).contains("R$ 120.00"));
        RecyclerView grid = home.findViewById(R.id.gridview_items);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (visibleTexts(grid.getChildAt(i)).contains("R$ 120.00")) tile = grid.getChildAt(i);
        }
        doubleTap(tile);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> server.store.setOf(server.store.favorites, me).contains(bike.optInt("id")));
    }
}
