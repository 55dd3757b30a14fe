/*
 * Splash activity that, on launch, logs analytics events, caches the last known location, stores
 * the incoming link, trims cached home-list results and then decides where to send the user. A
 * link from a push extra or a VIEW intent goes to handleDeepLink, which picks a screen from the
 * link's leaf name. Some leaves open a screen directly. Others call DialogManager.launchForResult
 * with a code that matches a case in onAction. The handlers reached through onAction read
 * pendingId and pendingLink, and handleDeepLink sets both before it calls launchForResult. With no
 * link, a launch with no stored advertising id fetches that id in the background and checks for a
 * deferred app link; otherwise the start screen opens after a short delay.
 */
package com.branobex.yop;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.activities.BuyNowActivity;
import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.ChatsCenterActivity;
import com.branobex.yop.activities.CollectionsActivity;
import com.branobex.yop.activities.DealDetailActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.InterestActivity;
import com.branobex.yop.activities.ItemsActivity;
import com.branobex.yop.activities.LeaveFeedbackActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.OnBoardingActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.ReviewsActivity;
import com.branobex.yop.activities.SellActivity;
import com.branobex.yop.activities.ValidatePhoneActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.Analytics;
import android.support.v4.content.ContextCompat;
import unnamed.CrashReporter;
import unnamed.DeepLinkStore;
import unnamed.DialogManager;
import unnamed.ItemViewTask;
import unnamed.PreferenceStore;
import unnamed.DataContract;
import unnamed.YopSyncAdapter;

/**
 * Splash screen. Routes incoming deep links or opens the start screen.
 */
public class MainActivity extends Activity implements DialogManager.ActivityLaunchCallback {

    /**
     * Last path segment of a chat, offer, edit, favorites or money link. It is kept so openChat,
     * openBuyNow or openSellItem can read it when onAction runs, and isPendingIdMissing checks it
     * before any of them uses it.
     */
    private String pendingId;

    // The link being routed, which onAction reads once the login gate lets it through (the
    // activity's own intent carries no URI for push and deferred links).
    private Uri pendingLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Context context = this.getApplicationContext();
        if (AppPreferences.checkFirstInstall(this)) {
            Analytics.logEvent(context, null, null, null, "AppFirstLaunch");
        }

        Analytics.init(context);

        Analytics.logEvent(context, null, null, "AppStart", null);

        // Store the last known location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs only when fine location permission is already granted; nothing here requests
            // it. The fused provider answers asynchronously, and a successful task can still carry
            // a null location when none is cached, so both are checked before storing.
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        PreferenceStore.setLastKnownLocation(MainActivity.this, task.getResult());
                        // A config sync is requested only while the stored flag says the GPS
                        // position has not been sent yet.
                        if (!PreferenceStore.isLastGpsSent(MainActivity.this)) {
                            YopSyncAdapter.requestConfigSync(MainActivity.this);
                        }
                    }
                }
            });
        }

        Intent data = getIntent();
        // action stays null unless the intent carries a data URI, so the ACTION_VIEW branch below
        // can rely on data.getData() being non-null.
        String action = null;
        if (data != null && data.getData() != null) {
          action = data.getAction();
        }

        // Keep the incoming deep link
        if (data != null) {
            // The intent's own URI is stored before any routing. A push link read from the extra
            // further down is not the value stored by this call.
            DeepLinkStore.store(data.getData());
        }

        // Locale.toString gives values such as en_US or fr_FR, and contains matches en or es
        // anywhere in that string. For en_US the subtitle block is hidden. For fr_FR the title
        // view gets one of the subtitle strings instead.
        String defaultLocale = Locale.getDefault().toString();
        if (defaultLocale.contains("es") || defaultLocale.contains("en")) {
            findViewById(R.id.lyt_splash_subtitle).setVisibility(View.INVISIBLE);
        } else {
            TextView title = (TextView) findViewById(R.id.txt_splash_title);
            // nextInt(4) returns 0 to 3, so each of the first four subtitles is picked with equal
            // chance.
            switch (new Random().nextInt(4)) {
                case 0:
                    title.setText(R.string.splash_subtitle_1);
                    break;
                case 1:
                    title.setText(R.string.splash_subtitle_2);
                    break;
                case 2:
                    title.setText(R.string.splash_subtitle_3);
                    break;
                case 3:
                    title.setText(R.string.splash_subtitle_4);
                    break;
                default:
                    title.setText(R.string.splash_subtitle_5);
                    break;
            }
        }

        // Trim stored home list results
        trimListResults();

        // Check for incoming push messages with deep link into us
        String deeplink = getIntent().getStringExtra("extra_deep_from_fcm");
        // A deep link passed by a push notification in the extra_deep_from_fcm extra takes
        // priority over the intent's own URI. An empty or missing extra falls through to the
        // intent.
        if(!TextUtils.isEmpty(deeplink)) {
            handleDeepLink(Uri.parse(deeplink));
        } else {
            // Opened from a deep link
            if(Intent.ACTION_VIEW.equals(action)) {
                handleDeepLink(data.getData());
            } else if(PreferenceStore.getAdvertisingId(this).isEmpty()) {
                // Taken only when no advertising id is stored. The task fetches the id off the
                // main thread and then either opens the start screen or routes a deferred app
                // link, so nothing is opened directly on this branch.
                new AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // With an id already stored, the start screen opens after 500 ms on the main
                // thread, and deferred app links are not checked on this path.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openStartScreen();
                    }
                }, 500);
            }
        }

        // Request sync always
        YopSyncAdapter.requestFullSync(this);
    }

    /**
     * Deletes the four oldest stored results of the popular home list
     */
    private void trimListResults() {
        // Removes the rows with the four lowest _id values stored under the popular home-list key.
        // With ids 3, 7, 9, 12 and 15 it removes 3, 7, 9 and 12. With three or fewer rows it
        // removes them all. Runs synchronously from onCreate on every launch.
        ContentResolver resolver = getContentResolver();
        resolver.delete(DataContract.ListResult.contentUri,
                "_id IN (SELECT _id FROM list_results WHERE key = '&sort=POPULAR&show_favorite_categories=true&search_type=HOME' ORDER BY _id ASC LIMIT ?)",
                new String[]{String.valueOf(4)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on the splash.
        return false;
    }

    // Helpers
    private void openStartScreen() {
        // Users without stored interests go to onboarding and all others go to home. This is the
        // only place in the class that calls finish, with a fade replacing the default transition.
        Intent intent;
        if (!PreferenceStore.hasInterest(this)) {
            intent = new Intent(this, OnBoardingActivity.class);
        } else{
            intent = new Intent(this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Routes a deep link to the matching screen
     * @param data Deep link uri
     */
    private void handleDeepLink(Uri data) {
        // Stored first so that openDealDetail, reached later through onAction, can read the same
        // link even when it came from a push extra or a deferred app link rather than from the
        // intent.
        pendingLink = data;
        String leaf;
        // For the yop scheme the host is the leaf, so a yop URI with host chat and path /55 gives
        // leaf chat and last segment 55. For any other scheme the second path segment is the leaf,
        // so a path /x/items gives items. A path with fewer than two segments opens home.
        if (data.getScheme().equals("yop")) {
            leaf = data.getHost();
        } else {
            if (data.getPathSegments().size() < 2) {
                openHome();
                return;
            } else {
                leaf = data.getPathSegments().get(1);
            }
        }

        // Most leaves call openHome first, then start or request their target on top of it. Leaves
        // routed through DialogManager pass codes matching onAction's cases: 8 profile, 1 chat, 2
        // buy now, 9 sell, 10 inbox, 11 favorites, 12 wallet, 16 deals and 14 phone validation.
        switch (leaf) {
            case "items":
                try {
                    // Any number that fails to parse in the filters is reported together with the
                    // URI, and home opens instead, so the launch does not crash.
                    openItemsWithFilters(data);
                } catch (Exception e) {
                    CrashReporter.report("uri", data.toString());
                    CrashReporter.report(e);
                    openHome();
                }
                break;
            case "item":
                openHome();
                // A numeric last segment, such as 42 in /x/item/42, opens that item above home
                // with its source_id. Otherwise home is restarted in a fresh task that carries the
                // link.
                Integer itemId = parseIdOrNull(data.getLastPathSegment());
                if (itemId != null) {
                    Intent intent = new Intent(this, ItemDetailActivity.class);
                    intent.putExtra("deep_link_uri", data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("item_id", itemId);
                    intent.putExtra("source_id", getSourceId(data));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("deep_link_uri", data);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
            case "home":
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("deep_link_uri", data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case "login":
                openHome();
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("deep_link_uri", data);
                startActivity(intent);
                break;
            case "me":
                openHome();
                DialogManager.getInstance().launchForResult(this, this, 8);
                break;
            case "chat":
                openHome();
                // pendingId is stored here without validation. It is checked only when the
                // matching handler runs.
                pendingId = data.getLastPathSegment();
                DialogManager.getInstance().launchForResult(this, this, 1);
                break;
            case "offer":
                openHome();
                pendingId = data.getLastPathSegment();
                DialogManager.getInstance().launchForResult(this, this, 2);
                break;
            case "edit":
                openHome();
                pendingId = data.getLastPathSegment();
                DialogManager.getInstance().launchForResult(this, this, 9);
                break;
            case "inbox":
                openHome();
                DialogManager.getInstance().launchForResult(this, this, 10);
                break;
            case "favorites":
                openHome();
                pendingId = data.getLastPathSegment();
                DialogManager.getInstance().launchForResult(this, this, 11);
                break;
            case "money":
                openHome();
                pendingId = data.getLastPathSegment();
                DialogManager.getInstance().launchForResult(this, this, 12);
                break;
            case "reputation":
                openHome();
                // A non-numeric user id leaves the user on the home screen that was just opened.
                Integer userId = parseIdOrNull(data.getLastPathSegment());
                if (userId == null) {
                    break;
                }
                intent = new Intent(this, ReviewsActivity.class);
                intent.putExtra("user_id", userId.intValue());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case "sell":
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("deep_link_uri", data);
                intent.putExtra("GO_TO_SELL", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case "recommended":
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("deep_link_uri", data);
                intent.putExtra("GO_TO_ADDFRIENDS", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case "collection":
                openHome();
                intent = new Intent(this, CollectionsActivity.class);
                intent.putExtra("key", data.getLastPathSegment());
                startActivity(intent);
                break;
            case "onboarding":
                intent = new Intent(this, InterestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case "user":
                // Profile and promotion links are started through a task stack built from the
                // manifest parent, so back leads to that parent. A non-numeric id opens home
                // instead.
                Integer profileId = parseIdOrNull(data.getLastPathSegment());
                if (profileId == null) {
                    openHome();
                    break;
                }
                intent = new Intent(this, ProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("deep_link_uri", data);
                intent.putExtra("idUser", profileId);
                intent.putExtra("sourceId", getSourceId(data));

                TaskStackBuilder.create((Context) this)
                        .addParentStack(ProfileActivity.class)
                        .addNextIntent(intent)
                        .startActivities();
                break;
            case "promotion":
                Integer promotionId = parseIdOrNull(data.getLastPathSegment());
                if (promotionId == null) {
                    openHome();
                    break;
                }
                intent = new Intent(this, ItemsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("with_carousel", true);
                intent.putExtra("deep_link_uri", data);
                intent.putExtra("promotion_id", promotionId.intValue());
               TaskStackBuilder.create((Context) this)
                        .addParentStack(ItemsActivity.class)
                        .addNextIntent(intent)
                        .startActivities();
                break;
            case "feedback":
                openHome();
                try {
                    // A non-numeric bid_id makes openLeaveFeedback throw. The error is reported
                    // and the user stays on the home screen opened just before.
                    openLeaveFeedback(data);
                } catch (Exception e) {
                    CrashReporter.report("uri", data.toString());
                    CrashReporter.report(e);
                }
                break;
            case "myDeals":
                openHome();
                try {
                    DialogManager.getInstance().launchForResult(this, this, 16);
                } catch (Exception e) {
                    CrashReporter.report("uri", data.toString());
                    CrashReporter.report(e);
                }
                break;
            case "rateApp":
                openHome();
                intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PARAM_SHOW_RATE_APP", true);
                startActivity(intent);
                break;
            case "homePromotion":
                intent = new Intent(this, HomeActivity.class);
                intent.putExtra("GO_TO_HOME_PROMOTIONS", true);
                intent.putExtra("deep_link_uri", data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case "phone":
                openHome();
                DialogManager.getInstance().launchForResult(this, this, 14);
                break;
            case "offersNearYou":
                intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("GO_TO_OFFERS_NEAR_YOU", true);
                startActivity(intent);
                break;
            default:
                // An unknown leaf is sent to the crash reporter as an exception carrying the full
                // URI, and then home opens.
                CrashReporter.report(
                        new Exception("DeepLinkNotRecognizedException " + data.toString())
                );
                openHome();
                break;
        }
    }

    public static String getSourceId(Uri data) {
        // Query names are compared case-insensitively, so source_id and SOURCE_ID both match. The
        // first match returns its value, and null is returned when none is present. For the query
        // source_id=push the result is push.
        String sourceId = null;
        Uri uri = Uri.parse(data.toString());
        for (String param : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(param);
            if (param != null && param.equalsIgnoreCase("source_id")) {
                sourceId = value;
                break;
            }
        }
        return sourceId;
    }

    /**
     * Opens the feedback screen using the bid_id, role and item_title query parameters
     * @param data Deep link uri
     */
    private void openLeaveFeedback(Uri data) {
        // bid_id is parsed strictly and throws on a non-numeric value, which handleDeepLink
        // catches. role sets SELLER to true only for the exact upper-case value SELLER and to
        // false for any other value. item_title passes through as the description. A missing
        // parameter leaves its extra unset.
        Intent intent = new Intent(this, LeaveFeedbackActivity.class);
        Uri uri = Uri.parse(data.toString());
        for (String param : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(param);
            if (param != null) {
                if (param.equalsIgnoreCase("bid_id")) {
                    intent.putExtra("EXTRA_BID_ID", Integer.parseInt(value));
                } else if (param.equalsIgnoreCase("role")) {
                    intent.putExtra("SELLER", value.equals("SELLER"));
                } else if (param.equalsIgnoreCase("item_title")) {
                    intent.putExtra("EXTRA_ITEM_DESCRIPTION", value);
                }
            }
        }

        startActivity(intent);
    }

    private void openDealDetail() {
        // Reads the link handleDeepLink routed, which push and deferred links do not put on the intent.
        final Uri data = pendingLink;
        Intent intent = new Intent(this, DealDetailActivity.class);

        // getQueryParameterNames yields each name once, and getQueryParameter returns the first
        // value of a repeated name. For bid_id=42 the deal screen opens with extra_bid_id 42. For
        // bid_id=abc&role=BUYER, home opens instead.
        boolean parametersValid = false;
        String role = "";
        Uri uri = Uri.parse(data.toString());
        for (String param : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(param);
            if (param != null) {
                if (param.equalsIgnoreCase("bid_id")) {
                    Integer bidId = parseIdOrNull(value);
                    if (bidId != null) {
                        intent.putExtra("extra_bid_id", bidId.intValue());
                        parametersValid = true;
                    }
                } else if (param.equalsIgnoreCase("role")) {
                    role = value;
                }
            }
        }
        // Without a numeric bid_id the deal screen is replaced by home. Role "BUYER" opens purchases. Any
        // other or missing role opens sales.
        if (!parametersValid) {
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if ("BUYER".equals(role)) {
                intent.putExtra("GO_TO_MY_PURCHASES", true);
            } else {
                intent.putExtra("GO_TO_MY_SALES", true);
            }
        }
        startActivity(intent);
    }

    /**
     * Open item search with filters applied
     */
    private void openItemsWithFilters(Uri data) throws Exception {
        // Names must match exactly in case, unlike in getSourceId, and unknown names are ignored.
        // Each numeric conversion throws on bad text, and the exception propagates to
        // handleDeepLink's catch. For category=12&min_price=9.5 the extras are keyCategoryId 12L
        // and minPrice 9.5.
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("deep_link_uri", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri uri = Uri.parse(data.toString());
        for (String param : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(param);
            switch (param) {
                // category and category_id fill the same extra, so when both appear, whichever is
                // visited later in the name set wins.
                case "category":
                case "category_id": {
                    intent.putExtra("keyCategoryId", Long.valueOf(value));
                    break;
                }
                case "keyword": {
                    intent.putExtra("keyword", value);
                    break;
                }
                case "rating":
                    intent.putExtra("rating", Integer.valueOf(value));
                    break;
                case "min_price":
                    intent.putExtra("minPrice", Double.valueOf(value));
                    break;
                case "max_price":
                    intent.putExtra("maxPrice", Double.valueOf(value));
                    break;
                // Only the exact value NEW maps to the new-condition label. Any other value,
                // including lower-case new, maps to the used label.
                case "condition":
                    intent.putExtra("condition", "NEW".equals(value) ?
                            getString(R.string.filter_condition_new) :
                            getString(R.string.filter_condition_used));
                    break;
                // A promoId filter opens the list without the carousel, whereas promotion links
                // set with_carousel to true.
                case "promoId":
                    intent.putExtra("promotion_id", Integer.parseInt(value));
                    intent.putExtra("with_carousel", false);
                    break;
                case "user_id":
                    intent.putExtra("user_id", Integer.valueOf(value));
                    break;
                case "sort":
                    intent.putExtra("sort", value);
                    break;
                default:
            }
        }

       // Started through a task stack with ItemsActivity's manifest parent beneath it, so back
       // leads to that parent.
       TaskStackBuilder.create((Context) this)
                .addParentStack(ItemsActivity.class)
                .addNextIntent(intent)
                .startActivities();
    }

    // Dialog handling

    private void openProfile() {
        // NEW_TASK together with CLEAR_TASK clears the task that home joins before starting it,
        // and the extra asks home to show the profile.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("GO_TO_PROFILE", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void openSellItem() {
        // When the id is null or non-numeric, isPendingIdMissing has already opened home, so
        // returning here leaves the user on home.
        if (isPendingIdMissing()) {
            return;
        }
        // ItemViewTask is executed for the item before the edit screen opens. Request code 4
        // travels as an extra, not through startActivityForResult.
        new ItemViewTask(this, Integer.parseInt(pendingId), true).execute();
        Intent intent = new Intent(this, SellActivity.class);
        intent.putExtra("INTENT_EXTRA_REQUEST_CODE", 4);
        intent.putExtra("item_id", Integer.valueOf(pendingId));
        startActivity(intent);
    }

    private void openBuyNow() {
        if (isPendingIdMissing()) {
            return;
        }
        // Uses the same id check and item task as openSellItem, then opens the buy-now screen for
        // that item.
        new ItemViewTask(this, Integer.parseInt(pendingId), true).execute();
        Intent intent = new Intent(this, BuyNowActivity.class);
        intent.putExtra("item_id", Integer.valueOf(pendingId));
        startActivity(intent);
    }

    private void openChat() {
        if (isPendingIdMissing()) {
            return;
        }
        // Opens the conversation whose numeric id came from the last segment of the chat link.
        Intent intent = new Intent(this, ChatActivity.class);
        try {
            intent.putExtra("conversation_id", Integer.valueOf(pendingId));
        } catch (NumberFormatException nfe) {
            openHome();
            return;
        }
        startActivity(intent);
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running home instance and delivers this intent to it,
        // removing any screens above it. Many routes in handleDeepLink call this just before
        // starting another screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openChatsCenter() {
        startActivity(new Intent(this, ChatsCenterActivity.class));
    }

    private void openFavorites() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP brings an existing home back to the top, and the extra asks it to show
        // favorites. openWallet differs only in its extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GO_TO_FAVORITES", true);
        startActivity(intent);
    }

    private void openWallet() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GO_TO_WALLET", true);
        startActivity(intent);
    }

    private void openValidatePhone() {
        final Intent intent = new Intent(this, ValidatePhoneActivity.class);
        // The phone validation screen is started above its manifest parent, so back returns to
        // that parent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create((Context) this)
                .addParentStack(ValidatePhoneActivity.class)
                .addNextIntent(intent)
                .startActivities();
    }

    // Dialog interface

    @Override
    public void onAction(int action, Bundle data) {
        // Dispatches on the codes that handleDeepLink passes to launchForResult. The data bundle
        // is not read, and codes not listed here do nothing.
        switch (action) {
            case 16:
                openDealDetail();
                break;
            case 1:
                openChat();
                break;
            case 2:
                openBuyNow();
                break;
            case 9:
                openSellItem();
                break;
            case 10:
                openChatsCenter();
                break;
            case 11:
                openFavorites();
                break;
            case 12:
                openWallet();
                break;
            case 8:
                openProfile();
                break;
            case 14:
                openValidatePhone();
                break;
        }
    }

    private boolean isPendingIdMissing() {
        // A null or non-numeric id counts as missing. Any other value goes on to be parsed by the caller.
        if (parseIdOrNull(pendingId) == null) {
            // Nothing to open without an id, fall back to home
            openHome();
            return true;
        }

        return false;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, empty, non-digit or out-of-range
     * text, so each of those yields null. For example, 42 gives 42, -7 gives -7 and 3000000000
     * gives null.
     */
    private static Integer parseIdOrNull(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Fetches the advertising id on a pool thread, because the Play services call blocks, then
     * continues on the main thread in onPostExecute.
     */
    class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... ids) {
            String id;
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                // A null info or any of the listed failures yields the string disabled, so in
                // those cases a non-empty value is passed on for storage rather than nothing.
                if (adInfo != null) {
                    id = adInfo.getId();
                } else {
                    id = "disabled";
                }
            } catch (IllegalStateException | GooglePlayServicesRepairableException |
                    GooglePlayServicesNotAvailableException | IOException e) {
                id = "disabled";
            }
            return id;
        }

        @Override
        protected void onPostExecute(String advertId) {
            // Runs on the main thread, so the preference write and the deferred link lookup both
            // start from there.
            onAdvertisingIdReady(advertId);
        }

        protected void onAdvertisingIdReady(String advertId) {
            PreferenceStore.setAdvertisingId(MainActivity.this, advertId);

            // Deferred app links are looked up only on launches that reach this task, meaning no
            // stored advertising id and no incoming link. A null result continues to the start
            // screen. Otherwise the target URI is reported and routed like any other deep link.
            AppLinkData.fetchDeferredAppLinkData(
                    MainActivity.this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData == null) {
                                // Go to regular flow
                                openStartScreen();
                            } else {
                                // Open the deferred deep link
                                CrashReporter.report(new Exception("onDeferredAppLinkDataFetched: " +
                                    appLinkData.getTargetUri()));
                                handleDeepLink(appLinkData.getTargetUri());
                            }
                        }
                    }
            );
        }
    }
}
