/*
 * Runs the chat screen for one conversation about one item. It shows the messages, an item header
 * with price and up to two deal action buttons, and it sends text, images and locations. Two
 * CursorLoaders feed the screen: loader 0 gives the conversation's messages to ChatAdapter, and
 * loader 1 gives deal rows that bindBidCursor turns into itemId, bidId, price fields and buttons.
 * Started without a conversation id, the screen runs ConversationTask first, and its success (task
 * code 11) sets activeConversationId and starts both loaders. Network tasks answer through
 * onSuccess and onError, activity and permission results are routed by request code, and action
 * buttons are dispatched by matching their label text.
 */
package com.branobex.yop.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.base.activities.FullScreenImageActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.base.activities.WebActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.ChatAdapter;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.ImageUrlBuilder;
import unnamed.PreferenceStore;
import unnamed.AppUtils;
import unnamed.ApiTaskCallback;
import unnamed.ItemViewTask;
import unnamed.PaymentObject;
import unnamed.Analytics;
import unnamed.AppUpdateHelper;
import unnamed.EventTracker;
import unnamed.AppRater;
import unnamed.ArchiveConversationTask;
import unnamed.BidActionTask;
import unnamed.ChatMessagesTask;
import unnamed.ConversationTask;
import unnamed.SendMessageTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class ChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener,
        ChatAdapter.ChatListener, ApiTaskCallback {

    /**
     * Read by index, so order matters: 0 conversations.type (kept as userRole), 1 username, 2 item
     * id, 3 title, 4 price, 5 image url, 6 bid id, 7 category, 8 and 9 formatted prices, 10
     * discount, 11 to 13 action names, 14 status, 15 secure_payment, 16 ongoing_negotiation.
     * Inserting or reordering an entry shifts every later read in bindBidCursor and
     * setupActionButtons.
     */
    private static final String[] dealProjection = new String[] {"conversations.type", "users.username", "items._id",
            "items.title", "items.price", "item_images.url", "bids._id", "items.category_id", "items.pretty_price",
            "items.pretty_price_discount", "items.discount", "next_actions.button1", "next_actions.button2",
            "next_actions.button3", "items.status", "items.secure_payment", "bids.ongoing_negotiation"};

    /**
     * Also read by index: onCursorLoaded compares position 0 (chats._id) to detect new messages,
     * and the long-click copy reads position 3 (message). ChatAdapter may read other positions, so
     * keep the order.
     */
    private static final String[] messageProjection = new String[] {"chats._id", "type", "chats.date", "message",
            "pretty_price", "chats.user_id", "bids.promotion_name", "bids.promotion_discount", "users.photo",
            "chats.receiver_read", "chats.view_type", "chats.action", "chats.extras"};

    /**
     * Static, so it can be read without an instance; it is true only between onResume and onPause.
     */
    public static boolean isResumed = false;
    /**
     * Static and shared by every instance. It is -1 when the starting intent had no id; a negative
     * value makes reloadMessages do nothing, and onResume restarts loaders only for values above
     * 0.
     */
    public static int activeConversationId;
    private ListView chatList;
    private ChatAdapter chatAdapter;
    private SwipeRefreshLayout refreshLayout;
    private EditText messageInput;
    /**
     * Starts as the intent's "item_id" or -1, and is overwritten from deal column 2 each time
     * loader 1 delivers a row.
     */
    private int itemId;
    private TextView priceText;
    private TextView oldPriceText;
    private SimpleDraweeView itemImage;
    private TextView itemNameText;
    private Button leftButton;
    private Button rightButton;
    /**
     * The last cursor passed to bindBidCursor; feedback, purchase and offer actions require it to
     * be non-null and non-empty before they use bidId.
     */
    private Cursor bidCursor;
    /**
     * Taken from deal column 6; 0 until the first deal row is bound.
     */
    private int bidId;
    private double itemPrice;
    private int productCategory;
    /**
     * Taken from deal column 0; compared with "SELLER" for feedback and passed to the support
     * email. It is null until a deal row is bound.
     */
    private String userRole;
    /**
     * Set by openCamera before the camera starts and read back when request code 2 returns,
     * because the camera writes the photo to this uri instead of returning data.
     */
    private Uri cameraImageUri;
    /**
     * Null until onCreateOptionsMenu runs; bindBidCursor skips toggling the deal icon while it is
     * null.
     */
    private Menu optionsMenu;
    private FusedLocationProviderClient locationClient;
    private String sourceId;
    /**
     * True when deal column 15 equals 1; used only as an analytics detail.
     */
    private boolean payWithYopPay;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature hands over an Object, so it is cast to Cursor and
        // forwarded; both loaders built in onCreateLoader return cursors.
        onCursorLoaded(loader, (Cursor)data);
    }

    @Override
    protected String getScreenName() {
        return "ChatView";
    }

    /**
     * Reloads messages when a broadcast with action "ChatActivity" arrives; it is registered only
     * while the screen is resumed.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the current id when the new intent has no "conversation_id". The loaders pick up
        // the new id in onResume, which the platform calls after this method.
        activeConversationId = intent.getIntExtra("conversation_id", activeConversationId);
        reloadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_with_deals, menu);
        // Kept so bindBidCursor can toggle the ic_deal item later.
        this.optionsMenu = menu;

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Missing extras give -1; a negative conversation id selects the create-conversation path
        // further down.
        itemId = getIntent().getIntExtra("item_id", -1);
        activeConversationId = getIntent().getIntExtra("conversation_id", -1);
        // Passed on to ConversationTask, SendMessageTask and BuyNowActivity; it is null when the
        // intent has no such extra.
        sourceId = getIntent().getStringExtra("source_id");
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        String chatTitle = getIntent().getStringExtra("username");
        // Optional draft text; it is put into the input at the end of onCreate only when
        // non-empty.
        String message = getIntent().getStringExtra("msg_chat");
        
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification that was posted with id 1.
        manager.cancel(1);

        // Shows the intent's username first; bindBidCursor replaces it with the username column
        // once a deal row loads.
        setActionBarTitle(chatTitle);

        messageInput = (EditText)findViewById(R.id.etxt_chat_user_input);
        chatList = (ListView)findViewById(R.id.lst_chat);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container_chat);
        priceText = (TextView)findViewById(R.id.txt_chat_item_price);
        itemImage = (SimpleDraweeView)findViewById(R.id.img_chat_item_photo);
        oldPriceText = (TextView)findViewById(R.id.txt_chat_item_old_price);
        itemNameText = (TextView)findViewById(R.id.txt_chat_item_name);

        // ChatAdapter gets this activity as its listener, which is how onMediaClick,
        // onLocationClick, onMessageClick, onContactSupportClick and onSearchClick are reached.
        chatAdapter = new ChatAdapter(this, AppPreferences.getUserId(this), this);

        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.header_chat_security_msg, chatList, false);

        // Only show the security message if the user has security payment enabled
        RelativeLayout layoutSecurityMsg = (RelativeLayout)header.findViewById(R.id.lyt_bkg_security_msg);

        leftButton = (Button)findViewById(R.id.btn_chat_left);
        rightButton = (Button)findViewById(R.id.btn_chat_right);

        // Don't allow item click events on the header
        chatList.addHeaderView(header, null, false);

        // The header is added before setAdapter, as older platform versions require. It occupies
        // list position 0, so list positions are one higher than cursor rows.
        chatList.setAdapter(chatAdapter);

        chatList.setLongClickable(true);

        // Add a long-click handler to copy messages
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long rowId) {
                // getItemAtPosition goes through the header-aware adapter, so the position maps to
                // the matching cursor row. Rows with a null message get no action mode.
                final Cursor item = (Cursor)chatList.getItemAtPosition(position);
                String message = item.getString(3);

                if (message != null) {
                    final TextView messageText = (TextView)view.findViewById(R.id.txt_item_chat_message);
                    // Highlights the pressed bubble; onDestroyActionMode clears the highlight
                    // again.
                    messageText.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.selected_text));

                    ActionMode.Callback callback = new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            actionMode.getMenuInflater().inflate(R.menu.chat_context, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            return false; // Nothing changes
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            // Reads the row again at click time from the list's current data.
                            Cursor selectedItem = (Cursor)chatList.getItemAtPosition(position);
                            String message = selectedItem.getString(3);

                            if (message != null) {
                                // The clicked MenuItem is not checked, so every item in the
                                // chat_context menu copies the message.
                                clipboard.setPrimaryClip(ClipData.newPlainText("Chat", message));
                                Toast.makeText(getApplicationContext(), getString(R.string.text_copy_to_clipboard), Toast.LENGTH_SHORT).show();
                                actionMode.finish();
                            }

                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {
                            messageText.setBackgroundColor(Color.TRANSPARENT);
                            actionMode.finish();
                        }
                    };
                    startActionMode(callback);
                }

                //true if the callback consumed the long click, false otherwise
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // ConversationTask runs with itemId and sourceId. Case 11 in onSuccess reads the returned
        // "conversationId" and starts the loaders, so nothing is queried before then.
        if (activeConversationId < 0) {
            new ConversationTask(this, this, itemId, sourceId).execute();
        } else {
            // Starts a ChatMessagesTask and the refresh spinner, while the loaders below query the
            // DataContract provider; loader 0's delivery stops the spinner.
            reloadMessages();

            // Prepare the loader.  Either re-connect with an existing one, or start a new one
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(1, null, this);
        }

        // layoutSecurityMsg was found inside the header view, so it can still be toggled after the
        // header was added to the list.
        if (AppPreferences.isSecurePayment(this)) {
            layoutSecurityMsg.setVisibility(View.VISIBLE);
        } else {
            layoutSecurityMsg.setVisibility(View.GONE);
        }

        // Pre-fills the input only; nothing is sent until the user taps send.
        if (!TextUtils.isEmpty(message)) {
            messageInput.setText(message);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // This is called when you tell a loader to initialize or restart
        // You should return the loader here, so that it can be managed
        CursorLoader loader = null;

        switch (id) {
            case 0:
                // The id is quoted, so the query reads, for example, conversation_id = '42'.
                // Messages come oldest first, so the last row is the newest.
                String selection = "conversation_id = '" + activeConversationId + "'";

                loader = new CursorLoader(this, DataContract.Chats.CONTENT_URI, messageProjection, selection, null, "chats.date ASC");
                break;
            case 1:
                // Keeps only rows whose image has zOrder 1 and variant_hash DEFAULT_VARIANT, and
                // sorts by next_actions.bid_id descending so the highest bid id comes first;
                // bindBidCursor reads only that first row.
                selection = "conversations._id = " + activeConversationId
                        + " AND item_images.zOrder = 1 AND item_images.variant_hash = 'DEFAULT_VARIANT'";

                loader = new CursorLoader(this, DataContract.Conversation.CONTENT_URI, dealProjection, selection, null,
                        "next_actions.bid_id DESC");
                break;
        }

        return loader;
    }

    /**
     * For loader 0 it swaps the adapter cursor and scrolls down only when needed; for loader 1 it
     * hands the cursor to bindBidCursor.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // Stops the spinner that reloadMessages or a swipe started.
                refreshLayout.setRefreshing(false);

                // The previous cursor is kept only to compare its last row with the new one.
                Cursor oldCursor = chatAdapter.getCursor();
                chatAdapter.swapCursor(cursor);

                boolean scrollToBottom = false;

                // Scrolls when either cursor is null or empty, for example on the first delivery
                // where oldCursor is null; otherwise the ids of the two last rows decide.
                if ((oldCursor == null || !oldCursor.moveToLast()) || (cursor == null || !cursor.moveToLast())) {
                    scrollToBottom = true;
                } else if (oldCursor.getInt(0) != cursor.getInt(0)) { // Check for new messages
                    scrollToBottom = true;
                }

                if (scrollToBottom) {
                    scrollToBottom();
                }

                break;
            case 1:
                bindBidCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                // Removes the adapter's reference before the loader releases the cursor.
                chatAdapter.swapCursor(null);
                break;
            case 1:
                // Null clears bidCursor but keeps the views and the itemId, bidId and price fields
                // of the last bound row; with itemId above 0 it also starts ItemViewTask.
                bindBidCursor((Cursor)null);
                break;
        }
    }

    /**
     * Copies the first deal row into fields and views. The identity check skips a repeat delivery
     * of the same cursor object. A null or empty cursor with itemId above 0 runs ItemViewTask for
     * that item; with itemId at most 0 nothing changes.
     */
    private void bindBidCursor(Cursor cursor) {
        if (bidCursor != cursor) {
            bidCursor = cursor;

            if (cursor != null && cursor.moveToFirst()) {
                itemId = cursor.getInt(2);
                bidId = bidCursor.getInt(6);
                itemPrice = cursor.getDouble(4);
                productCategory = cursor.getInt(7);
                payWithYopPay = cursor.getInt(15) == 1;

                itemImage.setImageURI(new ImageUrlBuilder(this).greyCropUri(cursor.getString(5)));

                String contactName = cursor.getString(1);

                chatAdapter.setPeerName(contactName);
                setActionBarTitle(contactName);
                // The button bar becomes visible once a deal row exists and is not hidden again
                // here.
                findViewById(R.id.lyt_chat_button_bar).setVisibility(View.VISIBLE);

                setupActionButtons(cursor);

                itemNameText.setText(cursor.getString(3));

                // Status "DELETED" greys the title and replaces the price container with the
                // deleted label; the deal icon is left as it was.
                if ("DELETED".equals(cursor.getString(14))) {
                    itemNameText.setTextColor(ContextCompat.getColor(this, R.color.text_gray_light));

                    findViewById(R.id.txt_deleted).setVisibility(View.VISIBLE);
                    findViewById(R.id.lyt_price_container).setVisibility(View.GONE);
                } else {
                    // A null or non-positive discount in column 10 takes the plain branch.
                    if (!cursor.isNull(10) && cursor.getDouble(10) > 0) {
                        // Price with a discount
                        priceText.setText(cursor.getString(9));

                        // BufferType.SPANNABLE makes getText return a Spannable, which the cast
                        // below needs; the strikethrough spans the whole old price.
                        oldPriceText.setText(cursor.getString(8), TextView.BufferType.SPANNABLE);
                        StrikethroughSpan spanStrike = new StrikethroughSpan();

                        Spannable spannable = (Spannable)oldPriceText.getText();
                        spannable.setSpan(spanStrike, 0, oldPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        oldPriceText.setVisibility(View.VISIBLE);
                    } else {
                        priceText.setText(cursor.getString(9));
                    }

                    boolean showAction = false;

                    // The deal icon shows only when there is a bid (id above 0) and column 16
                    // equals 0; otherwise it is hidden.
                    if (bidId > 0) {
                        showAction = cursor.getInt(16) == 0;
                    }

                    // If the menu does not exist yet, the icon keeps its inflated default until a
                    // later bind.
                    if (optionsMenu != null) {
                        MenuItem optionsMenuItem = optionsMenu.findItem(R.id.ic_deal);
                        optionsMenuItem.setVisible(showAction);
                    }
                }
            } else if (itemId > 0) {
                new ItemViewTask(this, itemId, false).execute();
            }
        }
    }

    /**
     * Reduces action columns 11, 12 and 13 to a left and a right button, then maps each action
     * name to a label and background. With ("PAY_WITH_YOP_PAY","SUPPORT","RATE"), the second
     * becomes "RATE" and the third "PAY_WITH_YOP_PAY", which sets reverseButtons: left "RATE"
     * (leave_feedback), right "PAY_WITH_YOP_PAY" labelled R.string.pay.
     */
    private void setupActionButtons(Cursor c) {
        String buttonString1 = c.getString(11);
        String buttonString2 = c.getString(12);
        String buttonString3 = c.getString(13);
        boolean reverseButtons = false;

        if (!TextUtils.isEmpty(buttonString3)) {
            if ("PAY_WITH_YOP_PAY".equals(buttonString3) || "RATE".equals(buttonString3)) {
                // With ("SUPPORT","OFFER","RATE") the second is not SUPPORT and the first is, so
                // the third stays "RATE" and later replaces the first, giving left "RATE" and
                // right "OFFER".
                if ("SUPPORT".equals(buttonString2)) {
                    buttonString2 = buttonString3;
                    buttonString3 = buttonString1;
                } else {
                    // Don't overwrite the support button
                    if (!"SUPPORT".equals(buttonString1)) {
                        buttonString3 = buttonString1;
                    }
                }
            } else {
                // Any other third action is dropped: the third takes the first, so the first ends
                // unchanged, e.g. ("OFFER","CANCEL","ACCEPT") shows OFFER and CANCEL.
                buttonString3 = buttonString1;
            }
            if ("PAY_WITH_YOP_PAY".equals(buttonString3) && "RATE".equals(buttonString2)) {
                reverseButtons = true;

                buttonString1 = "RATE";
                buttonString2 = "PAY_WITH_YOP_PAY";
            } else {
                buttonString1 = buttonString3;
            }
        }

        userRole = c.getString(0);

        // With no left action both buttons hide, even when column 12 holds a value.
        if (TextUtils.isEmpty(buttonString1)) {
            hideLeftButton();
            hideRightButton();
        } else {
            // Reset button styles to default
            resetButtonStyles();

            // Left button
            switch (buttonString1) {
                case "OFFER":
                    showLeftButton(R.string.make_an_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case "CANCEL":
                    showLeftButton(R.string.cancel_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case "REJECT":
                    showLeftButton(R.string.reject_offer, R.drawable.light_green_border_rounded_button_pressed);
                    break;
                case "ACCEPT":
                    showLeftButton(R.string.accept_offer, R.drawable.light_green_border_rounded_button_pressed);
                    break;
                case "BUY_NOW":
                    showLeftButton(R.string.register_buy_now, R.drawable.red_button_pressed);
                    styleLeftButtonWithBag();
                    break;
                case "PAY":
                case "PAY_WITH_YOP_PAY":
                case "PAY_WITH_DEFAULTS":
                    // PAY, PAY_WITH_YOP_PAY and PAY_WITH_DEFAULTS share one label, so
                    // onClickActionButton sends all three to completePurchase.
                    showLeftButton(R.string.purchase_offer, R.drawable.red_button_pressed);

                    // Without a second button, the purchase button gets the bag icon
                    if (TextUtils.isEmpty(buttonString2)) {
                        styleLeftButtonWithBag();
                    }

                    break;
                case "RATE":
                    showLeftButton(R.string.leave_feedback, R.drawable.light_green_border_rounded_button_pressed);
                    break;
                case "SUPPORT":
                    showLeftButton(R.string.support_offer, R.drawable.light_green_border_rounded_button_pressed);
                    break;
                default:
                    // Unknown action, the app needs to be updated
                    showLeftButton(R.string.update_app, R.drawable.light_red_button_pressed);
                    break;
            }

            // Second button
            if (buttonString2 == null) {
                hideRightButton();
                return;
            }

            // Stays -1 for any name not matched below, which selects the default case.
            int buttonId = -1;

            switch (buttonString2) {
                case "OFFER":
                    buttonId = 0;
                    break;
                case "CANCEL":
                    buttonId = 1;
                    break;
                case "REJECT":
                    buttonId = 2;
                    break;
                case "ACCEPT":
                    buttonId = 3;
                    break;
                case "BUY_NOW":
                    buttonId = 4;
                    break;
                case "PAY":
                    buttonId = 5;
                    break;
                case "PAY_WITH_YOP_PAY":
                    buttonId = 6;
                    break;
                case "RATE":
                    buttonId = 7;
                    break;
                case "SUPPORT":
                    buttonId = 8;
                    break;
            }

            // Set the button label and style
            switch (buttonId) {
                case 0:
                    showRightButton(R.string.make_an_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case 1:
                    showRightButton(R.string.cancel_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case 2:
                    showRightButton(R.string.reject_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case 3:
                    showRightButton(R.string.accept_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                case 4:
                    showRightButton(R.string.register_buy_now, R.drawable.red_button_pressed);
                    styleRightButtonWithBag();
                    break;
                case 5:
                case 6:
                    // reverseButtons only swaps the label from purchase_offer to pay;
                    // onClickActionButton treats both as a purchase.
                    showRightButton(reverseButtons ? R.string.pay : R.string.purchase_offer, R.drawable.red_button_pressed);
                    styleRightButtonWithBag();
                    break;
                case 7:
                    showRightButton(R.string.leave_feedback, R.drawable.light_green_rounded_button_pressed);
                    break;
                case 8:
                    showRightButton(R.string.support_offer, R.drawable.light_green_rounded_button_pressed);
                    break;
                default:
                    // Unknown action, the app needs to be updated
                    showRightButton(R.string.update_app, R.drawable.light_red_button_pressed);
                    break;
            }
        }
    }

    /**
     * Each show call sets its own background afterwards, so these defaults mainly undo the bag
     * icon and its padding.
     */
    private void resetButtonStyles() {
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        rightButton.setPadding(0, 0, 0, 0);
        rightButton.setBackgroundResource(R.drawable.light_green_rounded_button_pressed);

        leftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftButton.setPadding(0, 0, 0, 0);
        leftButton.setBackgroundResource(R.drawable.light_green_border_rounded_button_pressed);
    }

    private void hideLeftButton() {
        leftButton.setVisibility(View.GONE);
    }

    private void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    /**
     * -1 falls back to the bordered style with green text. The red and filled light-green
     * backgrounds get white text, and every other background gets green text.
     */
    private void showLeftButton(int labelId, int buttonDrawable) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(labelId);

        if (buttonDrawable != -1) {
            leftButton.setBackgroundResource(buttonDrawable);

            if (buttonDrawable == R.drawable.red_button_pressed || buttonDrawable == R.drawable.light_green_rounded_button_pressed) {
                leftButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                leftButton.setTextColor(ContextCompat.getColor(this, R.color.btn_light_green));
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.light_green_border_rounded_button_pressed);
            leftButton.setTextColor(ContextCompat.getColor(this, R.color.btn_light_green));
        }
    }

    /**
     * Unlike the left button, the text color is not set here, so it keeps whatever the layout or
     * an earlier call gave it; the button is re-enabled on every show.
     */
    private void showRightButton(int labelId, int buttonDrawable) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(labelId);
        rightButton.setEnabled(true);

        if (buttonDrawable != -1) {
            rightButton.setBackgroundResource(buttonDrawable);
        }
    }

    /**
     * Puts the bag icon at the right end with even side padding from padding_button_image;
     * resetButtonStyles undoes it.
     */
    private void styleLeftButtonWithBag() {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_button_image);

        leftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
        leftButton.setPadding(padding, 0, padding, 0);
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setCompoundDrawablePadding(0);
    }

    private void styleRightButtonWithBag() {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_button_image);

        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
        rightButton.setPadding(padding, 0, padding, 0);
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setCompoundDrawablePadding(0);
    }

    /**
     * Dispatches by comparing the shown label with string resources, so a label change in
     * setupActionButtons needs a matching check here. The first matching branch wins, and an
     * unmatched label does nothing.
     */
    public void onClickActionButton(View view) {
        Button btnPressed = (Button)view;
        String text = btnPressed.getText().toString();

        if (text.equals(getString(R.string.make_an_offer)) || text.equals(getString(R.string.edit_offer))) {
            startBuyNow();

            Map<String, Object> details = new HashMap<>();
            // "BuyNow" is 0 for an offer; the buy-now branch below sends 1.
            details.put("BuyNow", 0);
            details.put("YopPago", payWithYopPay);
            Analytics.track(this, "Click", "BuyOffer", details);
        } else if (text.equals(getString(R.string.cancel_offer))) {
            confirmCancelOffer();
        } else if (text.equals(getString(R.string.archive_chat))) {
            archiveConversation();
        } else if (text.equals(getString(R.string.accept_offer))) {
            confirmAcceptOffer();
        } else if (text.equals(getString(R.string.register_buy_now))) {
            Map<String, Object> details = new HashMap<>();
            details.put("BuyNow", 1);
            details.put("YopPago", payWithYopPay);
            Analytics.track(this, "Click", "BuyOffer", details);

            Intent intent = new Intent(this, BuyNowActivity.class);
            intent.putExtra("source_id", sourceId);
            intent.putExtra("item_id", itemId);
            startActivity(intent);
        } else if (text.equals(getString(R.string.purchase_offer)) || text.equals(getString(R.string.pay))) {
            completePurchase();
        } else if (text.equals(getString(R.string.cancel_offer))) {
            confirmCancelOffer();
        } else if (text.equals(getString(R.string.leave_feedback)) || text.equals(getString(R.string.chat_rate_exp_1))) {
            // Needs a bound deal row because bidId and userRole come from it.
            if (bidCursor != null && bidCursor.moveToFirst()) {
                Analytics.track(this, "Click", userRole.equals("SELLER") ? "ClickFeedbackSeller" : "ClickFeedbackBuyer");

                Intent intent = new Intent(this, LeaveFeedbackActivity.class);
                intent.putExtra("EXTRA_BID_ID", bidId);
                intent.putExtra("SELLER", userRole.equals("SELLER"));
                intent.putExtra("EXTRA_ITEM_DESCRIPTION", itemNameText.getText().toString());
                // Request code 15 makes onActivityResult reload messages when feedback returns
                // RESULT_OK.
                startActivityForResult(intent, 15);
            }
        } else if (text.equals(getString(R.string.update_app))) {
            AppUpdateHelper.showUpdateDialog(this);
        } else if (text.equals(getString(R.string.support_offer))) {
            onContactSupportClick();
        } else if (text.equals(getString(R.string.decline_offer)) || text.equals(getString(R.string.reject_offer))) {
            confirmDeclineOffer();
        }
    }

    /**
     * Opens the same screen as the buy-now branch, with the same extras and no analytics.
     */
    private void startBuyNow() {
        Intent intent = new Intent(this, BuyNowActivity.class);
        intent.putExtra("item_id", itemId);
        intent.putExtra("source_id", sourceId);
        startActivity(intent);
    }

    private void confirmCancelOffer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancel_offer);
        builder.setMessage(R.string.confirm_cancel_offer);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.cancel_offer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // sendOfferAction does nothing when no deal row is bound.
                sendOfferAction("CANCEL", null);
            }
        });

        builder.show();
    }

    private void archiveConversation() {
        // Archives the current conversation; on success onSuccess receives the task's code.
        ArchiveConversationTask task = new ArchiveConversationTask(this, this, activeConversationId);
        task.execute();
    }

    private void confirmDeclineOffer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.decline_offer);
        builder.setMessage(R.string.text_decline_offer);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Sends REJECT with no tracker, as cancel does.
                sendOfferAction("REJECT", null);
            }
        });

        builder.show();
    }

    private void confirmAcceptOffer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.question_accept_offer);
        builder.setMessage(R.string.text_accept_offer);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // The details use itemId, productCategory and itemPrice from the last bound deal
                // row; before any row these are the intent's item id and zero.
                Map<String, Object> details = new HashMap<>();
                details.put("fb_num_items", 1);
                details.put("fb_content_type", "Product");
                details.put("fb_content_id", itemId);
                details.put("fb_currency", "BRL");
                details.put("ProductCategory", productCategory);
                details.put("ItemPrice", itemPrice);
                Analytics.track(ChatActivity.this, details, null, "ItemAcceptedOffer", "ItemAcceptedOffer");

                EventTracker.EventBuilder tracker = new EventTracker.EventBuilder(ChatActivity.this);
                tracker.setCategory("Item").setAction("AcceptedOffer");

                // The tracker goes to BidActionTask; cancel and reject pass null instead.
                sendOfferAction("ACCEPT", tracker);
            }
        });

        builder.show();
    }

    private void completePurchase() {
        // Requires a bound deal row. onReady starts the intent built by PaymentObject and then
        // finishes this activity.
        if (bidCursor != null && bidCursor.moveToFirst()) {
            Analytics.track(this, "Click", "CompletePurchase");

            final PaymentObject payment = new PaymentObject(bidId, itemId);

            payment.load(this, new PaymentObject.ItemShareCallback() {
                @Override
                public void onReady() {
                    startActivity(payment.buildIntent(ChatActivity.this));
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        // Paired with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
        registerReceiver(reloadReceiver, new IntentFilter("ChatActivity"));

        // Reload messages and deal data
        if (activeConversationId > 0) {
            // Restart rather than init, so the queries use an activeConversationId changed by
            // onNewIntent or onSuccess; ids of 0 or below skip this.
            getLoaderManager().restartLoader(0, null, this);
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;

        unregisterReceiver(reloadReceiver);
    }

    public void onClickSend(View view) {
        String textMessage = messageInput.getText().toString();

        // Only zero-length text is skipped, and whitespace is sent as typed. The field is cleared
        // before the request starts.
        if (textMessage.length() > 0) {
            messageInput.setText("");

            EventTracker.EventBuilder tracker = null;

            // A tracker is attached only while the adapter has no rows, so only the first message
            // of a chat records the Chat event; the header is not counted here.
            if (chatAdapter.getCount() < 1) {
                tracker = new EventTracker.EventBuilder(this);
                tracker.setCategory("Item").setAction("Chat");
                tracker.putExtraProperty("fb_content_id", itemId);
                tracker.putExtraProperty("fb_content_type", "Product");
                tracker.putExtraProperty("fb_currency", "BRL");
                tracker.putExtraProperty("ProductCategory", productCategory);
                tracker.putExtraProperty("ItemPrice", itemPrice);
                tracker.setValue("ItemChat").setNote("ItemChat");
            }

            // Sends with the current conversation id and sourceId; the outcome comes back through
            // onSuccess or onError.
            new SendMessageTask(this, this, textMessage, activeConversationId, tracker, sourceId).runRequest();
        }
    }

    private void sendOfferAction(String offerAction, EventTracker.EventBuilder tracker) {
        // Does nothing without a bound deal row, since bidId comes from it.
        if (bidCursor != null && bidCursor.moveToFirst()) {
            new BidActionTask(this, this, bidId, offerAction, tracker).execute();
        }
    }

    @Override
    public void onSuccess(int taskCode, Bundle data) {
        // Task codes 5 and 9 reload messages, 8 closes the screen, 11 carries the new
        // "conversationId" and starts both loaders, and any other code only scrolls to the end.
        switch (taskCode) {
            case 5:
            case 9:
                reloadMessages();
                break;
            case 8:
                finish();
                break;
            case 11:
                activeConversationId = data.getInt("conversationId");

                // Prepare the loader.  Either re-connect with an existing one, or start a new one
                getLoaderManager().initLoader(0, null, this);
                // initLoader reuses loaders that already exist for these ids; on this path they
                // have not been created yet, so both are built with the new id.
                getLoaderManager().initLoader(1, null, this);
                break;
            default:
                scrollToBottom();
                break;
        }
    }

    @Override
    public void onError(int taskCode, String text) {
        // Every failure stops the spinner and shows the same connection toast, whatever the task
        // code.
        refreshLayout.setRefreshing(false);
        Toast.makeText(this, R.string.error_ws_error_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 15 feedback, 7 map location, 1 gallery chooser, 2 camera capture; only
        // RESULT_OK results do anything.
        if (resultCode == RESULT_OK) {
            if (requestCode == 15) {
                reloadMessages();
            } else if (requestCode == 7) {
                // Missing extras default to 0.0.
                double latitude = intent.getDoubleExtra("extra_latitude", 0.0);
                double longitude = intent.getDoubleExtra("extra_longitude", 0.0);

                new SendMessageTask(this, this, latitude, longitude, activeConversationId).runRequest();
            } else if (requestCode == 1) {
                Uri uri = intent.getData();

                if (uri != null) {
                    sendImage(uri);
                }
            } else if (requestCode == 2) {
                // The camera returns no uri here, because the photo was written to cameraImageUri.
                if (cameraImageUri != null) {
                    sendImage(cameraImageUri);
                }
            }
        }
    }

    private void scrollToBottom() {
        // Posted so it runs after the list has laid out the newly swapped rows. getCount includes
        // the header, so count - 1 is the last message, or the header itself when there are no
        // messages.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.setSelection(chatList.getCount() - 1);
            }
        });
    }

    /**
     * A negative id sends nothing. The spinner stays until loader 0 delivers or the request fails.
     */
    private void reloadMessages() {
        if (activeConversationId >= 0) {
            new ChatMessagesTask(this, this, activeConversationId, -1, true).execute();
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onRefresh() {
        Analytics.track(this, "App", "Refresh");

        int lastId = chatAdapter.getLastId();
        // Passes the adapter's last id in place of -1, and false as the last argument. It does not
        // start the spinner itself because the swipe gesture already shows it.
        new ChatMessagesTask(this, this, activeConversationId, lastId, false).execute();
    }

    public void onClickItem(View view) {
        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("item_id", itemId);
        startActivity(intent);
    }

    public void onClickUrl(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "https://help.example");
        startActivity(intent);
    }

    public void onClickSendImage(View view) {
        // Options are matched by their text in the click handler, so the cancel entry, or any
        // unmatched one, just dismisses.
        final CharSequence[] options = {getString(R.string.camera_take_photo), getString(R.string.camera_choose_library), getString(R.string.camera_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.camera_send_image));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals(getString(R.string.camera_take_photo))) {
                    openCamera();
                } else if (options[which].equals(getString(R.string.camera_choose_library))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // Request code 1; onActivityResult sends the returned content uri as an image.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.camera_choose_photo)), 1);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void openCamera() {
        // Check the camera permission at runtime
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File imageFile = null;

            try {
                // An IOException leaves imageFile null, and then the camera is not launched and the
                // error is shown.
                imageFile = AppUtils.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the imageFile
                Toast.makeText(this, R.string.error_ws_location_nearest, Toast.LENGTH_SHORT).show();
            }

            if (imageFile != null) {
                cameraImageUri = AppUtils.getUriForFile(this, imageFile);

                // EXTRA_OUTPUT makes the camera write the full image to cameraImageUri; the result
                // arrives under request code 2.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 2);
            }
        } else {
            final Dialog errorDialog = new Dialog(this);

            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setContentView(R.layout.dialog_camera_permissions);

            TextView textMessage = (TextView)errorDialog.findViewById(R.id.txt_camera_permission_message);
            textMessage.setText(R.string.camera_permission_alert);

            errorDialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.cancel();
                    ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            });

            errorDialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.cancel();
                }
            });

            errorDialog.show();
        }
    }

    public void onClickSendLocation(View view) {
        // Permission code 2 is separate from activity request code 2, which belongs to the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            sendCurrentLocation();
        }
    }

    private void sendCurrentLocation() {
        // getLastLocation can return null when no fix is cached; in that case nothing opens and no
        // message is shown.
        locationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    Intent intent = new Intent(ChatActivity.this, MapActivity.class);
                    Location location = task.getResult();

                    intent.putExtra("extra_latitude", location.getLatitude());
                    intent.putExtra("extra_longitude", location.getLongitude());
                    intent.putExtra("extra_zoom", 15);
                    intent.putExtra("extra_circle", false);
                    intent.putExtra("extra_marker", true);
                    intent.putExtra("extra_send_location", true);

                    // MapActivity opened with the send flag returns the chosen coordinates under
                    // request code 7, and onActivityResult then sends them.
                    startActivityForResult(intent, 7);
                }
            }
        });
    }

    private void sendImage(Uri imageUri) {
        // Uses the image-uri constructor of the same task that sends text.
        new SendMessageTask(this, this, imageUri, activeConversationId).runRequest();
    }

    @Override
    public void onMediaClick(String type, String url) {
        // Only the PHOTO type opens the full-screen view; other types are ignored.
        if (type.equals("PHOTO")) {
            Intent intent = new Intent(this, FullScreenImageActivity.class);
            intent.putExtra("imageUrl", url);
            startActivity(intent);
        }
    }

    @Override
    public void onLocationClick(double latitude, double longitude) {
        Intent intent = new Intent(this, MapActivity.class);
        // Read-only map centered on the tapped message's coordinates, with a marker and no circle.
        intent.putExtra("extra_editable", false);
        intent.putExtra("extra_marker", true);
        intent.putExtra("extra_zoom", 15);
        intent.putExtra("extra_circle", false);
        intent.putExtra("extra_latitude", latitude);
        intent.putExtra("extra_longitude", longitude);
        startActivity(intent);
    }

    @Override
    public void onMessageClick(int userId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // The user id comes from the tapped message, supplied by ChatAdapter.
        intent.putExtra("idUser", userId);
        startActivity(intent);
    }

    @Override
    public void onContactSupportClick() {
        // bidId and userRole come from the bound deal row; before one is bound they are 0 and
        // null.
        AppRater.sendChatSupportEmail(this, bidId, userRole, getString(R.string.email_support_feedback));
        Analytics.track(this, null, null, null, "ClickSupport");
        Analytics.track(this, "Purchase", "Support");
    }

    @Override
    public void onSearchClick(String keyword) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as on a cancelled request, does nothing. Permission code 1 is the
        // camera and 2 is location.
        if (grantResults.length > 0) {
            if (requestCode == 1) {
                boolean shouldShowRequestRationale;

                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

                    // When no rationale should be shown after a denial, the first such denial only
                    // records a flag in PreferenceStore, and a later one opens the app's settings
                    // page.
                    if (!shouldShowRequestRationale) {
                        if (PreferenceStore.isCameraPermRejected(this)) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.branobex.yop"));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 1);
                        } else {
                            PreferenceStore.setCameraPermRejected(this);
                        }
                    }
                }
            } else if (requestCode == 2) {
                boolean shouldShowRequestRationale;

                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCurrentLocation();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (!shouldShowRequestRationale) {
                        // Same flag-then-settings sequence as the camera branch, but settings open
                        // with startActivity instead of a request code.
                        if (PreferenceStore.isLocationPermRejected(this)) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.branobex.yop"));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            PreferenceStore.setLocationPermRejected(this);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens deal details for the current bidId; super still runs for every item.
        if (item.getItemId() == R.id.ic_deal) {
            Intent intent = new Intent(this, DealDetailActivity.class);
            intent.putExtra("extra_bid_id", bidId);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
