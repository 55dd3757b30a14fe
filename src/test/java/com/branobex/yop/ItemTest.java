package com.branobex.yop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.branobex.yop.activities.BuyNowActivity;
import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.DealDetailActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.LeadActivity;
import com.branobex.yop.activities.LeaveFeedbackActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.OffersReceivedActivity;
import com.branobex.yop.activities.ViewBankSlipActivity;
import com.branobex.yop.base.activities.FullScreenImageActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.base.activities.SelectFeatureActivity;
import com.branobex.yop.stub.BrowseRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.ZoomableImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Item detail, offers, buy now, favorites and deals. */
public class ItemTest extends AppHost {

    // ---- helpers

    private int userNamed(String name) throws Exception {
        return server.store.addUser(name, name + "@mail.example", "secret1");
    }

    /** A listing of another user's, stored the way the sell area stores it. */
    private JSONObject listing(String seller, String title, double price) throws Exception {
        // A new seller is made on every call; tests add fields such as description, coordinates or
        // purchase modes to the returned listing before opening it.
        return BrowseRoutes.addItem(server.store, userNamed(seller), title, price, 7);
    }

    private static JSONObject money(double amount) throws Exception {
        // The price shape used by listings and variants: the raw amount plus the display text that
        // Store.pretty makes from it.
        return new JSONObject().put("amount", amount).put("pretty", com.branobex.yop.stub.Store.pretty(amount));
    }

    private static void bargain(JSONObject item, double min) throws Exception {
        // Leaves bargain as the only purchase mode, with min as its minimum; the tests below then
        // show 99,99 refused and 100,00 accepted for a minimum of 100.
        item.put("purchase_modes", new JSONObject().put("bargain", new JSONObject().put("min_value", money(min))));
    }

    private static List<String> texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** Opens the item from its link and waits for its title. */
    private Activity openItem(JSONObject item) throws Exception {
        // The item opens through its deep link, as from a shared link, and must land on
        // ItemDetailActivity; the title loads in the background, hence waitLong.
        Activity screen = launch(startIntent("yop://item/" + item.getInt("id")));
        assertEquals(ItemDetailActivity.class, screen.getClass());
        String title = item.getString("title");
        waitLong(() -> texts(screen).contains(title));
        return screen;
    }

    /** The buy/offer screen, opened from the item's main button. */
    private Activity openCheckout(Activity item, String title) throws Exception {
        // The main button opens BuyNowActivity in every mode the tests use: buy now, offer, paid
        // checkout and lead.
        item.findViewById(R.id.btn_item_detail_make_offer).performClick();
        Activity buy = follow(item, 3000);
        assertEquals(BuyNowActivity.class, buy.getClass());
        // Callers click btn_buy_now right after this returns, so the wait covers both the loaded
        // title and the button being clickable.
        waitFor(() -> texts(buy).contains(title) && buy.findViewById(R.id.btn_buy_now).isClickable());
        return buy;
    }

    /** The texts of the screen laid out on a full phone screen (so that a list holds all its cards). */
    private static List<String> laidOut(Activity a) {
        // Measuring and laying out at exactly 1080 by 2400 gives lists a real height; without it a
        // RecyclerView or ListView can bind no rows and their cards' texts are missing.
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 2400);
        return visibleTexts(v);
    }

    /** waitFor (which fails when the time is up) with room for a loaded machine: up to three of its rounds. */
    private static void waitLong(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to two rounds of waitFor whose timeout failure is swallowed, skipped as soon as the
        // condition holds; the final waitFor is the third round and is the one allowed to fail the
        // test.
        for (int round = 0; round < 2 && !condition.getAsBoolean(); round++) {
            try {
                waitFor(condition);
            } catch (AssertionError tooSlow) {
                // one more round
            }
        }
        waitFor(condition);
    }

    private static String latestDialogMessage() {
        // Reads the message of the most recent AlertDialog, the way the checkout reports an
        // invalid offer.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // ---- 1. view an item

    @Test
    public void viewAnItemFromItsLink() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        item.put("description", "A red bike, barely used");
        // The seller's location is stored on the user record, not on the listing; the screen shows
        // it as the seller's place.
        server.store.users.get(item.getInt("user_id")).put("location", "Recife");
        item.put("coordinates", new JSONObject().put("lat", -8.05).put("lon", -34.9));
        // Three more listings by the same seller, made with the same last argument as the first,
        // give the similar-items list its three or more cards.
        for (String other : new String[]{"Blue bike", "Green bike", "Kids bike"}) {
            BrowseRoutes.addItem(server.store, item.getInt("user_id"), other, 120, 7);
        }
        Activity screen = openItem(item);
        List<String> shown = java.util.Arrays.asList(
                "R$ 150,00", "Used", "ana", "A red bike, barely used", "Listing ID: " + item.getInt("id"), "Buy now");
        // The details come from ItemViewTask after the title may already show; wait for all of them.
        // ItemViewTask stores the details; the first load of the screen can bind an earlier state of the row and miss
        // the later change (see the report), so once they are stored the screen is resumed as when the user comes back.
        waitFor(() -> strings(unnamed.DataContract.Items.contentUri, "items.description").contains("A red bike, barely used"));
        // Resuming only when something is still missing keeps the normal path, where the first
        // bind already shows it all, free of an extra resume.
        if (!texts(screen).containsAll(shown)) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        }
        waitLong(() -> texts(screen).containsAll(shown));
        // The seller's place, and the installments checkout offers (up to 6, 2% interest per installment above 3).
        waitFor(() -> texts(screen).containsAll(java.util.Arrays.asList("Recife", "or 6x of R$ 26,50")));
        // The similar items (three or more in the category) show below.
        RecyclerView similar = (RecyclerView) screen.findViewById(R.id.rv_horizontal);
        waitFor(() -> similar.getAdapter().getItemCount() >= 3 && similar.isShown());
        // The description opens in full.
        screen.findViewById(R.id.txt_view_more).performClick();
        // The tap starts a screen whose intent carries the full description text as an extra.
        Activity description = follow(screen, 2000);
        assertEquals("A red bike, barely used", description.getIntent().getStringExtra("description"));
        waitFor(() -> texts(description).contains("A red bike, barely used"));
    }

    @Test
    public void theItemsMapOpensItsPlace() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        item.put("coordinates", new JSONObject().put("lat", -23.55).put("lon", -46.63));
        Activity screen = openItem(item);
        // As in viewAnItemFromItsLink: once the details are stored, the screen is resumed if it bound an earlier row.
        waitFor(() -> strings(unnamed.DataContract.Items.contentUri, "items.lat").contains("-23.55"));
        if (!screen.findViewById(R.id.lyt_item_detail_map).isShown()) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        }
        waitLong(() -> screen.findViewById(R.id.lyt_item_detail_map).isShown());
        screen.findViewById(R.id.img_item_detail_map).performClick();
        // The map screen gets the coordinates as double extras; the 0.0001 delta absorbs rounding
        // in the double round trip.
        Activity map = follow(screen, 2000);
        assertEquals(com.branobex.yop.activities.MapActivity.class, map.getClass());
        assertEquals(-23.55, map.getIntent().getDoubleExtra("extra_latitude", 0), 0.0001);
        assertEquals(-46.63, map.getIntent().getDoubleExtra("extra_longitude", 0), 0.0001);
    }

    // ---- 2. pick a variant, photos full screen

    /** A listing sold in two colours at two prices, each with its own photo. */
    private JSONObject twoColours() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        // One feature keyed "color", of type COLOR, whose metadata gives each option a hex code;
        // the key is also the tag of its row on the item screen.
        item.put("concept", new JSONObject().put("features", new JSONObject().put("color", new JSONObject()
                .put("label", "Colour").put("type", "COLOR").put("metadata", new JSONObject()
                        .put("red", new JSONObject().put("hex_code", "#ff0000"))
                        .put("blue", new JSONObject().put("hex_code", "#0000ff"))))));
        JSONArray variants = new JSONArray();
        for (String[] v : new String[][]{{"red", "150"}, {"blue", "180"}}) {
            // Each variant has an id of the form v-<colour>, its own price (red 150, blue 180) and
            // one image of its own, so a pick changes both price and photo.
            variants.put(new JSONObject().put("id", "v-" + v[0]).put("price", money(Double.parseDouble(v[1])))
                    .put("features", new JSONObject().put("color", v[0]))
                    .put("images", new JSONArray().put(new JSONObject().put("url", "https://img.market.example/image/" + v[0] + ".jpg"))));
        }
        return item.put("variants", variants);
    }

    @Test
    public void pickAVariantChangesPriceAndPhotosThenViewItFullScreen() throws Exception {
        Activity screen = openItem(twoColours());
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.variants_container);
        // Variant rows are found by their feature key as view tag, once the details have loaded.
        waitFor(() -> rows.findViewWithTag("color") != null);
        rows.findViewWithTag("color").performClick();
        Activity select = follow(screen, 2000);
        assertEquals(SelectFeatureActivity.class, select.getClass());
        ListView list = (ListView) select.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row order is not fixed, so row 0 is rendered and its texts checked: if it holds "blue"
        // the pick is 0, otherwise 1.
        int blue = visibleTexts(list.getAdapter().getView(0, null, list)).contains("blue") ? 0 : 1;
        list.performItemClick(null, blue, blue);
        ShadowActivity result = shadowOf(select);
        // The selection screen finishes itself as soon as an option is picked.
        assertTrue(select.isFinishing());
        // The result is handed back to the item screen by hand, since it does not arrive by itself
        // in this test; without it the item screen never learns the pick.
        shadowOf(screen).receiveResult(select.getIntent(), result.getResultCode(), result.getResultIntent());
        waitFor(() -> texts(screen).contains("R$ 180,00") && texts(screen).contains("blue"));

        // The photo shown is the blue one's; a tap opens it full screen, zoomable, for that variant.
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        waitFor(() -> pager.findViewById(R.id.img_photo) != null);
        pager.findViewById(R.id.img_photo).performClick();
        Activity full = follow(screen, 2000);
        assertEquals(FullScreenImageActivity.class, full.getClass());
        // The full-screen photo is opened for the picked variant, identified by its id "v-blue".
        assertEquals("v-blue", full.getIntent().getStringExtra("variant_hash"));
        ViewPager photos = (ViewPager) full.findViewById(R.id.pager);
        // Only the blue variant's single image is paged, and the wait also requires that its one
        // page view exists.
        waitFor(() -> photos.getAdapter().getCount() == 1 && photos.getChildCount() == 1);
        ZoomableImageView photo = (ZoomableImageView) photos.getChildAt(0);
        // The photo needs a real size before a pinch can change its scale.
        laidOut(full);
        // The fingers move from 100 to 500 pixels apart, a fivefold spread, which must leave the
        // scale above 2; the message shows the actual scale when it does not.
        pinch(photo, 100, 500);
        assertTrue(String.valueOf(photo.getScale()), photo.getScale() > 2f);
    }

    /** Two fingers on the view, moved apart from the given distance to the other. */
    private static void pinch(View view, int from, int to) {
        // Both pointers start at (500, 700) as fingers of full pressure and size; only the second
        // pointer moves afterwards.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 500;
            coords[i].y = 700;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // The first finger goes down alone, so the event holds one pointer.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger lands "from" pixels below the first.
        coords[1].y = 700 + from;
        // The pointer index 1 is packed into the action bits, telling the view that the second of
        // the two pointers went down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves spread the second finger linearly from "from" to "to" below the first;
            // e.g. with 100 and 500, step 5 puts it at 700 + 100 + 400 * 5 / 10 = 1000.
            coords[1].y = 700 + from + (to - from) * step / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Only the second finger is lifted; the gesture's scale is already applied by the moves.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // ---- 3. make an offer

    @Test
    public void makeAnOfferAtTheMinimumOpensTheChat() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        bargain(item, 100);
        int me = signIn("bob");
        Activity offer = openCheckout(openItem(item), "Red bike");
        assertTrue(texts(offer).contains("ana is selling it for R$ 150,00"));
        ((EditText) offer.findViewById(R.id.etxt_make_offer_offer)).setText("100,00");
        offer.findViewById(R.id.btn_buy_now).performClick();
        Activity chat = follow(offer, 5000);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals(item.getInt("id"), chat.getIntent().getIntExtra("item_id", -1));
        // The store holds only this one bid here, so the first value is it.
        JSONObject bid = server.store.bids.values().iterator().next();
        assertEquals(me, bid.getInt("buyer_id"));
        assertEquals(100, bid.getJSONObject("price_local").getDouble("amount"), 0.001);
        assertEquals("PENDING", bid.getString("status"));
    }

    @Test
    public void anOfferBelowTheMinimumOrEmptyIsRefusedOnScreen() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        bargain(item, 100);
        signIn("bob");
        Activity offer = openCheckout(openItem(item), "Red bike");
        EditText amount = (EditText) offer.findViewById(R.id.etxt_make_offer_offer);
        // One cent below the minimum of 100 is refused before any request is sent.
        amount.setText("99,99");
        offer.findViewById(R.id.btn_buy_now).performClick();
        assertEquals("The minimum offer for this item is R$ 100,00.", latestDialogMessage());
        amount.setText("");
        offer.findViewById(R.id.btn_buy_now).performClick();
        assertEquals("Please enter a valid offer.", latestDialogMessage());
        // No screen was started and no bid stored: both refusals stay on the checkout screen.
        assertTrue(startedSince(500).isEmpty());
        assertTrue(server.store.bids.isEmpty());
    }

    @Test
    public void theServerRefusesOffersBelowTheMinimumOnOwnOrUnsoldItems() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        bargain(item, 100);
        int bob = userNamed("bob");
        String path = "/item/" + item.getInt("id") + "/bid";
        // 99.5 is below the minimum of 100, so the bid route answers 422.
        assertEquals(422, call("POST", path, bob, "{\"price\":99.5}").getInt("http_status"));
        // The seller may not bid on their own listing, even at a valid price.
        assertEquals(422, call("POST", path, item.getInt("user_id"), "{\"price\":120}").getInt("http_status"));
        JSONObject conv = call("POST", path, bob, "{\"price\":120}");
        assertEquals(201, conv.getInt("http_status"));
        int bid = conv.getJSONObject("bid").getInt("id");
        // Only the seller accepts; then the buyer may pay, and a completed deal sells the item.
        assertEquals(403, call("POST", "/bid/" + bid + "/accept", userNamed("carl"), "{}").getInt("http_status"));
        assertEquals(409, call("POST", "/bid/" + bid + "/accept", bob, "{}").getInt("http_status"));
        JSONObject accepted = call("POST", "/bid/" + bid + "/accept", item.getInt("user_id"), "{}");
        assertEquals("ACCEPTED", accepted.getJSONObject("bid").getString("status"));
        // After the seller accepts, PAY is the buyer's only next action on the item.
        assertEquals("[\"PAY\"]", call("GET", "/item/" + item.getInt("id"), bob, null).getJSONArray("next_actions").toString());
        call("POST", "/bid/" + bid + "/complete", bob, "{}");
        assertEquals("SOLD", item.getString("status"));
        // Once completed, the listing is sold and a new buyer's bid is refused with 422.
        assertEquals(422, call("POST", path, userNamed("dan"), "{\"price\":120}").getInt("http_status"));
    }

    // ---- 4. buy now, lead

    @Test
    public void buyNowCompletesTheDealAndOpensIt() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        int me = signIn("bob");
        Activity buy = openCheckout(openItem(item), "Red bike");
        // The checkout shows the listing's own price text, here the original price.
        assertTrue(texts(buy).contains(item.getJSONObject("original_price").getString("pretty")));
        buy.findViewById(R.id.btn_buy_now).performClick();
        Activity deal = follow(buy, 5000);
        assertEquals(DealDetailActivity.class, deal.getClass());
        JSONObject bid = server.store.bids.values().iterator().next();
        assertEquals(me, bid.getInt("buyer_id"));
        // A listing without a bargain mode or secure payment is bought at once, and the deal goes
        // straight to waiting for both feedbacks.
        assertEquals("AWAITING_BOTH_FEEDBACKS", bid.getString("status"));
        assertEquals(bid.getInt("id"), deal.getIntent().getIntExtra("extra_bid_id", -1));
        // The payment card sits in the deal's list of cards, so the screen is laid out before its
        // texts are read.
        waitFor(() -> laidOut(deal).contains("Payment arranged with the seller"));
        assertTrue(texts(deal).contains("R$ 150,00"));
    }

    @Test
    public void buyNowPaidByCardSellsTheItem() throws Exception {
        // With secure payment set, buying leads to a card payment screen instead of straight to
        // the deal.
        JSONObject item = listing("ana", "Red bike", 150).put("secure_payment", true);
        int me = signIn("bob");
        savedCard(me, "1111");
        // Makes the stub approve the card payment.
        server.store.paymentsApproved = true;
        Activity buy = openCheckout(openItem(item), "Red bike");
        buy.findViewById(R.id.btn_buy_now).performClick();
        Activity pay = follow(buy, 5000);
        waitFor(() -> texts(pay).contains("Visa ending in 1111"));
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        Activity deal = follow(pay, 5000);
        assertEquals(DealDetailActivity.class, deal.getClass());
        // Paid in one installment, the receipt still names the card.
        waitFor(() -> texts(deal).contains("Card ending in 1111"));

        // Another user who opens the listing finds it sold.
        signIn("dan");
        Activity other = openItem(item);
        waitFor(() -> texts(other).contains("Sold"));
    }

    @Test
    public void leadOfAClassifiedItemShowsTheSellersContact() throws Exception {
        JSONObject item = listing("ana", "Old house", 90000);
        // A classified listing turns buy now into a lead, which shows the seller's contact instead
        // of making a deal.
        item.put("is_classified", true);
        int me = signIn("bob");
        Activity buy = openCheckout(openItem(item), "Old house");
        buy.findViewById(R.id.btn_buy_now).performClick();
        Activity lead = follow(buy, 5000);
        assertEquals(LeadActivity.class, lead.getClass());
        waitFor(() -> texts(lead).contains("Email: ana@mail.example"));
        // Leads are stored under the seller's id, and the first one names the buyer and the full
        // listing price.
        JSONObject sent = server.store.leads.get(item.getInt("user_id")).get(0);
        assertEquals(me, sent.getInt("buyer_id"));
        assertEquals(90000, sent.getDouble("price"), 0.001);
    }

    // ---- 5. like, report, share

    @Test
    public void likeReportShareAndChatAboutTheItem() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        int id = item.getInt("id");
        int me = signIn("bob");
        Activity screen = openItem(item);
        screen.findViewById(R.id.btn_item_detail_like).performClick();
        // The like reaches the server, which adds the item to this user's favorites.
        waitFor(() -> server.store.setOf(server.store.favorites, me).contains(id));

        ((ItemDetailActivity) screen).onClickReport(screen.findViewById(R.id.txt_item_detail_id));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store.reports.size() == 1);
        assertEquals(id, server.store.reports.get(0).getInt("item_id"));

        // Sharing starts a chooser wrapping an ACTION_SEND whose text holds the item's short /sh/
        // link.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/sh/" + id));

        // Chat: the listing supports chats. Back on the screen with the details stored (see viewAnItemFromItsLink), the
        // button opens the chat with the seller, made on first use.
        waitFor(() -> strings(unnamed.DataContract.Items.contentUri, "items.support_chats").contains("1"));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        waitFor(() -> texts(screen).contains("Buy now"));
        screen.findViewById(R.id.btn_item_detail_header).performClick();
        Activity chat = follow(screen, 3000);
        assertEquals(ChatActivity.class, chat.getClass());
        waitFor(() -> server.store.conversations.size() == 1 && texts(chat).contains("Red bike"));
        // The conversation made on first use names the signed-in user as buyer.
        assertEquals(me, server.store.conversations.values().iterator().next().getInt("buyer_id"));
    }

    @Test
    public void likeSignedOutAsksToSignInFirst() throws Exception {
        JSONObject item = listing("ana", "Red bike", 150);
        Activity screen = openItem(item);
        screen.findViewById(R.id.btn_item_detail_like).performClick();
        // With no session, the last activity started within the window is LoginActivity, and no
        // favorite was stored.
        List<Intent> next = startedSince(2000);
        assertEquals(LoginActivity.class.getName(), next.get(next.size() - 1).getComponent().getClassName());
        assertTrue(server.store.favorites.isEmpty());
    }

    // ---- 6. owner actions, offers received

    @Test
    public void ownerMarksTheItemSold() throws Exception {
        int me = signIn("ana");
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7);
        Activity screen = openItem(item);
        // The owner sees no follow control on their own listing.
        assertFalse(texts(screen).contains("Follow"));
        // The floating button opens the owner's menu; mark sold is one of its entries.
        screen.findViewById(R.id.active_FAB).performClick();
        screen.findViewById(R.id.fab_mark_sold).performClick();
        waitFor(() -> "SOLD".equals(item.optString("status")));
        Activity next = follow(screen, 3000);
        assertEquals(HomeActivity.class, next.getClass());
        // Marking sold returns to the home screen with GO_TO_LISTING set.
        assertTrue(next.getIntent().getBooleanExtra("GO_TO_LISTING", false));
    }

    @Test
    public void ownerSeesOneRowPerBuyerInOffersReceived() throws Exception {
        int me = signIn("ana");
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7);
        // An empty bargain mode lets bids through without a minimum.
        item.put("purchase_modes", new JSONObject().put("bargain", new JSONObject()));
        int bob = userNamed("bob"), carl = userNamed("carl");
        String path = "/item/" + item.getInt("id") + "/bid";
        call("POST", path, bob, "{\"price\":100}");
        // Bob bids twice; the list shows one row per buyer, so 2 rows, and bob's row shows his
        // latest offer of 120.
        call("POST", path, bob, "{\"price\":120}");
        call("POST", path, carl, "{\"price\":110}");
        Activity screen = openItem(item);
        screen.findViewById(R.id.active_FAB).performClick();
        screen.findViewById(R.id.fab_view_all).performClick();
        Activity offers = follow(screen, 3000);
        assertEquals(OffersReceivedActivity.class, offers.getClass());
        ListView list = (ListView) offers.findViewById(R.id.lst_offers_received);
        waitFor(() -> texts(offers).contains("carl") && texts(offers).contains("bob"));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(offers).contains("Offered R$ 120,00"));
    }

    // ---- 7. favorites

    @Test
    public void favoritesListTheLikedItemsAndUnlikeRemovesOne() throws Exception {
        int me = signIn("bob");
        JSONObject bike = listing("ana", "Red bike", 150);
        JSONObject lamp = BrowseRoutes.addItem(server.store, bike.getInt("user_id"), "Blue lamp", 40, 7);
        // Favorites are seeded straight into the store, so the list shows them without any like on
        // screen.
        server.store.setOf(server.store.favorites, me).add(bike.getInt("id"));
        server.store.setOf(server.store.favorites, me).add(lamp.getInt("id"));
        Activity home = launch(startIntent("yop://favorites"));
        assertEquals(HomeActivity.class, home.getClass());
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.gridview_items);
        waitFor(() -> texts(home).contains("R$ 40,00") && texts(home).contains("R$ 150,00"));

        Activity screen = openItem(lamp);
        int lampId = lamp.getInt("id");
        screen.findViewById(R.id.btn_item_detail_like).performClick();
        waitFor(() -> !server.store.setOf(server.store.favorites, me).contains(lampId));
        // The favorites link is launched again so the list reloads from the server after the
        // unlike.
        Activity again = launch(startIntent("yop://favorites"));
        waitFor(() -> texts(again).contains("R$ 150,00"));
        assertFalse(texts(again).contains("R$ 40,00"));
    }

    // ---- 8. my purchases and sales

    /** Opens a drawer entry of the home screen, as the user does. */
    private Activity drawer(int entry) throws Exception {
        // The favorites link is just a way to reach HomeActivity; the drawer handler is then
        // called directly.
        Activity home = launch(startIntent("yop://favorites"));
        ((HomeActivity) home).onNavigationItemSelected(new RoboMenuItem(entry));
        // Idling the main looper lets the drawer's chosen page load and attach before the caller
        // reads it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return home;
    }

    @Test
    public void myPurchasesAndSalesListTheDeals() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        JSONObject lamp = BrowseRoutes.addItem(server.store, me, "Blue lamp", 40, 7);
        JSONObject bought = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}");
        // Carl buys bob's lamp, so it counts as a sale of bob's, not a purchase.
        call("POST", "/item/" + lamp.getInt("id") + "/buy", userNamed("carl"), "{}");

        Activity home = drawer(R.id.drawer_my_purchases);
        waitFor(() -> texts(home).contains("Red bike"));
        assertTrue(texts(home).containsAll(java.util.Arrays.asList("ana", "Payment pending")));
        // Purchases list only deals where the signed-in user is the buyer.
        assertFalse(texts(home).contains("Blue lamp"));
        RecyclerView rows = (RecyclerView) home.findViewById(R.id.rcv_deals);
        // Opening the first row opens the deal with that bid's id.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity deal = follow(home, 3000);
        assertEquals(DealDetailActivity.class, deal.getClass());
        assertEquals(bought.getJSONObject("bid").getInt("id"), deal.getIntent().getIntExtra("extra_bid_id", -1));

        Activity sales = drawer(R.id.drawer_my_sales);
        waitFor(() -> texts(sales).contains("Blue lamp"));
        assertTrue(texts(sales).contains("carl"));
    }

    // ---- 9. deal detail

    private Activity dealScreen(int bidId) throws Exception {
        // The deal screen is built directly with the bid id extra and brought to resumed; it waits
        // for the title "Red bike", so it only suits listings of that title.
        Activity deal = Robolectric.buildActivity(DealDetailActivity.class,
                new Intent().putExtra("extra_bid_id", bidId)).setup().get();
        waitFor(() -> texts(deal).contains("Red bike"));
        return deal;
    }

    @Test
    public void dealDetailPayTheSellerThenRate() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        int bidId = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}").getJSONObject("bid").getInt("id");
        Activity deal = dealScreen(bidId);
        assertTrue(laidOut(deal).contains("Payment pending"));
        deal.findViewById(R.id.btn_pay).performClick();
        // Paying the seller moves the bid to AWAITING_BOTH_FEEDBACKS, after which the screen
        // offers Rate now.
        waitFor(() -> "AWAITING_BOTH_FEEDBACKS".equals(server.store.bids.get(bidId).optString("status")));
        waitFor(() -> laidOut(deal).contains("Rate now"));
        deal.findViewById(R.id.btn_rate_now).performClick();
        Activity rate = follow(deal, 2000);
        assertEquals(LeaveFeedbackActivity.class, rate.getClass());
        assertEquals(bidId, rate.getIntent().getIntExtra("EXTRA_BID_ID", -1));
        // The default passed is true, so false proves the screen marked the rater as the buyer,
        // not the seller.
        assertFalse(rate.getIntent().getBooleanExtra("SELLER", true));
    }

    @Test
    public void dealAwaitingABankSlipOpensTheSlip() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        int bidId = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}").getJSONObject("bid").getInt("id");
        String url = "https://api.marketplace.example/bank-slip/77.html";
        // What the payments area stores on a deal paid by bank slip.
        server.store.bids.get(bidId).put("status", "AWAITING_PAYMENT").put("receipt", new JSONObject().put("date", "2026-12-16")
                .put("details", new JSONArray().put(new JSONObject().put("type", "bank_slip").put("url", url)
                        .put("expiration_date", "2026-12-19").put("slip_number", "23790.77"))));
        Activity deal = dealScreen(bidId);
        waitFor(() -> laidOut(deal).contains("View bank slip"));
        // With a bank slip pending, the pay button opens the slip at the receipt's url.
        deal.findViewById(R.id.btn_pay).performClick();
        Activity slip = follow(deal, 2000);
        assertEquals(ViewBankSlipActivity.class, slip.getClass());
        assertEquals(url, slip.getIntent().getStringExtra("extra_url"));
    }
    @Test
    public void dealDetailContactAndHelpAsTheSeller() throws Exception {
        int me = signIn("ana");
        // Chats are turned off for this listing, which changes what the chat button does.
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7).put("support_chats", false);
        JSONObject conv = call("POST", "/item/" + item.getInt("id") + "/buy", userNamed("bob"), "{}");
        Activity deal = dealScreen(conv.getJSONObject("bid").getInt("id"));
        waitFor(() -> laidOut(deal).contains("Email: bob@mail.example"));
        // Contact: a listing that does not support chats offers the Yop chat instead.
        deal.findViewById(R.id.btn_chat).performClick();
        // Without listing chats, the chat button shows a dialog whose Yop option opens the
        // ZopimChatActivity support chat.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_chat_yop).performClick();
        Intent chat = shadowOf(deal).getNextStartedActivity();
        assertEquals(com.zopim.android.sdk.prechat.ZopimChatActivity.class.getName(), chat.getComponent().getClassName());
        // ... or an e-mail to the buyer.
        deal.findViewById(R.id.btn_email).performClick();
        // The e-mail button starts a chooser; the wrapped intent addresses the buyer.
        Intent mail = shadowOf(deal).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Help: an e-mail to support about a sale.
        RecyclerView cards = (RecyclerView) deal.findViewById(R.id.recycler_view);
        // The help button is on the last card, so the list is scrolled there and laid out before
        // the button is looked up.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        laidOut(deal);
        deal.findViewById(R.id.btn_help).performClick();
        Intent help = shadowOf(deal).getNextStartedActivity();
        assertEquals("support@mail.example", help.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("I have a problem with a sale", help.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void dealChatButtonOpensTheDealsConversation() throws Exception {
        int me = signIn("ana");
        JSONObject item = BrowseRoutes.addItem(server.store, me, "Red bike", 150, 7);
        int bidId = call("POST", "/item/" + item.getInt("id") + "/buy", userNamed("bob"), "{}").getJSONObject("bid").getInt("id");
        Activity deal = dealScreen(bidId);
        waitFor(() -> laidOut(deal).contains("Email: bob@mail.example"));
        // Chats are supported here, so the chat button opens ChatActivity directly on the
        // conversation stored on the bid.
        deal.findViewById(R.id.btn_chat).performClick();
        Activity chat = follow(deal, 2000);
        assertEquals(com.branobex.yop.activities.ChatActivity.class, chat.getClass());
        assertEquals(server.store.bids.get(bidId).getInt("conversation_id"), chat.getIntent().getIntExtra("conversation_id", -1));
    }

    @Test
    public void dealDetailShowsTheTrackingNumberTheSellerPosted() throws Exception {
        int me = signIn("bob");
        JSONObject item = listing("ana", "Red bike", 150);
        int bidId = call("POST", "/item/" + item.getInt("id") + "/buy", me, "{}").getJSONObject("bid").getInt("id");
        // Paid by card with Correios shipping through the payments area, then the seller posts the tracking number.
        server.store.paymentsApproved = true;
        // Wallet card 71 and the Correios budget 72 priced 15.0 are what the pay body below refers
        // to by id.
        server.store.listOf(server.store.wallets, me).add(new JSONObject().put("id", 71).put("vendor", "visa").put("detail", "1111"));
        server.store.shippingBudgets.put(72, new JSONObject().put("id", 72).put("provider", "CORREIOS").put("price", 15.0));
        // The single payment condition pays 165, the listing's 150 plus the 15 shipping.
        String pay = "{\"payment_conditions\":[{\"id\":71,\"total\":165}],\"shipping_budget_id\":72}";
        assertEquals(201, call("POST", "/bid/" + bidId + "/pay", me, pay).getInt("http_status"));
        String tracking = "{\"tracking_number\":\"AB123456789BR\"}";
        // The seller posts the tracking number with a POST to the bid itself, answered with 200.
        assertEquals(200, call("POST", "/bid/" + bidId, item.getInt("user_id"), tracking).getInt("http_status"));
        Activity deal = dealScreen(bidId);
        waitFor(() -> laidOut(deal).contains("Tracking number: AB123456789BR"));
    }
}
