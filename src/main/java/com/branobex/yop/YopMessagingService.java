/*
 * Turns Firebase Cloud Messaging data messages into system notifications or in-app broadcasts.
 * onMessageReceived hands the collapse key and the JSON string under "payload" to handlePayload,
 * which picks a title, message and target Intent: a "notification" object with a "deeplink" wins,
 * then a payload type of "wallet", and otherwise the collapse key selects the case. Chat-related
 * messages are broadcast instead when ChatActivity or ChatsCenterActivity is showing, read from
 * their static state; the rest go to showNotification with a back stack from TaskStackBuilder. An
 * unknown collapse key, outside the deeplink and wallet branches, produces nothing.
 */
package com.branobex.yop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.branobex.yop.activities.AddBankActivity;
import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.ChatsCenterActivity;
import com.branobex.yop.activities.EditProfileActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.ItemsActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.base.activities.WebActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.messaging.RemoteMessage;
import unnamed.R;
import unnamed.Analytics;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class YopMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Messages without a data map are ignored; a data map lacking "payload" passes null, which
        // handlePayload drops.
        if(remoteMessage.getData().size() > 0)
        {
            // The collapse key serves as the message type for the switch below.
            handlePayload(remoteMessage.getCollapseKey(), remoteMessage.getData().get("payload"));
        }
    }

    private void handlePayload(final String nType, final String sPayload)
    {
        // Both are required: nType drives a string switch, which would throw NullPointerException
        // on null.
        if (sPayload == null || nType == null)
        {
            return;
        }

        JSONObject payload = null;
        // Malformed JSON leaves payload null, so the message is dropped without any event or
        // notification.
        try {
        	payload = new JSONObject(sPayload);
        } catch (JSONException ex) {
        	payload = null;
        }

        if(payload != null)
        {
        	// chatNotification: may be delivered to an open chat screen instead of being shown
        	boolean hideNotification = false, chatNotification = false;
        	// Stays null when no branch sets it; a notification is then still shown, but tapping
        	// it opens nothing.
        	Intent intent = null;
        	String message = "", title = "";
        	Class<?> startActivityClass = null;
        	String profilePhoto = null;
        	
        	// Missing or non-numeric ids become -1, which the > 0 guards in PROMOTIONAL reject;
        	// for example an ITEM promo without item_id leaves intent null.
        	final int itemId 			= payload.optInt("item_id", -1);
        	final int userId 			= payload.optInt("user_id", -1);
        	final int conversationId 	= payload.optInt("conversation_id", -1);
        	// optString gives "" when absent; the value is only forwarded as the run_service
        	// broadcast extra.
        	final String target_role 	= payload.optString("target_role");
        	// Defaults to null so the push_notification extra is added only when the server sent
        	// an id.
        	final String pushId     = payload.optString("push_id", null);
        		
            final JSONObject notificationJson = payload.optJSONObject("notification");
            // A deeplink takes precedence over the collapse key, which is then ignored apart from
            // analytics; startActivityClass stays null, so no parent stack is added.
            if (notificationJson != null && notificationJson.has("deeplink"))
            {
            	final String deeplink = notificationJson.optString("deeplink");
            	title = notificationJson.optString("title");
            	message = notificationJson.optString("message");
            	
            	intent = new Intent(this, MainActivity.class);
            	intent.putExtra("extra_deep_from_fcm", deeplink);
            	intent.putExtra("is_push", true);
            }
            else if(payload.optString("type").equalsIgnoreCase("wallet"))
        	{
        		title = payload.optString("title");
        		message = payload.optString("message");
        		intent = new Intent(this, HomeActivity.class);
        		intent.putExtra("GO_TO_WALLET", true);
        	}
            else
            {
                // The string switch matches the collapse key exactly, including case.
                switch (nType)
                {
                    case "PROMOTIONAL":
                    {
                        // A missing or unknown promo type matches no case, so intent stays null
                        // yet the title and subtitle are still shown.
                        String promo_Type = payload.optString("type");
                		// Missing category and prices default to -1 and are still passed to the
                		// SEARCH intent as they are.
                		long category_id = payload.optLong("category_id",-1);
                		double max_price = payload.optDouble("max_price", -1);
                		double min_price = payload.optDouble("min_price", -1);
                		String keyword = payload.optString("keyword");
                		String sort = payload.optString("sort");
                		// Defaults to "", so a LINK promo without "link" opens WebActivity with an
                		// empty url.
                		String deeplink = payload.optString("link");
                		
                		title = payload.optString("title");
                        message = payload.optString("subtitle");
                        switch (promo_Type){
                		case "USER":
                			// Without a positive user_id the case breaks with intent still null.
                			if(userId>0){
                            intent = new Intent(this, ProfileActivity.class);
                            intent.putExtra("idUser", userId);
                            startActivityClass = ProfileActivity.class;
                			}
                			break;
                		case "ITEM":
                			if(itemId>0){
                			intent = new Intent(this,ItemDetailActivity.class);
                			intent.putExtra("item_id", itemId);
                			startActivityClass = ItemDetailActivity.class;
                			}
                			break;
                		case "HOME":
                			// HOME and SELL leave startActivityClass null, so the back stack holds
                			// only this intent.
                			intent = new Intent(this,HomeActivity.class);
            				break;
                		case "SELL":
                			intent = new Intent(this,HomeActivity.class);
                			intent.putExtra("GO_TO_SELL", true);
                			break;
                		case "SEARCH":
                			intent = new Intent(this,ItemsActivity.class);
                			// The category is put as a long and the prices as doubles, so the
                			// receiver must read them with getLongExtra and getDoubleExtra.
                			intent.putExtra("keyCategoryId", category_id);
                			// Sort and keyword extras are added only when non-empty, so their
                			// absence means none was given.
                			if(!sort.isEmpty())
                				intent.putExtra("sort", sort);
                			if(!keyword.isEmpty())
                				intent.putExtra("keyword", keyword);
                			intent.putExtra("minPrice",min_price);
                			intent.putExtra("maxPrice",max_price);
                			intent.putExtra("show_breadcrumb", true);
                			startActivityClass = ItemsActivity.class;
                			break;
                		case "CONVERSATION":
                			if(conversationId>0){
                			intent = new Intent(this,ChatActivity.class);
                			intent.putExtra("conversation_id", conversationId);
                			intent.putExtra("is_push",true);
                			startActivityClass = ChatActivity.class;
                			}
                			break;
                		case "PROFILE":
                			intent = new Intent(this,EditProfileActivity.class);
                			startActivityClass = EditProfileActivity.class;
                			break;
                		case "INBOX":
                			intent = new Intent(this,ChatsCenterActivity.class);
                			startActivityClass = ChatsCenterActivity.class;
                			break;
                    	case "BANK_ACCOUNT":
                    			intent = new Intent(this,AddBankActivity.class);
                    			startActivityClass = AddBankActivity.class;
                    			break;
                    	case "LINK":
                            intent = new Intent(this,WebActivity.class);
                            intent.putExtra("url", deeplink);
                            startActivityClass = WebActivity.class;
                            break;
                		}
                    }

                    break;

                    case "NEW_FOLLOWER":
                    {
                        String username = "";
                        try {
                            // If username is missing, getString throws before profile_photo is
                            // read, leaving the message as a leading space plus the follow text.
                            username = payload.getString("username");
                            profilePhoto = payload.optString("profile_photo", null);
                        } catch (JSONException ignored) {
                        }
                        message = username + " " + getString(R.string.gcm_is_following_you);
                        title = getString(R.string.gcm_new_follower_title);
                        intent = new Intent(this, ProfileActivity.class);
                        // Unlike the PROMOTIONAL USER case, userId is not checked here and may be
                        // -1.
                        intent.putExtra("idUser", userId);
                        startActivityClass = ProfileActivity.class;
                    }

                    break;

                    case "NEW_FEEDBACK":
                    {
                        title = getString(R.string.gcm_new_feedback_title);
                        // If issuer or title is missing, the catch skips everything after it:
                        // intent stays null and chatNotification stays false, so a title-only
                        // notification with no tap action is shown.
                        try {
                            String issuer = payload.getString("issuer");
                            String item_title = payload.getString("title");
                            message = String.format(getString(R.string.gcm_new_feedback), issuer, item_title);
                            intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("conversation_id", conversationId);
                            intent.putExtra("is_push", true);
                            startActivityClass = ChatActivity.class;
                            chatNotification = true;
                        } catch (JSONException e) {
                        }
                    }
                    break;

                    case "NEW_OFFER":
                    {
                        title = getString(R.string.gcm_new_offer_title);
                        try {
                            String username = payload.getString("username");
                            String item_title = payload.getString("title");
                            String price = payload.getString("price");
                            // The intent is built outside the try, so missing fields only blank
                            // the message and the chat still opens.
                            message = String.format(getString(R.string.gcm_offered_you), username, price, item_title);
                        } catch (JSONException e) {
                        }
                        intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("conversation_id", conversationId);
                        intent.putExtra("is_push", true);
                        startActivityClass = ChatActivity.class;
                        chatNotification = true;
                    }
                    break;

                    case "NEW_MESSAGE":
                    {
                        title = getString(R.string.gcm_new_chat_title);
                        try {
                            String username = payload.getString("username");
                            String message_content = payload.getString("message");
                            message = username + ": " + message_content;
                            intent = new Intent(this, ChatActivity.class);
                            // Reads conversation_id strictly, so a missing id throws and skips the
                            // intent, while the visibility check below still compares the -1
                            // default.
                            intent.putExtra("conversation_id", payload.getInt("conversation_id"));
                            intent.putExtra("is_push", true);
                            startActivityClass = ChatActivity.class;
                            chatNotification = true;
                        } catch (JSONException e) {
                        }
                    }
                    break;
                    case "OFFER_STATUS_RELEASED":
                    case "OFFER_STATUS_ACCEPTED":
                    case "OFFER_STATUS_REJECTED":
                    case "OFFER_STATUS_CANCELLED":
                    case "OFFER_STATUS_AWAITING_FEEDBACK":
                    case "OFFER_STATUS_DELIVERED":
                    case "OFFER_STATUS_DISPUTED":
                    case "OFFER_STATUS_ABORTED":
                    case "OFFER_STATUS_ON_ESCROW":
                    case "OFFER_STATUS_PROCESSING_PAYMENT":
                    case "OFFER_STATUS_REFUNDED":
                    case "OFFER_STATUS_PAYMENT_REJECTED":
                	// Reset so a missing payload title shows an empty title rather than a stale
                	// one.
                	title = "";
                    try {
                        title = payload.getString("title");
                        // Read even by statuses whose message ignores it, so a missing issuer
                        // leaves the message empty for every status.
                        final String issuer = payload.getString("issuer");
                        // Re-switches on the same type to choose the text: some templates take the
                        // issuer as a format argument, others prepend it with a space, and
                        // DELIVERED, AWAITING_FEEDBACK and RELEASED use fixed text.
                        switch(nType) {
                            case "OFFER_STATUS_PROCESSING_PAYMENT":
                                message = String.format(getString(R.string.gcm_offer_processing_payment), issuer);
                                break;
                            case "OFFER_STATUS_ACCEPTED":
                                message = issuer + " " + getString(R.string.gcm_offer_accepted);
                                break;
                            case "OFFER_STATUS_REJECTED":
                                message = issuer + " " + getString(R.string.gcm_offer_rejected);
                                break;
                            case "OFFER_STATUS_CANCELLED":
                                message = issuer + " " + getString(R.string.gcm_offer_cancelled);
                                break;
                            case "OFFER_STATUS_ABORTED":
                                message = issuer + " " + getString(R.string.gcm_offer_aborted);
                                break;
                            case "OFFER_STATUS_REFUNDED":
                                message = issuer + " " + getString(R.string.gcm_offer_refunded);
                                break;
                            case "OFFER_STATUS_DELIVERED":
                                message = getString(R.string.gcm_offer_delivered);
                                break;
                            case "OFFER_STATUS_DISPUTED":
                                message = issuer + " " + getString(R.string.gcm_offer_disputed);
                                break;
                            case "OFFER_STATUS_ON_ESCROW":
                                message = String.format(getString(R.string.gcm_offer_on_escrow), issuer);
                                break;
                            case "OFFER_STATUS_PAYMENT_REJECTED":
                                message = String.format(getString(R.string.gcm_offer_payment_rejected), issuer);
                                break;
                            case "OFFER_STATUS_AWAITING_FEEDBACK":
                                message = getString(R.string.gcm_offer_awaiting_feedback);
                                break;
                            case "OFFER_STATUS_RELEASED":
                                message = getString(R.string.gcm_offer_payment_released);
                                break;
                        }
                    } catch (JSONException e) {
                        // Do nothing
                    }
                    // Built regardless of parsing, so every offer status opens the conversation's
                    // chat.
                    intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("conversation_id", conversationId);
                    intent.putExtra("is_push", true);
                    startActivityClass = ChatActivity.class;
                    chatNotification = true;
                    break;

                    case "NEW_MESSAGE_LOCATION":
                    case "NEW_MESSAGE_PHOTO":
                        title = getString(R.string.gcm_new_chat_title);
                        try {
                            String username = payload.getString("username");
                            // The collapse key picks the location or image template; both take the
                            // username as the argument.
                            message = String.format(nType.equalsIgnoreCase("NEW_MESSAGE_LOCATION") ? getString(R.string.gcm_new_chat_location) : getString(R.string.gcm_new_chat_image), username);
                            intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("conversation_id", conversationId);
                            intent.putExtra("is_push", true);
                            startActivityClass = ChatActivity.class;
                            chatNotification = true;
                        } catch (JSONException e) {
                            // Do nothing
                        }
                    break;
                    default:
                        // Unknown types skip analytics, broadcast and notification alike.
                        hideNotification = true;
                        break;
                }
            }
            
            // The Push analytics event records the collapse key for every message that is either
            // broadcast or notified.
            if(!hideNotification){
            	//Send Push Analytic event
                Map<String, Object> params = new HashMap<>();
                params.put("collapse_key", nType);
                Analytics.trackEvent("Push", "Received", params, true);

                // Order matters: a resumed chat on the same conversation is checked first, then a
                // resumed chat list, else a notification; for example a NEW_MESSAGE for
                // conversation 42 while ChatActivity is open on 42 is broadcast, but while it is
                // open on 7 with the list not resumed it becomes a notification.
                if(chatNotification && ChatActivity.isResumed && ChatActivity.activeConversationId == conversationId){
                	broadcastRunService("ChatActivity", target_role);
                }else if(chatNotification && ChatsCenterActivity.resumed){
                	broadcastRunService("ChatsCenterActivity", target_role);
                }else{
                	TaskStackBuilder stackBuilder = null;
                    if (intent != null)
                    {
                        if (pushId != null)
                        {
                            intent.putExtra("push_notification",pushId);
                        }
                        // Reuses an existing instance of the target screen, clearing activities
                        // above it, instead of stacking a duplicate.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        stackBuilder = TaskStackBuilder.create(this);

                        if (startActivityClass != null)
                        {
                            // Adds the parent activities declared for the target, so Back from the
                            // opened screen goes to its parent instead of leaving the app.
                            stackBuilder.addParentStack(startActivityClass);
                        }

                        stackBuilder.addNextIntent(intent);
                    }

                    // A null stackBuilder yields a notification with no content intent.
                    showNotification(title, message, stackBuilder, profilePhoto);
                }
        	}
        }
    }

    /**
     * Sends an implicit broadcast whose action is the screen name, carrying the target role under
     * "run_service"; only a receiver registered for that exact action gets it.
     */
    private void broadcastRunService(final String sActivityName, final String sTargetRole)
    {
    	final Intent broadcastIntent = new Intent(sActivityName);
    	broadcastIntent.putExtra("run_service",sTargetRole);
    	sendBroadcast(broadcastIntent);
    }

    private void showNotification(final CharSequence title, final CharSequence message, final TaskStackBuilder intent, final String bigPicture)
    {
        int color = ContextCompat.getColor(this, R.color.notification_background);

        // The channel id "default" must match the channel created below, or on Android O and later
        // the notification is not posted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default" /* Channel Id */)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(color)
                .setContentText(message)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (intent != null)
        {
            // Request code 1 with FLAG_UPDATE_CURRENT means each new notification replaces the
            // extras of the earlier pending intent.
            notificationBuilder.setContentIntent(intent.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Channels exist only from API 26; creating the same channel id again on each call is
        // accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("default" /* Same as channel Id above */, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(color);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 1 makes every notification replace the previous one, so only the latest
        // push stays visible.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }
}
