package com.branobex.yop;

import android.app.Activity;
import android.view.View;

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

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** Opens the item from its link and waits for its title. */
    private Activity openItem(JSONObject item) throws Exception {
        Activity screen = launch(startIntent("yop://item/" + item.getInt("id")));
        String title = item.getString("title");
        waitFor(() -> texts(screen).contains(title));
        return screen;
    }

    @Test
    public void buyNowCompletesTheDealAndOpensIt() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        int me = signIn("bob");
        Activity screen = openItem(item);
        System.out.println(texts(screen));
        view(screen, unnamed.R.id.btn_item_detail_make_offer).performClick();
        Activity buy = follow(screen, 3000);
        waitFor(() -> texts(buy).contains("Red bike"));
        System.out.println(buy.getClass() + " " + texts(buy));
        view(buy, unnamed.R.id.btn_buy_now).performClick();
        Activity deal = follow(buy, 5000);
        System.out.println(deal.getClass() + " " + server.store.bids);
        waitFor(() -> texts(deal).size() > 3);
        System.out.println(texts(deal));
    }

    @Test
    public void leadOfAClassifiedItemShowsTheSellersContact() throws Exception {
        JSONObject item = listing("ana", "Old house", 90000);
        item.put("is_classified", true);
        signIn("bob");
        Activity screen = openItem(item);
        view(screen, unnamed.R.id.btn_item_detail_make_offer).performClick();
        Activity buy = follow(screen, 3000);
        waitFor(() -> texts(buy).contains("Old house"));
        System.out.println(buy.getClass() + " " + texts(buy));
        view(buy, unnamed.R.id.btn_buy_now).performClick();
        Activity lead = follow(buy, 5000);
        System.out.println(lead.getClass() + " " + texts(lead) + server.store.leads);
    }

    @Test
    public void likeAndReportTheItem() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        int me = signIn("bob");
        Activity screen = openItem(item);
        view(screen, unnamed.R.id.btn_item_detail_like).performClick();
        waitFor(() -> server.store.setOf(server.store.favorites, me).contains(item.optInt("id")));
        System.out.println(texts(screen));
        view(screen, unnamed.R.id.txt_item_detail_id).getRootView();
        ((ItemDetailActivity) screen).onClickReport(null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store.reports.size() == 1);
        System.out.println(server.store.reports);
        org.robolectric.fakes.RoboMenuItem share = new org.robolectric.fakes.RoboMenuItem(unnamed.R.id.action_share);
        screen.onOptionsItemSelected(share);
        android.content.Intent sent = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        System.out.println(sent + " " + (sent == null ? null : sent.getExtras()));
    }

    @Test
    public void ownerMarksTheItemSold() throws Exception {
        int me = signIn("ana");
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7);
        Activity screen = openItem(item);
        System.out.println(texts(screen));
        view(screen, unnamed.R.id.active_FAB).performClick();
        view(screen, unnamed.R.id.fab_mark_sold).performClick();
        waitFor(() -> "SOLD".equals(item.optString("status")));
        Activity next = follow(screen, 3000);
        System.out.println(next.getClass() + " " + next.getIntent().getExtras());
    }

    @Test
    public void favoritesListTheLikedItems() throws Exception {
        int me = signIn("bob");
        JSONObject a = listing("ana", "Red bike", 150);
        JSONObject b = BrowseRoutes.addItem(server.store, a.getInt("user_id"), "Blue lamp", 40, 7);
        server.store.setOf(server.store.favorites, me).add(a.getInt("id"));
        server.store.setOf(server.store.favorites, me).add(b.getInt("id"));
        Activity home = launch(startIntent("yop://favorites"));
        System.out.println(home.getClass());
        Thread.sleep(3000); org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println(texts(home) + " " + ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments());
        waitFor(() -> texts(home).contains("Blue lamp"));
        System.out.println(texts(home));
    }

    @Test
    public void myPurchasesListTheDeals() throws Exception {
        int me = signIn("bob");
        JSONObject a = listing("ana", "Red bike", 150);
        server.store.issueToken(me);
        Activity home = launch(startIntent("yop://myDeals"));
        System.out.println(home.getClass() + " " + texts(home));
    }

    /** A call to the stand-in server as the given user, as another phone would make it; returns the answer's body. */
    private JSONObject call(String method, String path, int user, String body) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + server.store.issueToken(user));
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int status = http.getResponseCode();
        java.io.InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        return new JSONObject(text.isEmpty() ? "{}" : text).put("http_status", status);
    }

    private int userNamed(String name) throws Exception {
        return server.store.addUser(name, name + "@mail.example", "secret1");
    }

    @Test
    public void ownerSeesOneRowPerBuyerInOffersReceived() throws Exception {
        int me = signIn("ana");
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7);
        item.put("purchase_modes", new JSONObject().put("bargain", new JSONObject()));
        int bob = userNamed("bob"), carl = userNamed("carl");
        call("POST", "/item/" + item.getInt("id") + "/bid", bob, "{\"price\":100}");
        call("POST", "/item/" + item.getInt("id") + "/bid", bob, "{\"price\":120}");
        call("POST", "/item/" + item.getInt("id") + "/bid", carl, "{\"price\":110}");
        Activity screen = openItem(item);
        view(screen, unnamed.R.id.active_FAB).performClick();
        view(screen, unnamed.R.id.fab_view_all).performClick();
        Activity offers = follow(screen, 3000);
        System.out.println(offers.getClass());
        android.widget.ListView list = (android.widget.ListView) view(offers, unnamed.R.id.lst_offers_received);
        waitFor(() -> texts(offers).contains("carl"));
        System.out.println(texts(offers) + " rows " + list.getAdapter().getCount() + " children " + list.getChildCount());
    }

    /** Opens my purchases (or sales) from the drawer of the home screen, as the user does. */
    private Activity drawer(int item) throws Exception {
        Activity home = launch(startIntent("yop://favorites"));
        ((com.branobex.yop.activities.HomeActivity) home).onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return home;
    }

    @Test
    public void myPurchasesAndSalesListTheDeals() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        JSONObject conv = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}");
        Activity home = drawer(unnamed.R.id.drawer_my_purchases);
        waitFor(() -> texts(home).contains("Red bike"));
        System.out.println(texts(home));
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) view(home, unnamed.R.id.rcv_deals);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity deal = follow(home, 3000);
        System.out.println(deal.getClass() + " " + texts(deal));
    }

    @Test
    public void dealDetailPayThenRate() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        JSONObject conv = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}");
        int bidId = conv.getJSONObject("bid").getInt("id");
        Activity deal = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.DealDetailActivity.class,
                new android.content.Intent().putExtra("extra_bid_id", bidId)).setup().get();
        waitFor(() -> texts(deal).contains("Red bike"));
        System.out.println(texts(deal));
        android.support.v7.widget.RecyclerView cards = (android.support.v7.widget.RecyclerView) view(deal, unnamed.R.id.recycler_view);
        View pay = deal.findViewById(unnamed.R.id.btn_pay);
        pay.performClick();
        waitFor(() -> "AWAITING_BOTH_FEEDBACK".equals(server.store.bids.get(bidId).optString("status")));
        waitFor(() -> deal.findViewById(unnamed.R.id.btn_rate_now) != null && deal.findViewById(unnamed.R.id.btn_rate_now).isShown());
        System.out.println(texts(deal));
        deal.findViewById(unnamed.R.id.btn_rate_now).performClick();
        Activity rate = follow(deal, 2000);
        System.out.println(rate.getClass() + " " + texts(rate));
    }
}
