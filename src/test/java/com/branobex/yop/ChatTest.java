/*
 * Robolectric tests that drive the chat, inbox, activity-feed and push screens against the host
 * class's in-process server store. Each test seeds that store directly, through BrowseRoutes,
 * ChatRoutes or raw JSON records, or through the inherited call helper. It then opens a screen by
 * deep link or by building the activity, and polls with waitFor until the views or the store show
 * the expected change. Shared helpers pass a chat around as an int array ordered seller id, item
 * id, conversation id. The field helper reads private members such as action modes and the
 * profile's blocked flag. The push helper hands a message to the messaging service and reads back
 * notification id 1.
 */
package com.branobex.yop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.ChatCenterArchivedActivity;
import com.branobex.yop.activities.ChatsCenterActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.stub.BrowseRoutes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.branobex.yop.stub.ChatRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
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

    /**
     * The Robolectric application context, used for preferences, the cache directory, the
     * clipboard and the notification manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** No chat or inbox screen is open at the start (their "open" flags are static, and a test ends without
     * pausing its screens). */
    @org.junit.Before
    public void noScreenOpen() {
        ChatActivity.isResumed = false;
        ChatsCenterActivity.resumed = false;
    }

    /** A seller's item, and the buyer's conversation about it holding one message from the seller. */
    private int[] sellerItemAndChat(int buyer, String seller, String title, String message) throws Exception {
        // The seller's email is built from the name, so each seller name may be used only once per
        // test if the store rejects duplicate emails.
        int sellerId = server.store.addUser(seller, seller + "@mail.example", "secret1");
        JSONObject item = BrowseRoutes.addItem(server.store, sellerId, title, 120.0, 1);
        // Goes through findOrCreateConversation, so calling it twice for the same item and buyer
        // is expected to give back the same conversation.
        int conv = ChatRoutes.findOrCreateConversation(server.store, item.getInt("id"), buyer).getInt("id");
        // With a null message the conversation starts empty, which lets the paging test below
        // control the exact message count.
        if (message != null) ChatRoutes.addMessage(server.store, conv, sellerId, "MESSAGE", message);
        // Indexed as chat[0], chat[1] and chat[2] throughout the tests.
        return new int[]{sellerId, item.getInt("id"), conv};
    }

    private static List<String> texts(Activity activity) {
        // Collects the visible strings of the whole window, headers, list rows and buttons alike,
        // so a match may come from any part of the screen.
        return visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void inboxDeepLinkShowsTheBuyingConversationsWithTheirUnreadCount() throws Exception {
        // signIn returns the signed-in user's id, which then serves as the buyer.
        int ana = signIn("ana");
        sellerItemAndChat(ana, "sam", "Blue bike", "Still available");

        Activity inbox = launch(startIntent("yop://inbox"));

        assertTrue(inbox instanceof ChatsCenterActivity);
        waitFor(() -> texts(inbox).contains("Blue bike"));
        List<String> shown = texts(inbox);
        assertTrue(shown.contains("Still available"));
        // The seller's one unread message shows up as the badge text "1".
        assertTrue(shown.contains("1"));
    }

    private List<JSONObject> messages(int conv) {
        // Messages of one conversation in the store's list order, so index 0 is the first message
        // ever added.
        return server.store.listOf(server.store.messages, conv);
    }

    private static ChatActivity openChat(Activity top) {
        // On failure the message names the screen that actually opened, for example when a deep
        // link lands somewhere else.
        assertTrue("top is " + top, top instanceof ChatActivity);
        return (ChatActivity) top;
    }

    /** A picture file as the gallery hands it back. */
    private Uri picture(String name) throws Exception {
        // A 64 by 64 solid blue bitmap is written to the cache directory as JPEG at quality 90,
        // and its file URI stands in for a gallery pick.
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
        // The adapter count includes header rows such as the item header, so they are subtracted.
        // With 25 stored messages the first load shows 20, the newest.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 20);
        // The item's price of 120.0 is shown formatted as "R$ 120,00" in the chat header.
        waitFor(() -> texts(screen).contains("R$ 120,00") && texts(screen).contains("line 25"));
        assertTrue(texts(screen).contains("Blue bike"));

        // onRefresh is the pull-to-refresh callback and fetches the older page, so 20 rows grow to
        // all 25.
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
        // Index 1 because the seeded "Hi" sits at index 0.
        assertEquals("Is it still for sale?", messages(chat[2]).get(1).getString("payload"));

        // A photo from the gallery: uploaded to the image store, then posted as its address.
        screen.onClickSendImage(null);
        // The send-image action first asks for a source. Choosing item 1 starts an activity for
        // result, which the test treats as the gallery.
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(source).clickOnItem(1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result is fed back as the gallery would return it, with the picture's file URI as
        // the intent data.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture("bike")));
        // Three messages: the seeded "Hi", the text and the photo.
        waitFor(() -> messages(chat[2]).size() == 3);
        JSONObject photo = messages(chat[2]).get(2);
        assertEquals("PHOTO", photo.getString("type"));
        assertEquals(1, server.store.images.size());
        // The upload added exactly one image, and the photo message's payload is an address ending
        // with that image's key.
        assertTrue(photo.getString("payload").endsWith(server.store.images.keySet().iterator().next()));

        // A point picked on the map (MapActivity answers request 7 with its coordinates).
        screen.onActivityResult(7, Activity.RESULT_OK,
                new Intent().putExtra("extra_latitude", -23.5).putExtra("extra_longitude", -46.6));
        // The location arrives as a fourth message whose payload is a JSON string holding the
        // coordinates.
        waitFor(() -> messages(chat[2]).size() == 4);
        JSONObject at = new JSONObject(messages(chat[2]).get(3).getString("payload"));
        assertEquals(-23.5, at.getDouble("lat"), 0.0001);
        ListView list = screen.findViewById(R.id.lst_chat);
        // All four messages are rendered as list rows, not just stored.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 4);
    }

    /** The buyer's offer on the item, pending, as the offer call stores it (ItemRoutes' bid form). */
    private int offer(int[] chat, int buyer, double price) throws Exception {
        // Writes the bid straight into the store instead of going through the offer route; its
        // pretty price is always "R$ 100,00", whatever the price argument.
        int bid = server.store.newId();
        server.store.bids.put(bid, new JSONObject().put("id", bid).put("item_id", chat[1]).put("buyer_id", buyer)
                .put("seller_id", chat[0]).put("status", "PENDING").put("conversation_id", chat[2])
                .put("date", "2026-12-16T10:00:00.000Z")
                .put("price_local", new JSONObject().put("amount", price).put("pretty", "R$ 100,00")));
        // Links the conversation to the bid, which the chat reads to know an offer is open.
        server.store.conversations.get(chat[2]).put("bid_id", bid);
        // The BID_OFFER message carries the bid id and the price, as an offer posted in the chat
        // does.
        ChatRoutes.addMessage(server.store, chat[2], buyer, "BID_OFFER", new JSONObject().put("bid_id", bid)
                .put("price", price).put("price_local", new JSONObject().put("amount", price).put("pretty", "R$ 100,00")));
        return bid;
    }

    @Test
    public void sellerAcceptsTheOfferFromTheChatButtonsAndOpensTheDealFromTheMenu() throws Exception {
        int buyer = server.store.addUser("ana", "ana@mail.example", "secret1");
        int[] chat = sellerItemAndChat(buyer, "sam", "Blue bike", null);
        int bid = offer(chat, buyer, 100.0);
        // The session token and user id now belong to the seller, so the chat opens on the side
        // that is offered the accept and reject buttons.
        unnamed.PreferenceStore.setSessionToken(context, server.store.issueToken(chat[0]));
        unnamed.PreferenceStore.setUserId(context, chat[0]);

        ChatActivity screen = openChat(launch(startIntent("yop://chat/" + chat[2])));
        Button left = screen.findViewById(R.id.btn_chat_left);
        Button right = screen.findViewById(R.id.btn_chat_right);
        // The buttons only appear once the conversation and bid have loaded, hence the polling.
        waitFor(() -> left.getVisibility() == View.VISIBLE && right.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Accept offer", "Reject offer"), List.of(left.getText().toString(), right.getText().toString()));

        left.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting asks for confirmation first; only the positive button sends the accept.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> messages(chat[2]).stream().anyMatch(m -> "BID_ACCEPT".equals(m.optString("type"))));
        // Only checks that the bid left PENDING, not which status it now has.
        assertTrue(!"PENDING".equals(server.store.bids.get(bid).optString("status")));
        waitFor(() -> texts(screen).contains("Offer accepted"));
        // After acceptance both offer buttons are hidden.
        waitFor(() -> left.getVisibility() == View.GONE && right.getVisibility() == View.GONE);

        // The deal menu item starts DealDetailActivity with the accepted bid's id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.ic_deal));
        Intent deal = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.branobex.yop.activities.DealDetailActivity", deal.getComponent().getClassName());
        assertEquals(bid, deal.getIntExtra("extra_bid_id", 0));
    }

    /** The first shown list with the id (the pager's current page). */
    private static ListView shownList(Activity activity, int id) {
        // A pager can hold several pages, each with a list of the same id, so all of them are
        // gathered and the visible one is chosen.
        List<View> found = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        // found is in depth-first pre-order, so the first shown match in tree order wins.
        for (View v : found) if (v.isShown()) return (ListView) v;
        throw new AssertionError("no shown list");
    }

    private static void collect(View view, int id, List<View> found) {
        // Pre-order walk: a view is added before its children are visited.
        if (view.getId() == id) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Conversation rows are Cursors with the conversation id in column 0. Any other row type is
     * skipped, and -1 means no row matched.
     */
    private static int rowOf(ListView list, int conversationId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Cursor && ((Cursor) row).getInt(0) == conversationId) return i;
        }
        return -1;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up the superclass chain, because the field may be declared
        // in a parent class; the most-derived declaration wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the parent class
            }
        }
        // Reached only after Object's superclass, which is null, ends the loop.
        throw new NoSuchFieldException(name);
    }

    @Test
    public void archivedConversationsLeaveTheInboxAndShowInTheArchivedInbox() throws Exception {
        int ana = signIn("ana");
        sellerItemAndChat(ana, "sam", "Blue bike", "Still available");
        // The lamp's conversation is the one ana's offer made.
        JSONObject lampItem = BrowseRoutes.addItem(server.store, server.store.addUser("tom", "tom@mail.example", "x"), "Red lamp", 90.0, 1);
        // Marks the lamp as open to bargaining on the returned item record before ana's bid is
        // posted.
        lampItem.put("purchase_modes", new JSONObject().put("bargain", new JSONObject()));
        // The bid response's "id" is then used as the lamp's conversation id, both in the store
        // lookup and in rowOf.
        int lamp = call("POST", "/item/" + lampItem.getInt("id") + "/bid", ana, "{\"price\":80}").getInt("id");
        ChatsCenterActivity inbox = (ChatsCenterActivity) launch(startIntent("yop://inbox"));
        waitFor(() -> texts(inbox).contains("Red lamp") && texts(inbox).contains("Blue bike"));
        // The list on the inbox pager's currently shown page.
        ListView list = shownList(inbox, R.id.lst_notifications_buy_sell);

        // A long press selects the row and opens the action mode; its archive item archives the selection.
        list.setItemChecked(rowOf(list, lamp), true);
        // The first fragment is taken as the shown page; its private actionMode field holds the
        // mode that selecting the row opened.
        android.support.v4.app.Fragment page = inbox.getSupportFragmentManager().getFragments().get(0);
        android.view.ActionMode mode = (android.view.ActionMode) field(page, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.action_archive, 0);

        // archived_by gains one entry, for ana, once the archive call is stored.
        waitFor(() -> server.store.conversations.get(lamp).optJSONArray("archived_by").length() == 1);
        waitFor(() -> !texts(inbox).contains("Red lamp"));
        assertTrue(texts(inbox).contains("Blue bike"));

        // The archived menu item opens the archived inbox, which follow returns as the new top
        // screen.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.action_archived));
        Activity archived = follow(inbox, 2000);
        assertTrue(archived instanceof ChatCenterArchivedActivity);
        waitFor(() -> texts(archived).contains("Red lamp"));
        assertTrue(!texts(archived).contains("Blue bike"));
    }

    @Test
    public void messageIsCopiedAndABlockedUserCanNoLongerBeMessaged() throws Exception {
        int ana = signIn("ana");
        int[] chat = sellerItemAndChat(ana, "sam", "Blue bike", "Call me at 5555");
        ChatActivity screen = openChat(launch(startIntent("yop://chat/" + chat[2])));
        ListView list = screen.findViewById(R.id.lst_chat);
        waitFor(() -> texts(screen).contains("Call me at 5555"));

        // Long press on the message, then the copy item of the action mode.
        int row = list.getHeaderViewsCount();
        // getChildAt counts only the views currently laid out, so the adapter position is shifted
        // by the first visible position. row, equal to the header count, is the first message's
        // position.
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        // Calls the listener with the same arguments a real long press would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, list.getItemIdAtPosition(row));
        Object delegate = screen.getDelegate();
        // The AppCompat action mode is not reachable through a public getter here, so it is read
        // from the delegate's private mActionMode field.
        android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) field(delegate, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Call me at 5555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The avatar opens the seller's profile, whose menu blocks him.
        rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        // The row view is looked up again before use rather than reusing the one from the long
        // press.
        rowView.findViewById(R.id.img_chat_user_photo).performClick();
        Activity profile = follow(screen, 2000);
        assertTrue(profile instanceof ProfileActivity);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The block is stored as the seller's id in ana's blocked set.
        waitFor(() -> server.store.setOf(server.store.blocked, ana).contains(chat[0]));

        ((EditText) screen.findViewById(R.id.etxt_chat_user_input)).setText("Are you there?");
        screen.onClickSend(null);
        // The blocked send produces nothing to wait for, so the test sleeps, runs one waitFor pass
        // with an always-true condition, and then checks that only the original message exists.
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals(1, messages(chat[2]).size());

        // Back in the chat, the profile opened again shows him blocked; its follow button unblocks him.
        profile.finish();
        // The profile was finished, so the chat's row is looked up again to open a fresh profile
        // screen.
        rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        rowView.findViewById(R.id.img_chat_user_photo).performClick();
        Activity again = follow(screen, 2000);
        waitFor(() -> {
            try {
                // Reads the profile's private blocked flag; the checked exception is wrapped
                // because the waitFor condition cannot throw it.
                return Boolean.TRUE.equals(field(again, "blocked"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // While the user is blocked, the follow button unblocks after a confirmation dialog.
        again.findViewById(R.id.btn_user_follow).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.store.setOf(server.store.blocked, ana).contains(chat[0]));
        ((EditText) screen.findViewById(R.id.etxt_chat_user_input)).setText("Are you there?");
        screen.onClickSend(null);
        // With the block lifted, the same text is stored as the second message.
        waitFor(() -> messages(chat[2]).size() == 2);
    }

    @Test
    public void activityFeedFromTheDrawerShowsNewFollowersAndMarksThemRead() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        // bia follows ana through the route, giving ana a new-follower activity entry and an
        // unread count.
        call("POST", "/user/" + ana + "/follow", bia, "{\"follow\":true}");
        // Marks interests as chosen; with it set, the plain launch is expected to land on
        // HomeActivity, as the next assertion checks.
        unnamed.PreferenceStore.setHasInterest(context);
        Activity top = launch(startIntent(null));
        assertTrue("top is " + top, top instanceof HomeActivity);
        HomeActivity home = (HomeActivity) top;

        // Selecting the drawer's notifications entry opens the activity feed.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.drawer_notifications));
        // The follower row's text begins with the follower's username.
        waitFor(() -> texts(home).stream().anyMatch(t -> t.startsWith("bia")));
        // Opening the feed resets the unread counter to zero and clears the unread flag of ana's
        // first activity entry.
        assertEquals(0, server.store.statistics.get(ana).getInt("unread_activity"));
        assertTrue(!server.store.activity.get(ana).get(0).getBoolean("unread"));
    }

    /** Delivers a push as Firebase does; returns the notification it posted (id 1), or null. */
    private Notification push(String type, JSONObject payload) {
        // Serializes the payload; the string overload lets a test send a payload that is not JSON.
        return push(type, payload.toString());
    }

    private Notification push(String type, String payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is cancelled first, so notification 1 read afterwards can only come
        // from this push, and null means this push posted nothing.
        manager.cancelAll();
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("payload", payload);
        // The service is created through Robolectric and handed a RemoteMessage whose data holds
        // the payload under "payload".
        Robolectric.setupService(YopMessagingService.class).onMessageReceived(new RemoteMessage(data, type));
        return shadowOf(manager).getNotification(1);
    }

    /** The screen a tap on the notification opens: the last intent of its stack. */
    private static Intent tapIntent(Notification notification) {
        // The pending intent holds a stack of intents; the last one is the screen the tap shows on
        // top.
        List<Intent> stack = java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        return stack.get(stack.size() - 1);
    }

    @Test
    public void newMessagePushNotifiesAndItsTapOpensTheChat() throws Exception {
        int ana = signIn("ana");
        int[] chat = sellerItemAndChat(ana, "sam", "Blue bike", "Hello there");

        Notification shown = push("NEW_MESSAGE", new JSONObject().put("conversation_id", chat[2])
                .put("username", "sam").put("message", "Hello there").put("target_role", "buyer"));

        // The notification text is the sender's username and the message, joined by ": ".
        assertEquals("sam: Hello there", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(shown);
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        // Building the chat from the tap intent alone checks that it carries enough to open the
        // conversation.
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
        waitFor(() -> texts(screen).contains("Hello there") && texts(screen).contains("Blue bike"));
    }

    @Test
    public void pushForTheOpenChatReloadsItInsteadOfNotifying() throws Exception {
        int ana = signIn("ana");
        int[] chat = sellerItemAndChat(ana, "sam", "Blue bike", "Hello there");
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("conversation_id", chat[2])).setup().get();
        waitFor(() -> texts(screen).contains("Hello there"));

        // The new message is stored before the push, so the open chat finds it when it reloads.
        ChatRoutes.addMessage(server.store, chat[2], chat[0], "MESSAGE", "Are you coming?");
        Notification shown = push("NEW_MESSAGE", new JSONObject().put("conversation_id", chat[2])
                .put("username", "sam").put("message", "Are you coming?").put("target_role", "buyer"));

        // While the chat for this conversation is open, the push posts no notification.
        assertEquals(null, shown);
        waitFor(() -> texts(screen).contains("Are you coming?"));
    }

    @Test
    public void pushTypesOpenTheirScreens() throws Exception {
        signIn("ana");
        // A NEW_FOLLOWER push opens the follower's profile, with the user id passed as "idUser".
        Intent profile = tapIntent(push("NEW_FOLLOWER", new JSONObject().put("user_id", 77).put("username", "bia")));
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(77, profile.getIntExtra("idUser", 0));

        // A PROMOTIONAL push of type ITEM opens the item's detail screen with its id.
        Intent item = tapIntent(push("PROMOTIONAL", new JSONObject().put("type", "ITEM").put("item_id", 12).put("title", "Sale")));
        assertEquals("com.branobex.yop.base.activities.ItemDetailActivity", item.getComponent().getClassName());
        assertEquals(12, item.getIntExtra("item_id", 0));

        // A PROMOTIONAL push of type SELL opens home with the GO_TO_SELL flag set.
        Intent sell = tapIntent(push("PROMOTIONAL", new JSONObject().put("type", "SELL").put("title", "Sell it")));
        assertEquals(HomeActivity.class.getName(), sell.getComponent().getClassName());
        assertTrue(sell.getBooleanExtra("GO_TO_SELL", false));

        // A PROMOTIONAL push with a nested notification deep link routes through MainActivity and
        // passes the link along as an extra.
        Intent link = tapIntent(push("PROMOTIONAL", new JSONObject().put("notification",
                new JSONObject().put("deeplink", "yop://inbox").put("title", "Inbox").put("message", "New"))));
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("yop://inbox", link.getStringExtra("extra_deep_from_fcm"));

        // A payload that is not JSON shows nothing.
        assertEquals(null, push("NEW_MESSAGE", "{conversation_id"));
    }

    @Test
    public void newPushTokenIsStoredAndTheInstallationRegistered() throws Exception {
        // Sets the token that the refresh handler then reads.
        FirebaseInstanceId.getInstance().setToken("fcm-token-1");
        Robolectric.setupService(YopInstanceIdService.class).onTokenRefresh();
        // The refresh registers an installation on the server carrying the token, and the token is
        // also kept in local preferences.
        waitFor(() -> server.store.installations.stream().anyMatch(i -> "fcm-token-1".equals(i.optString("token"))));
        assertEquals("fcm-token-1", unnamed.AppPreferences.getRegistrationId(context));
    }

    @Test
    public void chatFromAnItemFindsOrCreatesTheConversationAndSendsNoEmptyText() throws Exception {
        int ana = signIn("ana");
        int sam = server.store.addUser("sam", "sam@mail.example", "secret1");
        int item = BrowseRoutes.addItem(server.store, sam, "Green sofa", 300.0, 1).getInt("id");
        // The intent names only the item; the screen has to find or create the conversation
        // itself.
        Intent fromItem = new Intent(context, ChatActivity.class).putExtra("item_id", item);

        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, fromItem).setup().get();
        waitFor(() -> texts(screen).contains("Green sofa"));
        // Opening the chat from the item created exactly one conversation, with ana as the buyer.
        assertEquals(1, server.store.conversations.size());
        int conv = server.store.conversations.keySet().iterator().next();
        assertEquals(ana, server.store.conversations.get(conv).getInt("buyer_id"));

        // An empty input sends nothing; a text goes to the conversation found.
        screen.onClickSend(null);
        ((EditText) screen.findViewById(R.id.etxt_chat_user_input)).setText("Does it fold?");
        // The preceding send with an empty input stored nothing, so this text becomes message 0.
        screen.onClickSend(null);
        waitFor(() -> messages(conv).size() == 1);
        assertEquals("Does it fold?", messages(conv).get(0).getString("payload"));

        // Coming back from the item again finds the same conversation.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, fromItem).setup().get();
        // A second chat built from the same intent shows the earlier text, so it found the
        // existing conversation.
        waitFor(() -> texts(again).contains("Does it fold?"));
        // Still one conversation, so no duplicate was created.
        assertEquals(1, server.store.conversations.size());
    }

    @Test
    public void inboxPagesThirtyConversationsAtATime() throws Exception {
        int ana = signIn("ana");
        int sam = server.store.addUser("sam", "sam@mail.example", "secret1");
        // 31 conversations, one more than a page of thirty, each with one message from sam.
        for (int i = 1; i <= 31; i++) {
            int item = BrowseRoutes.addItem(server.store, sam, "Thing " + i, 10.0 + i, 1).getInt("id");
            int conv = ChatRoutes.findOrCreateConversation(server.store, item, ana).getInt("id");
            ChatRoutes.addMessage(server.store, conv, sam, "MESSAGE", "about thing " + i);
        }
        ChatsCenterActivity inbox = (ChatsCenterActivity) launch(startIntent("yop://inbox"));
        waitFor(() -> texts(inbox).contains("Thing 31"));
        ListView list = shownList(inbox, R.id.lst_notifications_buy_sell);
        // The newest first; a full page ends with the loading row.
        waitFor(() -> list.getAdapter().getCount() == 31);

        // Scrolls to the last row so the next page is requested.
        list.setSelection(30);
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            // The selection is set again on every poll to keep the list scrolled to its end; the
            // wait ends when the count is 31 and no row carries the id Integer.MAX_VALUE - 1.
            return list.getAdapter().getCount() == 31 && rowOf(list, Integer.MAX_VALUE - 1) < 0;
        });
        // The conversation at the head of the store's conversation map must now be present in the
        // list.
        assertTrue(rowOf(list, server.store.conversations.keySet().iterator().next()) >= 0);
    }
}
