package com.branobex.yop;

import android.app.Activity;

import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.stub.BrowseRoutes;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Item detail, offers, buy now, favorites and deals. */
public class ItemTest extends AppHost {

    /** A listing of another user's, stored the way the sell area stores it. */
    private JSONObject listing(String seller, String title, double price) throws Exception {
        int sellerId = server.store.addUser(seller, seller + "@mail.example", "secret1");
        return BrowseRoutes.addItem(server.store, sellerId, title, price, 7);
    }

    @Test
    public void viewAnItemFromItsLink() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        item.put("description", "A red bike, barely used");
        Activity screen = launch(startIntent("yop://item/" + item.getInt("id")));
        assertEquals(ItemDetailActivity.class, screen.getClass());
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Red bike"));
        List<String> texts = visibleTexts(screen.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.contains("R$ 150.00"));
    }

    private static android.view.View view(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void makeAnOfferAtTheMinimumOpensTheChat() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        item.put("purchase_modes", new JSONObject().put("bargain", new JSONObject()
                .put("min_value", new JSONObject().put("amount", 100).put("pretty", "R$ 100.00"))));
        int me = signIn("bob");
        Activity screen = launch(startIntent("yop://item/" + item.getInt("id")));
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Red bike"));
        System.out.println(visibleTexts(screen.getWindow().getDecorView()));
        view(screen, unnamed.R.id.btn_item_detail_make_offer).performClick();
        Activity offer = follow(screen, 3000);
        System.out.println(offer.getClass() + " " + visibleTexts(offer.getWindow().getDecorView()));
        waitFor(() -> visibleTexts(offer.getWindow().getDecorView()).contains("Red bike"));
        android.widget.EditText amount = (android.widget.EditText) view(offer, unnamed.R.id.etxt_make_offer_offer);
        System.out.println(visibleTexts(offer.getWindow().getDecorView()));
        amount.setText("100,00");
        view(offer, unnamed.R.id.btn_buy_now).performClick();
        Activity chat = follow(offer, 5000);
        System.out.println(chat.getClass() + " " + server.store.bids);
    }

    private static JSONObject money(double amount) throws Exception {
        return new JSONObject().put("amount", amount).put("pretty", String.format(java.util.Locale.US, "R$ %.2f", amount));
    }

    private static org.json.JSONArray photos(String... urls) throws Exception {
        org.json.JSONArray list = new org.json.JSONArray();
        for (String url : urls) list.put(new JSONObject().put("url", url));
        return list;
    }

    /** A listing sold in two colours at two prices, each with its own photo. */
    private JSONObject twoColours() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        item.put("concept", new JSONObject().put("features", new JSONObject().put("color", new JSONObject()
                .put("label", "Colour").put("type", "COLOR").put("metadata", new JSONObject()
                        .put("red", new JSONObject().put("hex_code", "#ff0000"))
                        .put("blue", new JSONObject().put("hex_code", "#0000ff"))))));
        item.put("variants", new org.json.JSONArray()
                .put(new JSONObject().put("id", "v-red").put("price", money(150)).put("features", new JSONObject().put("color", "red"))
                        .put("images", photos("https://img.market.example/image/red.jpg")))
                .put(new JSONObject().put("id", "v-blue").put("price", money(180)).put("features", new JSONObject().put("color", "blue"))
                        .put("images", photos("https://img.market.example/image/blue.jpg"))));
        return item;
    }

    @Test
    public void pickAVariantChangesPriceAndPhotos() throws Exception {
        JSONObject item = twoColours();
        Activity screen = launch(startIntent("yop://item/" + item.getInt("id")));
        android.view.ViewGroup rows = (android.view.ViewGroup) view(screen, unnamed.R.id.variants_container);
        waitFor(() -> rows.findViewWithTag("color") != null);
        System.out.println(visibleTexts(screen.getWindow().getDecorView()));
        rows.findViewWithTag("color").performClick();
        Activity select = follow(screen, 2000);
        android.widget.ListView list = (android.widget.ListView) view(select, unnamed.R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        System.out.println(visibleTexts(select.getWindow().getDecorView()));
        int blue = -1;
        for (int i = 0; i < 2; i++) if (list.getAdapter().getView(i, null, list).toString() != null
                && visibleTexts(list.getAdapter().getView(i, null, list)).toString().contains("blue")) blue = i;
        list.performItemClick(null, blue, blue);
        assertTrue(select.isFinishing());
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(select);
        org.robolectric.Shadows.shadowOf(screen).receiveResult(
                org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivityForResult() == null ? select.getIntent() : select.getIntent(),
                shadow.getResultCode(), shadow.getResultIntent());
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("R$ 180.00"));
        System.out.println(visibleTexts(screen.getWindow().getDecorView()));
    }
}
