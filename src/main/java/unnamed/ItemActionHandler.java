/*
 * Carries out the actions offered on an item detail screen. These open the profile, chat, buy-now,
 * offers, map, listings and search screens, toggle favorites and follows, report the item and load
 * payment data. It extends Navigator and uses the inherited fields type and title as the "item_id"
 * and "source_id" extras and as task arguments. Like, chat, buy-now and follow are wrapped in a
 * DialogManager.ActivityLaunchCallback passed to DialogManager.launch with code 3, so their bodies
 * run only when DialogManager calls onAction. Several actions compare a user id with
 * activity.getVersionCode() and skip when they match.
 */
package unnamed;
import android.support.v4.app.ActivityCompat;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.activities.BuyNowActivity;
import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.ItemsActivity;
import com.branobex.yop.activities.MapActivity;
import com.branobex.yop.activities.OffersReceivedActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.SellActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.io.Serializable;
import java.util.Map;

/**
 * Item specific action handler
 */
public class ItemActionHandler extends Navigator {

    public ItemActionHandler(int itemId, String sourceId) {
        super(itemId, sourceId);
    }

    @Override
    public boolean canShowOffers() {
        // This handler always reports that offers cannot be shown.
        return false;
    }

    @Override
    public void fetchLocation(final ItemDetailActivity activity) {
        // Acts only when fine-location permission is already granted. Otherwise nothing happens
        // and no permission is requested.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registering with the activity scopes the listener to that activity's lifecycle in
            // the Play Services Task API.
            LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnCompleteListener(activity, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // The last known location can be null when no fix is cached. In that case the
                    // activity is simply not notified.
                    if (task.isSuccessful() && task.getResult() != null) {
                        activity.onUserLocationReceived(task.getResult());
                    }
                }
            });
        }
    }

    @Override
    public void openProfile(BaseActivity activity, int userId) {
        // A profile opens only for positive ids that differ from activity.getVersionCode().
        if (userId > 0 && userId != activity.getVersionCode()) {
            Intent i = new Intent(activity, ProfileActivity.class);
            i.putExtra("idUser", userId);
            activity.startActivity(i);
        }
    }

    @Override
    public void onClickLike(final Context context, final boolean like, final int version) {

        DialogManager.ActivityLaunchCallback action = new DialogManager.ActivityLaunchCallback() {
            @Override
            public void onAction(int requestCode, Bundle requestData) {
                // Passes the negation of the current like state, so a liked item is sent false and
                // an unliked one true.
                new FavoriteTask(context, type, !like, version, "Product", title).execute();
            }
        };
        DialogManager.getInstance().launch(context, action, 3);
    }

    @Override
    public void reportItem(Context context) {
        // Builds the item URL from type and appends the "report" path segment before sending the
        // request.
        Uri.Builder build = ApiUrls.itemUrl(type);
        build.appendEncodedPath("report");
        new RequestTask(null, context, build).execute();
    }

    @Override
    public void sellItem(Context context) {
        Intent intent = new Intent(context, SellActivity.class);
        // Request code 4 is passed as an extra to SellActivity, not through
        // startActivityForResult.
        intent.putExtra("INTENT_EXTRA_REQUEST_CODE", 4);
        intent.putExtra("item_id", type);
        context.startActivity(intent);
    }

    @Override
    public void openChat(final Context context, final String chatMessage, final int chatId, final String optionalUsername) {
        DialogManager.ActivityLaunchCallback chatAction = new DialogManager.ActivityLaunchCallback() {
            @Override
            public void onAction(int requestCode, Bundle requestData) {
                Intent chatIntent = new Intent(context, ChatActivity.class);
                // The conversation id is added only when positive and the message only when
                // non-null. The username is always added, even when null.
                if (chatId > 0) {
                    chatIntent.putExtra("conversation_id", chatId);
                }
                if (chatMessage != null) {
                    chatIntent.putExtra("msg_chat", chatMessage);
                }
                chatIntent.putExtra("item_id", type);
                chatIntent.putExtra("source_id", title);
                chatIntent.putExtra("username", optionalUsername);
                context.startActivity(chatIntent);
            }
        };
        DialogManager.getInstance().launch(context, chatAction, 3);
    }

    @Override
    public void openReview(ApiTaskCallback callback2, AnalyticsTracker analyticsTracker, Context context, String chatMessage) {
        // Creates a new task on every call, built from the item type and the given message.
        ListingStatusTask reviewTask = new ListingStatusTask(callback2, analyticsTracker, context, type, chatMessage);
        reviewTask.execute();
    }

    @Override
    public void openSupportChat(Context context) {
        context.startActivity(new Intent(context, ZopimChatActivity.class));
    }

    @Override
    public void showPrompt(final Context context, int productId) {
        // Loading is asynchronous, and the intent is built and started only once onReady fires.
        final PaymentObject payment = new PaymentObject(productId, type);
        payment.load(context, new PaymentObject.ItemShareCallback() {
            @Override
            public void onReady() {
                context.startActivity(payment.buildIntent(context));
            }
        });
    }

    @Override
    public void openBuyNow(final BaseActivity activity, final int userId, final Map<String, Object> analyticsParams, final String variantHash) {
        DialogManager.ActivityLaunchCallback action = new DialogManager.ActivityLaunchCallback() {
            @Override
            public void onAction(int requestCode, Bundle requestData) {
                // Buy-now is skipped when userId equals activity.getVersionCode(). Otherwise the
                // "Click"/"BuyOffer" event is tracked before BuyNowActivity starts.
                if (userId != activity.getVersionCode()) {
                    activity.getAppDependencies().trackEventWithParams(activity, "Click", "BuyOffer", analyticsParams);
                    Intent buyNowIntent = new Intent(activity, BuyNowActivity.class);
                    buyNowIntent.putExtra("item_id", type);
                    buyNowIntent.putExtra("source_id", title);
                    buyNowIntent.putExtra("variant_hash", variantHash);
                    activity.startActivity(buyNowIntent);
                }
            }
        };
        DialogManager.getInstance().launch(activity, action, 3);
    }

    @Override
    public void openMap(Context context, double latitude, double longitude, String title) {
        Intent intent = new Intent(context, MapActivity.class);
        // Opens the map non-editable with accuracy enabled, and adds the location label only when
        // a title is given.
        intent.putExtra("extra_editable", false);
        intent.putExtra("extra_accuracy", true);
        intent.putExtra("extra_latitude", latitude);
        intent.putExtra("extra_longitude", longitude);
        if (title != null) {
            intent.putExtra("extra_location", title);
        }
        context.startActivity(intent);
    }

    @Override
    public void onClickFollow(final BaseActivity activity, final FragmentManager fragmentManager,
                              final boolean following, final String avatarUrl, final String username, final int id) {
        DialogManager.ActivityLaunchCallback action = new DialogManager.ActivityLaunchCallback() {
            @Override
            public void onAction(int requestCode, Bundle requestData) {
                // Nothing happens when id equals getVersionCode(). Following shows the unfollow
                // dialog; not following starts a FollowTask with true.
                if (id != activity.getVersionCode()) {
                    if (following) {
                        UnfollowUserDialog uFDialog = new UnfollowUserDialog();
                        uFDialog.setUserInfo(avatarUrl, username, id, title);
                        uFDialog.show(fragmentManager, "Dialog");
                    } else {
                        new FollowTask(activity, id, true, title).execute();
                    }
                }
            }
        };
        DialogManager.getInstance().launch(activity, action, 3);
    }

    @Override
    public void openListings(Context context) {
        Intent goToListingIntent = new Intent(context, HomeActivity.class);
        // NEW_TASK plus CLEAR_TASK makes HomeActivity the root of a fresh task, discarding the
        // current back stack. NEW_TASK also allows starting from a non-Activity context.
        goToListingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToListingIntent.putExtra("GO_TO_LISTING", true);
        context.startActivity(goToListingIntent);
    }

    @Override
    public void updateFragment(Fragment fragment, Cursor reputationCursor, int rc, int dc, int uc, int positiveRatings, int negativeRatings, int pendingSalesCount, int activeSalesCount, int pendingPurchasesCount) {
        // A null fragment is skipped. Any other fragment must be a ProfileReputationFragment, such
        // as one made by createFragment, or the cast throws.
        if (fragment != null) {
            ((ProfileReputationFragment) fragment).bindCursor(reputationCursor, rc, dc, uc, positiveRatings, negativeRatings, pendingSalesCount, activeSalesCount, pendingPurchasesCount);
        }
    }

    @Override
    public void openOffers(Context context) {
        Intent launchIntent = new Intent(context, OffersReceivedActivity.class);
        launchIntent.putExtra("item_id", type);
        context.startActivity(launchIntent);
    }

    @Override
    public void openSearch(Context context, Serializable searchParameters) {
        Intent searchIntent = new Intent(context, ItemsActivity.class);
        // Same flags as openListings, so the search screen also replaces the whole back stack.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        searchIntent.putExtra("search_parameters", searchParameters);
        context.startActivity(searchIntent);
    }

    @Override
    public Fragment createFragment(int version) {
        return ProfileReputationFragment.newInstance(version, false);
    }
}
