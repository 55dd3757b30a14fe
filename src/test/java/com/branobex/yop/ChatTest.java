package com.branobex.yop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.ChatsCenterActivity;
import com.branobex.yop.stub.BrowseRoutes;
import com.branobex.yop.stub.ChatRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inbox, chat, offers in the chat, archive, block, the activity feed and push. */
public class ChatTest extends AppHost {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A seller's item, and the buyer's conversation about it holding one message from the seller. */
    private int[] sellerItemAndChat(int buyer, String seller, String title, String message) throws Exception {
        int sellerId = server.store.addUser(seller, seller + "@mail.example", "secret1");
        JSONObject item = BrowseRoutes.addItem(server.store, sellerId, title, 120.0, 1);
        int conv = ChatRoutes.findOrCreateConversation(server.store, item.getInt("id"), buyer).getInt("id");
        if (message != null) ChatRoutes.addMessage(server.store, conv, sellerId, "MESSAGE", message);
        return new int[]{sellerId, item.getInt("id"), conv};
    }

    private static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void inboxDeepLinkShowsTheBuyingConversationsWithTheirUnreadCount() throws Exception {
        int ana = signIn("ana");
        sellerItemAndChat(ana, "sam", "Blue bike", "Still available");

        Activity inbox = launch(startIntent("yop://inbox"));

        assertTrue(inbox instanceof ChatsCenterActivity);
        waitFor(() -> texts(inbox).contains("Blue bike"));
        List<String> shown = texts(inbox);
        System.out.println("INBOX " + shown);
        assertTrue(shown.contains("Still available"));
        assertTrue(shown.contains("1"));
    }

    private List<JSONObject> messages(int conv) {
        return server.store.listOf(server.store.messages, conv);
    }

    private static ChatActivity openChat(Activity top) {
        assertTrue("top is " + top, top instanceof ChatActivity);
        return (ChatActivity) top;
    }

    /** A picture file as the gallery hands it back. */
    private Uri picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void chatDeepLinkShowsTheItemAndMessagesAndSwipeLoadsOlderOnes() throws Exception {
        int ana = signIn("ana");
        int[] chat = sellerItemAndChat(ana, "sam", "Blue bike", null);
        for (int i = 1; i <= 25; i++) ChatRoutes.addMessage(server.store, chat[2], i % 2 == 0 ? ana : chat[0], "MESSAGE", "line " + i);

        ChatActivity screen = openChat(launch(startIntent("yop://chat/" + chat[2])));

        ListView list = screen.findViewById(R.id.lst_chat);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 20);
        waitFor(() -> texts(screen).contains("R$ 120.00"));
        List<String> shown = texts(screen);
        System.out.println("CHAT " + shown);
        assertTrue(shown.contains("Blue bike"));
        assertTrue(shown.contains("line 25"));

        screen.onRefresh();
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 25);
        // The messages were read by opening the chat.
        assertEquals(0, ChatRoutes.conversationJson(server.store, chat[2], ana, false, -1).getInt("unread_messages"));
    }

    @Test
    public void textPhotoAndLocationAreStoredOnTheServerAndShownInTheChat() throws Exception {
        int ana = signIn("ana");
        int[] chat = sellerItemAndChat(ana, "sam", "Blue bike", "Hi");
        ChatActivity screen = openChat(launch(startIntent("yop://chat/" + chat[2])));
        waitFor(() -> texts(screen).contains("Hi"));

        ((EditText) screen.findViewById(R.id.etxt_chat_user_input)).setText("Is it still for sale?");
        screen.onClickSend(null);
        waitFor(() -> texts(screen).contains("Is it still for sale?"));
        assertEquals("Is it still for sale?", messages(chat[2]).get(1).getString("payload"));

        // A photo from the gallery: uploaded to the image store, then posted as its address.
        screen.onClickSendImage(null);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(source).clickOnItem(1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture("bike")));
        waitFor(() -> messages(chat[2]).size() == 3);
        JSONObject photo = messages(chat[2]).get(2);
        assertEquals("PHOTO", photo.getString("type"));
        assertEquals(1, server.store.images.size());
        assertTrue(photo.getString("payload").endsWith(server.store.images.keySet().iterator().next()));

        // A point picked on the map (MapActivity answers request 7 with its coordinates).
        screen.onActivityResult(7, Activity.RESULT_OK,
                new Intent().putExtra("extra_latitude", -23.5).putExtra("extra_longitude", -46.6));
        waitFor(() -> messages(chat[2]).size() == 4);
        JSONObject at = new JSONObject(messages(chat[2]).get(3).getString("payload"));
        assertEquals(-23.5, at.getDouble("lat"), 0.0001);
        ListView list = screen.findViewById(R.id.lst_chat);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 4);
    }

    /** The buyer's offer on the item, pending, as the offer call stores it (ItemRoutes' bid form). */
    private int offer(int[] chat, int buyer, double price) throws Exception {
        int bid = server.store.newId();
        server.store.bids.put(bid, new JSONObject().put("id", bid).put("item_id", chat[1]).put("buyer_id", buyer)
                .put("seller_id", chat[0]).put("status", "PENDING").put("conversation_id", chat[2])
                .put("date", "2026-12-16T10:00:00.000Z")
                .put("price_local", new JSONObject().put("amount", price).put("pretty", "R$ 100.00")));
        server.store.conversations.get(chat[2]).put("bid_id", bid);
        ChatRoutes.addMessage(server.store, chat[2], buyer, "BID_OFFER", new JSONObject().put("bid_id", bid)
                .put("price", price).put("price_local", new JSONObject().put("amount", price).put("pretty", "R$ 100.00")));
        return bid;
    }

    @Test
    public void sellerAcceptsTheOfferFromTheChatButtonsAndOpensTheDealFromTheMenu() throws Exception {
        int buyer = server.store.addUser("ana", "ana@mail.example", "secret1");
        int[] chat = sellerItemAndChat(buyer, "sam", "Blue bike", null);
        int bid = offer(chat, buyer, 100.0);
        unnamed.PreferenceStore.setSessionToken(context, server.store.issueToken(chat[0]));
        unnamed.PreferenceStore.setUserId(context, chat[0]);

        ChatActivity screen = openChat(launch(startIntent("yop://chat/" + chat[2])));
        Button left = screen.findViewById(R.id.btn_chat_left);
        Button right = screen.findViewById(R.id.btn_chat_right);
        waitFor(() -> left.getVisibility() == View.VISIBLE && right.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Accept offer", "Reject offer"), List.of(left.getText().toString(), right.getText().toString()));

        left.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "AWAITING_PAYMENT".equals(server.store.bids.get(bid).optString("status")));
        waitFor(() -> texts(screen).contains("Offer accepted"));
        waitFor(() -> left.getVisibility() == View.GONE && right.getVisibility() == View.GONE);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.ic_deal));
        Intent deal = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.branobex.yop.activities.DealDetailActivity", deal.getComponent().getClassName());
        assertEquals(bid, deal.getIntExtra("extra_bid_id", 0));
    }
}
