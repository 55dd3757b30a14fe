/*
 * Shows one marketplace listing. It gets an item id from the launching intent or a deep link, then
 * runs six cursor loaders whose results fill the photo pager, the item details, similar-item
 * suggestions, the feature pickers and the variant price. Item data flows from loader 1 into
 * bindItemCursor, which sets the text and visibility of nearly every view and decides which buyer
 * or owner actions appear. Feature choices made in a separate selector screen collect in
 * selectedFeatures. Once every feature in availableFeatures has a choice, loader 3 resolves one
 * variant hash, and selectVariant stores it and reloads photos (loader 0) and price (loader 5);
 * navigation and side effects go through the Navigator held in actions.
 */
package com.branobex.yop.base.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branobex.yop.base.util.CirclePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.ActivityCompat;
import unnamed.ApiUrls;
import unnamed.DataContract;
import unnamed.BaseActivity;
import unnamed.BaseApplication;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUrlBuilder;
import unnamed.ItemListAdapter;
import unnamed.ItemViewTask;
import android.support.v4.app.ActivityOptionsCompat;
import unnamed.AppUtils;
import unnamed.Navigator;
import unnamed.PhotoFragment;
import unnamed.PreferenceStore;
import unnamed.ProductVariant;
import unnamed.R;
import unnamed.ApiTaskCallback;
import unnamed.SearchTask;
import unnamed.SuggestionsTask;
import unnamed.UrlPagerAdapter;

/**
 * Implements loader callbacks for its own cursor queries, item actions from the suggestions strip,
 * photo taps from the pager, and completion callbacks of the tasks it starts. Most view fields are
 * assigned only in onCreate's itemId >= 0 branch, so the handlers that touch them rely on an item
 * id having been resolved.
 */
public class ItemDetailActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks, ItemListAdapter.ItemActionListener, PhotoFragment.OnPhotoSelectedListener, ApiTaskCallback {
    /**
     * Projection for loader 1. bindItemCursor and the click handlers read it by position: index 0
     * is the title, 2 the seller id, 3 the status, 14/15 latitude and longitude, 25-27 the three
     * next-action buttons, and 38-40 support chats, features JSON and free shipping. Inserting or
     * reordering a column shifts every later index used below, including the positions passed to
     * updateFragment.
     */
    private static final String[] itemColumns = {
            "title", "items.categories", "items.user_id", "items.status",
            "bids.pretty_price", "items.price", "items.location", "users.username", "users.photo",
            "items.description", "items.description_html", "items.favorites", "items.secure_payment",
            "items.conversations", "items.lat", "items.lng", "items.favorited", "items.conversation_id",
            "items.condition", "users.is_following", "items.discount", "items.pretty_price", "items.pretty_price_discount",
            "items.price_from", "items.price_to",
            "next_actions.button1", "next_actions.button2", "next_actions.button3",
            "items.is_classified", "items.installments_text",
            "bids._id", "users.managed", "items.search_bucket", "users.reply_speed",
            "users.reputation", "users.positive", "users.neutral", "users.negative",
            "items.support_chats", "items.features", "items.free_shipping"
    };
    /**
     * Single-column projection used both by loader 3 and by the synchronous lookup in
     * onClickMakeOffer; index 0 is the variant hash passed to selectVariant.
     */
    protected static final String[] variantHashProjection = {
            "variants.variant_hash"
    };
    /**
     * Projection for loader 5, read by bindPriceCursor as 0 hash, 1 pretty price, 2 promotional
     * price, 3 installments text.
     */
    private static final String[] variantColumns = {
            "variants.variant_hash",
            "variants.pretty_price",
            "variants.promotional_price",
            "variants.installments_text"
    };
    /**
     * Aggregate projection for loader 4, grouped per feature by the filter built in
     * onCreateLoader, so each row describes one feature. min() picks one representative variant's
     * hash, value and prices, and count(distinct value) at index 10 tells loadFeatureVariants
     * whether the feature has only a single option.
     */
    private static final String[] variantFeatureColumns = {
            " min(variants.variant_hash) AS hash",
            "features.name",
            "features.label",
            "features.type",
            " min(variant_definitions.value) AS value",
            " min(variants.pretty_price) AS pretty",
            " min(variants.price) AS price",
            " min(variants.price_discount) AS price_discount",
            " min(variants.promotional_price) AS prom_price",
            "features.metadata",
            " count(distinct variant_definitions.value) AS count"};
    protected View fabContainer;
    protected View fabLayer;
    protected FloatingActionButton activeFab;
    protected View fabMenu;
    protected View editContainer;
    protected View offersContainer;
    protected View markSoldContainer;
    protected View republishContainer;
    protected View buttonsContainer;
    protected TextView republishText;
    protected ArrayList<String> missingFeatures;
    protected View bonusAlert;
    protected Location userLocation;
    private SimpleDraweeView avatarImage;
    protected TextView headerText;
    private TextView usernameText;
    private SimpleDraweeView mapImage;
    /**
     * followStartY, avatarStartY and avatarStartScale are captured once in onCreate. They are the
     * rest values that the app-bar offset listener restores when the bar returns to offset 0.
     */
    private float followStartY;
    private TextView priceText;
    private TextView oldPriceText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView likesText;
    private TextView viewMoreText;
    private View descriptionContainer;
    private ViewGroup variantsContainer;
    private View variantAlert;
    private ViewGroup featuresContainer;
    protected TextView bonusAmountText;
    private TextView locationText;
    private TextView distanceText;
    private TextView freeShippingText;
    private View featuresTitle;
    private View mapContainer;
    private View followContainer;
    private ProgressBar loadingBar;
    private TextView suggestionsText;
    private ItemListAdapter suggestionsAdapter;
    private RecyclerView suggestionsList;
    private ViewPager photoViewPager;
    private UrlPagerAdapter photoAdapter;
    private CirclePageIndicator photoIndicator;
    private Menu optionsMenu;
    protected View pendingReviewView;
    private String itemTitle;
    private String itemDescription;
    private TextView descriptionTitle;
    /**
     * Page to show when the photo loader next delivers. It is set from the full-screen viewer's
     * result and reset to -1 after each use.
     */
    private int selectedImageIndex;
    /**
     * Guards trackItemView so the item view is reported once per activity instance, even though
     * loader 1 can deliver many cursors.
     */
    private boolean viewTracked;
    protected CoordinatorLayout coordinator;
    protected TextView followButton;
    /**
     * Last cursor bound from loader 1; the loader owns it. It stays null until the first delivery,
     * and handlers call moveToFirst on it before reading.
     */
    protected Cursor itemCursor;
    private float avatarStartY;
    private float avatarStartScale;
    protected TextView headerButton;
    private View dividerTop;
    private View dividerBottom;
    protected String sellerUsername;
    protected String sellerPhotoUrl;
    protected int sellerId;
    protected Navigator actions;
    protected FrameLayout makeOfferContainer;
    protected int itemId;
    protected AppBarLayout appBar;
    protected boolean isFollowing;
    protected boolean buyNowEnabled;
    protected boolean isOwner;
    protected FrameLayout headerButtonContainer;
    protected String sourceId;
    protected boolean supportChatsEnabled;
    protected TextView likeButton;
    protected TextView makeOfferButton;
    private TextView installmentsText;
    private TextView soldText;
    /**
     * scrollAnchor holds the previous verticalOffset and lastVerticalOffset the app bar's previous
     * Y. The offset listener compares them with the current values to tell collapsing from
     * expanding and to detect jumps larger than 150 pixels.
     */
    private int scrollAnchor = 0;
    private float lastVerticalOffset = 0;
    /**
     * Read by animateFabRotation to pick the rotation target, so each click handler starts the
     * rotation before openFabMenu or closeFabMenu flips this flag.
     */
    protected boolean fabMenuOpen = false;
    /**
     * Chosen option per feature name. loadFeatureVariants fills it for single-option features and
     * onActivityResult for selector answers; this class never clears it.
     */
    protected final Map<String, ProductVariant> selectedFeatures = new HashMap<>();
    /**
     * Feature name to display label for every feature the item's variants define. Comparing its
     * size with selectedFeatures decides whether a variant can be resolved yet.
     */
    protected final Map<String, String> availableFeatures = new HashMap<>();
    /**
     * ID of the variant currently selected, so we know which images to show
     */
    protected String variantHash;
    /**
     * Value of item column 30, captured when a PAY-type action is shown and handed to
     * actions.showPrompt on click.
     */
    protected int purchaseOption;
    protected boolean securePaymentEnabled;
    protected boolean featureExpanded = false;
    /**
     * Kept so bindItemCursor can unregister the previous listener before adding a new one on each
     * rebind.
     */
    private ViewTreeObserver.OnGlobalLayoutListener descriptionLayoutListener;
    /**
     * Created and registered once, the first time updateShareVisibility runs with both the menu
     * and the app bar available.
     */
    private AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    /**
     * Raw-typed LoaderCallbacks entry point: it casts the result to Cursor and forwards it to
     * onLoaderCursor, which dispatches by loader id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onLoaderCursor(loader, (Cursor) o);
    }

    @Override
    protected String getScreenName() {
        return "ItemView";
    }

    /**
     * Resolves the item id first. Only if an id is found does it wire views, start loaders and
     * background tasks, and set click handlers; with no id the activity stays on its initial
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        final Intent intent = getIntent();
        String action = intent.getAction();
        //deep links carry the item id after the first dash of the last path segment
        final Uri data = intent.getData();
        // The extra is read first and a parsable deep link overrides it. A link whose segment has
        // no dash after position 0 leaves the extra's value in place.
        itemId = intent.getIntExtra("item_id", -1);
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String value = data.getLastPathSegment();
            int dash = value.indexOf('-');
            // For a last segment such as "p-1234", dash is 1 and 1234 becomes the id. For
            // "blue-shirt-1234" the remainder "shirt-1234" throws, which sets the id to -1.
            if (dash > 0) {
                try {
                    itemId = Integer.parseInt(value.substring(dash + 1));
                } catch (NumberFormatException e) {
                    itemId = -1;
                }
            }
            String dataUrl = data.toString();
            // The link goes to SearchTask only when no id could be taken from it and the URL
            // contains the given host text; the task gets this activity as its callback.
            if (itemId < 0 && dataUrl.contains("store.example")) {
                new SearchTask(this, this, data.toString()).execute();
            }
        }
        if (itemId >= 0) {
            // The navigator receives the item id and source id once here, and every later action
            // on this screen goes through it.
            sourceId = getIntent().getStringExtra("source_id");
            actions = ((BaseApplication) getApplication()).createNavigator(itemId, sourceId);
            viewTracked = false;
            itemCursor = null;
            sellerId = -1;
            variantHash = null;
            photoViewPager = (ViewPager) findViewById(R.id.pager);
            avatarImage = (SimpleDraweeView) findViewById(R.id.img_item_detail_avatar);
            followButton = (TextView) findViewById(R.id.btn_item_user_follow);
            usernameText = (TextView) findViewById(R.id.txt_item_detail_username);
            priceText = (TextView) findViewById(R.id.txt_item_detail_price);
            oldPriceText = (TextView) findViewById(R.id.txt_item_detail_old_price);
            headerText = (TextView) findViewById(R.id.txt_item_detail_header);
            headerButton = (TextView) findViewById(R.id.btn_item_detail_header);
            makeOfferButton = (TextView) findViewById(R.id.btn_item_detail_make_offer);
            pendingReviewView = findViewById(R.id.btn_pending_review);
            titleText = (TextView) findViewById(R.id.txt_item_detail_title);
            TextView idText = (TextView) findViewById(R.id.txt_item_detail_id);
            descriptionText = (TextView) findViewById(R.id.txt_item_detail_description);
            likesText = (TextView) findViewById(R.id.txt_item_detail_likes);
            likeButton = (TextView) findViewById(R.id.btn_item_detail_like);
            locationText = (TextView) findViewById(R.id.txt_item_detail_location);
            distanceText = (TextView) findViewById(R.id.txt_item_detail_distance);
            descriptionTitle = (TextView) findViewById(R.id.txt_item_detail_description_title);
            viewMoreText = (TextView) findViewById(R.id.txt_view_more);
            descriptionContainer = findViewById(R.id.lyt_container_desc);
            variantsContainer = (ViewGroup) findViewById(R.id.variants_container);
            variantAlert = findViewById(R.id.txt_variant_alert);
            featuresContainer = (ViewGroup) findViewById(R.id.lyt_container_features);
            featuresTitle = findViewById(R.id.txt_item_detail_features_title);
            fabContainer = findViewById(R.id.lyt_container_FAB);
            fabMenu = findViewById(R.id.lyt_menu);
            activeFab = (FloatingActionButton) findViewById(R.id.active_FAB);
            fabLayer = findViewById(R.id.layer_fab);
            offersContainer = findViewById(R.id.lyt_offers_container);
            markSoldContainer = findViewById(R.id.lyt_mark_sold_container);
            republishContainer = findViewById(R.id.lyt_republish_container);
            editContainer = findViewById(R.id.lyt_edit_container);
            buttonsContainer = findViewById(R.id.lyt_buttons);
            freeShippingText = (TextView) findViewById(R.id.txt_free_shipping);
            bonusAmountText = (TextView) findViewById(R.id.txt_bonus_amount);
            bonusAlert = findViewById(R.id.lyt_bonus_alert);
            republishText = (TextView) findViewById(R.id.txt_republish);
            headerButtonContainer = (FrameLayout) findViewById(R.id.lyt_btn_header);
            makeOfferContainer = (FrameLayout) findViewById(R.id.lyt_btn_make_offer);
            dividerTop = findViewById(R.id.divider_4);
            dividerBottom = findViewById(R.id.divider_5);
            suggestionsText = (TextView) findViewById(R.id.txt_suggestions);
            mapContainer = findViewById(R.id.lyt_item_detail_map);
            soldText = (TextView) findViewById(R.id.txt_item_detail_sold);
            installmentsText = (TextView) findViewById(R.id.txt_item_detail_installments);
            photoIndicator = (CirclePageIndicator) findViewById(R.id.titles);
            photoAdapter = new UrlPagerAdapter(getSupportFragmentManager());
            photoViewPager.setAdapter(photoAdapter);
            photoIndicator.setViewPager(photoViewPager);
            mapImage = (SimpleDraweeView) findViewById(R.id.img_item_detail_map);
            suggestionsList = (RecyclerView) findViewById(R.id.rv_horizontal);
            followContainer = findViewById(R.id.lty_follow);
            View secureContainer = findViewById(R.id.lyt_container_secure);
            appBar = (AppBarLayout) findViewById(R.id.app_bar_layout);
            final View buyOption1 = findViewById(R.id.txt_buy_option_1);
            final View buyOption2 = findViewById(R.id.txt_buy_option_2);
            final AppCompatImageView expandIcon = (AppCompatImageView) findViewById(R.id.icn_expand);
            // Rest position and scale of the avatar and follow row, restored by the app-bar offset
            // listener whenever the bar is fully expanded.
            followStartY = followContainer.getY();
            avatarStartY = avatarImage.getY();
            avatarStartScale = avatarImage.getScaleY();
            // Starts the network item fetch, asks the navigator for a location, and starts loaders
            // 0, 1, 3, 4 and 5. Loader 2 is started later, once the suggestions adapter exists.
            new ItemViewTask(this, itemId, sourceId).execute();
            actions.fetchLocation(this);
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(1, null, this);
            getLoaderManager().initLoader(3, null, this);
            getLoaderManager().initLoader(4, null, this);
            getLoaderManager().initLoader(5, null, this);
            // The id line is formatted with the app's fixed locale rather than the device locale.
            idText.setText(String.format(ApiUrls.brazilLocale, getString(R.string.listing_id), itemId));
            suggestionsAdapter = new ItemListAdapter(this, this,
                    true, true, false, getAppDependencies());
            // A one-row horizontal grid gives a sideways-scrolling strip of suggestions.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
            suggestionsList.setLayoutManager(layoutManager);
            suggestionsList.setAdapter(suggestionsAdapter);
            suggestionsList.setHasFixedSize(true);
            setupScrollTracking(suggestionsList);
            // Loader 2 reads the suggestion rows stored under the key 'SUGGESTIONS' followed by
            // this item id.
            new SuggestionsTask(this, itemId).execute();
            getLoaderManager().initLoader(2, null, this);
            // The rotation is started before the toggle because animateFabRotation reads
            // fabMenuOpen to pick the target angle.
            activeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFabRotation();
                    if (fabMenuOpen) {
                        closeFabMenu();
                    } else {
                        openFabMenu();
                    }
                }
            });

            // The secure-payment panel appears only when isOnline() is true. Tapping it toggles
            // the two buy-option rows and the expand icon, and featureExpanded records which state
            // is showing.
            if (isOnline()) {
                secureContainer.setVisibility(View.VISIBLE);
                secureContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (featureExpanded) {
                            expandIcon.setImageResource(R.drawable.ic_expand);
                            buyOption1.setVisibility(View.GONE);
                            buyOption2.setVisibility(View.GONE);
                        } else {
                            expandIcon.setImageResource(R.drawable.ic_contract);
                            buyOption1.setVisibility(View.VISIBLE);
                            buyOption2.setVisibility(View.VISIBLE);
                        }
                        featureExpanded = !featureExpanded;
                    }
                });
            } else {
                secureContainer.setVisibility(View.GONE);
            }

            bonusAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAlertBonus(v);
                }
            });

            // Each owner menu action rotates the FAB back and closes the menu before navigating,
            // keeping fabMenuOpen in step with what is on screen.
            FloatingActionButton options = (FloatingActionButton) findViewById(R.id.fab_edit);
            FloatingActionButton viewChats = (FloatingActionButton) findViewById(R.id.fab_view_all);
            FloatingActionButton markSold = (FloatingActionButton) findViewById(R.id.fab_mark_sold);
            FloatingActionButton republishOption = (FloatingActionButton) findViewById(R.id.fab_republish);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFabRotation();
                    closeFabMenu();
                    actions.sellItem(ItemDetailActivity.this);

                }
            });

            viewChats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFabRotation();
                    closeFabMenu();
                    actions.openOffers(ItemDetailActivity.this);
                }
            });

            republishOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFabRotation();
                    closeFabMenu();
                    // Republish and mark-sold both call openReview and differ only in the mode
                    // string.
                    actions.openReview(ItemDetailActivity.this, getAppDependencies(), ItemDetailActivity.this, "activate");
                }
            });

            markSold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFabRotation();
                    closeFabMenu();
                    actions.openReview(ItemDetailActivity.this, getAppDependencies(), ItemDetailActivity.this, "sold");
                }
            });
            // The seller fragment is added only on a fresh start, since after recreation the
            // fragment manager restores it. sellerId is still -1 at this point because the item
            // cursor has not been bound yet.
            if (savedInstanceState == null) {
                final Fragment fragment = actions.createFragment(sellerId);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.lyt_container, fragment).commit();
                }
            }
        }
    }

    /**
     * The user location can arrive before or after the item's coordinates. updateDistanceText
     * shows the distance only once both are known, so calling it from here and from
     * showLocationMap covers either order.
     */
    public void onUserLocationReceived(Location location) {
        this.userLocation = location;
        updateDistanceText();
    }

    /**
     * Request type 24 opens the listings screen, and 37 opens search with the serialized
     * parameters from the result bundle; other types are ignored.
     */
    @Override
    public void onSuccess(int requestType, Bundle result) {
        if (requestType == 24) {
            actions.openListings(ItemDetailActivity.this);
        } else if (requestType == 37) {
            actions.openSearch(this, result.getSerializable("search_parameters"));
        }
    }

    /**
     * Only a failed request of type 37 falls back to the listings screen.
     */
    @Override
    public void onError(int requestType, String message) {
        if (requestType == 37) {
            actions.openListings(ItemDetailActivity.this);
        }
    }

    /**
     * Restarts all six loaders so that returning from another screen re-queries with the current
     * variantHash and feature selection; this includes the first resume right after onCreate.
     * After a photo-viewer result, onActivityResult has already stored selectedImageIndex, so the
     * new photo cursor opens on that page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(2, null, this);
        getLoaderManager().restartLoader(3, null, this);
        getLoaderManager().restartLoader(4, null, this);
        getLoaderManager().restartLoader(5, null, this);
    }

    /**
     * Reports the similar-items swipe once per list. The first callback with a horizontal delta
     * over 20 pixels logs the event and sets the flag, and later scrolls are ignored.
     */
    private void setupScrollTracking(RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrolled;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!scrolled && dx > 20) {
                    getAppDependencies().trackEvent(ItemDetailActivity.this, "Swipe", "SimilarItems");
                    scrolled = true;
                }
            }
        });
    }

    /**
     * Maps each loader id to a query. 0 is item photos for the current variant, 1 the item row
     * with bid, seller and next actions, 2 stored suggestions, 3 the variant hash matching the
     * selected features, 4 one aggregate row per feature, and 5 the price row of the selected
     * variant. Unknown ids yield null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader;
        String filter;
        switch (id) {
            case 0: {
                // Without a selected variant, the photos stored under the DEFAULT_VARIANT hash are
                // shown. selectVariant switches this by restarting the loader.
                String photoVariantHash = this.variantHash;
                if (photoVariantHash == null) photoVariantHash = "DEFAULT_VARIANT";
                filter = "item_id = " + itemId +
                        " AND url IS NOT NULL" +
                        " AND variant_hash ='" + photoVariantHash +
                        "'";
                loader = new CursorLoader(this, DataContract.ItemImages.contentUri, null, filter, null, "zOrder ASC");
                break;
            }
            case 1:
                loader = new CursorLoader(this, DataContract.Items.uriForId(itemId), itemColumns, null, null, "bids.date DESC");
                break;
            case 2:
                loader = new CursorLoader(this, DataContract.ListResult.contentUri, ItemListAdapter.ITEM_PROJECTION,
                        "key = 'SUGGESTIONS" + itemId + "'", null, "list_results._id ASC");
                break;
            case 3:
                filter = buildVariantFilter();
                loader = new CursorLoader(this, DataContract.Variants.contentUri, variantHashProjection, filter,
                        null, null);
                break;
            case 4:
                // The filter leaves a ')' after the WHERE condition and an unclosed '(' at the
                // end, so it forms valid SQL only when the selection is placed inside one pair of
                // parentheses. The result is a GROUP BY on the four feature columns, giving one
                // row per feature.
                filter = "item_id = " + itemId + " AND is_active = 1) "
                        + "GROUP BY (features.name), (features.label), (features.type), (features.metadata";
                loader = new CursorLoader(this, DataContract.Variants.contentUri, variantFeatureColumns, filter,
                        null, null);
                break;
            case 5:
                // Before a variant is chosen, bindPriceCursor discards this loader's result,
                // because it needs variantHash set and equal to the row's hash.
                filter = "item_id = " + itemId
                        + " AND variants.variant_hash ='" + variantHash + "'";
                loader = new CursorLoader(this, DataContract.Variants.contentUri, variantColumns, filter,
                        null, null);
                break;
            default:
                loader = null;
        }
        return loader;
    }

    /**
     * Builds one IN-subquery per selected feature only when every available feature has a
     * selection, so a variant qualifies only if it has every chosen name/value pair; otherwise it
     * returns all active variants of the item. With color Red and size M the text is:
     * variants.variant_hash IN (... f2.name = 'color' AND vf2.value = 'Red') AND
     * variants.variant_hash IN (... 'size' ... 'M') AND is_active = 1) GROUP BY (
     * variants.variant_hash. Single quotes in names and values are doubled, so O'Neil becomes
     * O''Neil.
     */
    protected String buildVariantFilter() {
        String filter;
        if (selectedFeatures.size() > 0 && availableFeatures.size() == selectedFeatures.size()) {
            StringBuilder sqlQuery = new StringBuilder();
            for (ProductVariant feature : selectedFeatures.values()) {
                if (sqlQuery.length() > 0) sqlQuery.append("AND ");
                sqlQuery.append("variants.variant_hash IN (SELECT v2.variant_hash FROM variants v2 ")
                        .append(" LEFT JOIN variant_definitions vf2 ON v2.variant_hash = vf2.variant_hash")
                        .append(" LEFT JOIN features f2 ON vf2.feature_id = f2._id")
                        .append(" WHERE v2.item_id = ").append(itemId)
                        .append(" AND f2.name = '")
                        .append(String.valueOf(feature.getId()).replace("'", "''"))
                        .append("'  AND vf2.value = '")
                        .append(String.valueOf(feature.getKey()).replace("'", "''"))
                        .append("') ");
            }
            sqlQuery.append(" AND is_active = 1");
            // Like loader 4's filter, this ends with ') GROUP BY (' and relies on the selection
            // being wrapped in parentheses. Grouping by hash yields one row per matching variant,
            // which onVariantLoaded counts.
            sqlQuery.append(") GROUP BY ( variants.variant_hash");
            filter = sqlQuery.toString();
        } else {
            // The fallback has no GROUP BY, so an item with a single active variant still resolves
            // through onVariantLoaded's count of 1.
            filter = "item_id = " + itemId + " AND is_active = 1";
        }
        return filter;
    }

    /**
     * Dispatches loaded cursors by loader id to the binder for each part of the screen; it is
     * reached through onLoadFinished.
     */
    public void onLoaderCursor(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                bindItemCursor(cursor);
                break;
            case 0:
                // The photo adapter is rebuilt rather than updated so the pager and indicator
                // restart on the new cursor. The null check skips delivery when onCreate set up no
                // views. After the first load, selectedImageIndex is -1, and ViewPager clamps
                // setCurrentItem(-1) to page 0.
                if (photoAdapter != null) {
                    photoAdapter = new UrlPagerAdapter(getSupportFragmentManager());
                    photoAdapter.setCursor(cursor);
                    photoViewPager.setAdapter(photoAdapter);
                    photoIndicator.setViewPager(photoViewPager);
                    photoViewPager.setCurrentItem(selectedImageIndex);
                    selectedImageIndex = -1;
                }
                break;
            case 2:
                if (suggestionsAdapter != null) {
                    suggestionsAdapter.swapCursor(cursor);
                    // The suggestions strip and its top divider are made visible once at least
                    // three suggestion rows are stored.
                    if (cursor != null && cursor.getCount() >= 3) {
                        suggestionsText.setVisibility(View.VISIBLE);
                        suggestionsList.setVisibility(View.VISIBLE);
                        dividerTop.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 3:
                onVariantLoaded(cursor);
                break;
            case 4:
                loadFeatureVariants(cursor);
                break;

            case 5:
                bindPriceCursor(cursor);
                break;
        }
    }

    /**
     * Only loaders 0 to 2 hold adapter or bound state to release. Passing null to bindItemCursor
     * clears itemCursor, so handlers that check it stop reading the released cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                if (photoAdapter != null) {
                    photoAdapter.setCursor((Cursor) null);
                }
                break;
            case 1:
                bindItemCursor(null);
                break;
            case 2:
                if (suggestionsAdapter != null) {
                    suggestionsAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Likes from the suggestions strip are not handled on this screen.
     */
    @Override
    public void onClickLike(int itemId, boolean likeIt, int positionInList, boolean connectionError, String messageText) {

    }

    /**
     * Opens a new instance of the same class for the tapped suggestion and passes its source id
     * along. getClass is used, so a subclass reopens itself.
     */
    @Override
    public void onItemClick(int id, String sourceId) {
        getAppDependencies().trackEvent(this, "Click", "SimilarItems");
        Intent intent = new Intent(this, getClass());
        intent.putExtra("item_id", id);
        intent.putExtra("source_id", sourceId);
        startActivity(intent);
    }

    /**
     * Reads loader 4's per-feature rows. A row with no feature name is a variant with no features;
     * if it is the only row, its hash is selected directly. For a named feature, a distinct-value
     * count of 1 means there is nothing to choose, so that option becomes a selected
     * ProductVariant in selectedFeatures. Every named feature goes into availableFeatures before
     * the rows are redrawn, and a null or empty cursor only clears availableFeatures.
     */
    private void loadFeatureVariants(Cursor cursor) {
        if (cursor != null && cursor.getCount() >= 1) {
            // moveToPosition(-1) makes the loop start at the first row whatever position the
            // cursor was left at.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String featureId = cursor.getString(1);
                if (featureId == null) {
                    if (cursor.getCount() == 1) {
                        selectVariant(cursor.getString(0));
                    }
                    continue;
                }
                String label = cursor.getString(2);
                final int count = cursor.getInt(10);
                if (count == 1) {
                    String prettyPrice = cursor.getString(5);
                    double price = cursor.getDouble(6);
                    double discount = cursor.getDouble(7);
                    String metadata = cursor.getString(9);
                    String key = cursor.getString(4);
                    String featureType = cursor.getString(3);
                    String promotionalPrice = cursor.getString(8);
                    ProductVariant productVariant = new ProductVariant(prettyPrice, price, metadata,
                            key, featureType, featureId, discount, promotionalPrice);
                    productVariant.setSelected(true);
                    selectedFeatures.put(featureId, productVariant);
                }
                availableFeatures.put(featureId, label);
            }
            refreshVariantViews();
        } else {
            availableFeatures.clear();
        }
    }

    /**
     * Stores the chosen hash and restarts the two loaders whose queries embed it: photos (0) and
     * price (5).
     */
    protected void selectVariant(String variantHash) {
        this.variantHash = variantHash;
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(5, null, this);
    }

    /**
     * Creates one row per available feature the first time and finds existing rows by their tag
     * (the feature name) afterwards, so repeated calls update text instead of adding duplicates.
     * New rows show 'choose <label>' and open the selector, and existing rows turn the prompt red
     * for names in missingFeatures. Selected features always overwrite the subtitle with the
     * chosen value and, when a color is set, show the swatch.
     */
    protected void refreshVariantViews() {
        if (availableFeatures.size() <= 0) {
            variantsContainer.setVisibility(View.GONE);
        } else {
            variantsContainer.setVisibility(View.VISIBLE);
            variantAlert.setVisibility(View.GONE);
            LayoutInflater inflater = getLayoutInflater();
            final Set<Map.Entry<String, String>> variantSet = availableFeatures.entrySet();
            int index = 0;
            for (Map.Entry<String, String> feature : variantSet) {
                index++;
                final String key = feature.getKey();
                View item = variantsContainer.findViewWithTag(key);
                TextView subTitle;
                View colorView;
                View colorBorder;
                if (item == null) {
                    final String value = feature.getValue();
                    View variantItem = inflater.inflate(R.layout.list_item_item_detail_variant,
                            variantsContainer, false);
                    variantItem.setTag(key);
                    TextView title = (TextView) variantItem.findViewById(R.id.variant_title);
                    colorView = variantItem.findViewById(R.id.bkg_color);
                    colorBorder = variantItem.findViewById(R.id.bkg_color_border);
                    title.setText(value);
                    subTitle = (TextView) variantItem.findViewById(R.id.variant_sub_title);
                    subTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_9d9d9d));
                    subTitle.setText(String.format("%s %s", getResources().getString(R.string.choose), value));
                    variantItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFeatureSelector(key, value);
                        }
                    });
                    // The divider is hidden when the row being created sits at the last position
                    // of the HashMap's iteration order.
                    if (index == availableFeatures.size()) {
                        variantItem.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                    }
                    variantsContainer.addView(variantItem);
                } else {
                    final String value = feature.getValue();
                    subTitle = (TextView) item.findViewById(R.id.variant_sub_title);
                    colorView = item.findViewById(R.id.bkg_color);
                    colorBorder = item.findViewById(R.id.bkg_color_border);
                    if (missingFeatures != null && missingFeatures.size() > 0) {
                        if (missingFeatures.contains(key)) {
                            subTitle.setTextColor(ContextCompat.getColor(this, R.color.notification_background));
                            subTitle.setText(String.format(
                                    ApiUrls.brazilLocale,
                                    getString(R.string.choose_option), value));
                        }
                    }
                }
                //whatever happens selected features should still be showing
                for (ProductVariant selectedFeature : selectedFeatures.values()) {
                    if (key.equals(selectedFeature.getId())) {
                        subTitle.setTextColor(ContextCompat.getColor(this, R.color.gray_9d9d9d));
                        subTitle.setText(selectedFeature.getKey());
                        // -99 marks a feature with no color, so the swatch stays hidden.
                        if (selectedFeature.getColor() != -99) {
                            colorView.setBackgroundColor(selectedFeature.getColor());
                            colorView.setVisibility(View.VISIBLE);
                            colorBorder.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the main purchase action from the three next-action buttons by fixed priority,
     * whatever slot holds it: OFFER, then BUY_NOW, PAY_WITH_DEFAULTS, PAY_WITH_YOP_PAY, PAY. For
     * buttons (PAY, OFFER, null) it returns OFFER. If none matches, button1 is returned as is, and
     * bindItemCursor sends it to its default branch.
     */
    protected String resolveBuyAction(String button1, String button2, String button3) {
        String action1;
        Collection<String> actions = new ArrayList<>();
        actions.add(button1);
        actions.add(button2);
        actions.add(button3);
        if (actions.contains("OFFER")) {
            action1 = "OFFER";
        } else if (actions.contains("BUY_NOW")) {
            action1 = "BUY_NOW";
        } else if (actions.contains("PAY_WITH_DEFAULTS")) {
            action1 = "PAY_WITH_DEFAULTS";
        } else if (actions.contains("PAY_WITH_YOP_PAY")) {
            action1 = "PAY_WITH_YOP_PAY";
        } else if (actions.contains("PAY")) {
            action1 = "PAY";
        } else {
            action1 = button1;
        }
        return action1;
    }

    /**
     * styleFollowButton and styleFollowingButton each set background, icon, text and color
     * together, so switching between the two states leaves nothing of the other behind.
     */
    protected void styleFollowButton(TextView followButton) {
        followButton.setBackgroundResource(R.drawable.red_border_white_button_pressed);
        followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icn_follow), null, null, null);
        followButton.setText(R.string.follow_user);
        followButton.setTextColor(ContextCompat.getColor(this, R.color.swipe_refresh_color2));
    }

    protected void styleFollowingButton(TextView followButton) {
        followButton.setBackgroundResource(R.drawable.follow_red_pressed);
        followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icn_following), null, null, null);
        followButton.setText(R.string.following_user);
        followButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Asks for confirmation first. Both buttons dismiss the dialog, and only the send button calls
     * actions.reportItem.
     */
    public void onClickReport(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(R.string.report_dialog_title);
        // set dialog message
        alertDialogBuilder.setMessage(R.string.report_dialog_message);

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // close the dialog box and report the item
                dialog.cancel();
                actions.reportItem(ItemDetailActivity.this);
            }
        });
        // show dialog
        alertDialogBuilder.show();
    }

    /**
     * Must run before fabMenuOpen is flipped: a closed menu rotates the FAB to 45 degrees and an
     * open one back to 0. Below API 21 the FAB does not rotate.
     */
    protected void animateFabRotation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Interpolator interpolator = AnimationUtils.loadInterpolator(getBaseContext(),
                    android.R.interpolator.fast_out_slow_in);
            // rotate the FAB
            activeFab.animate()
                    .rotation(fabMenuOpen ? 0f : 45f)
                    .setInterpolator(interpolator)
                    .start();
        }
    }

    /**
     * Sends three analytics events per item view. The first is an item-view event with the
     * optional scoring group (column 32) and the seller type (column 31). The second is a
     * content-view app event with price, BRL currency and the item id, and the third is an app
     * event with the id as a string. A fresh map is built for each event so parameters do not
     * carry over.
     */
    private void trackItemView(int itemId, double price, String searchBucket, int typeOfSeller) {
        Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(searchBucket)) {
            params.put("ScoringGroup", searchBucket);
        }
        params.put("TypeOfSeller", typeOfSeller);
        getAppDependencies().trackEventWithParams(this, "Item", "View", params);
        //Tracking to Facebook app events
        params = new HashMap<>();
        params.put("ItemPrice", price);
        params.put("fb_currency", "BRL");
        params.put("fb_content_type", "Product");
        params.put("fb_content_id", itemId);
        getAppDependencies().trackFacebookEvent(this, params, "fb_mobile_content_view", null, "ItemView");
        params = new HashMap<>();
        params.put("productId", String.valueOf(itemId));
        getAppDependencies().trackFacebookEvent(this, params, null, "ItemView", null);

    }

    /**
     * Shows the dimming layer under the menu, animates the menu in and records the open state;
     * closeFabMenu is its exact reverse.
     */
    protected void openFabMenu() {
        fabLayer.setVisibility(View.VISIBLE);
        Animation fabOpen = AnimationUtils.loadAnimation(this, R.anim.fab_open_menu);
        fabMenu.startAnimation(fabOpen);
        fabMenuOpen = true;
    }

    protected void closeFabMenu() {
        fabLayer.setVisibility(View.GONE);
        Animation fabClose = AnimationUtils.loadAnimation(this, R.anim.fab_close_menu);
        fabMenu.startAnimation(fabClose);
        fabMenuOpen = false;
    }


    /**
     * Launches the selector with request code 1. It passes the feature to choose, its label, the
     * current selections and the item id, and the answer returns through onActivityResult.
     */
    private void openFeatureSelector(String variantId, String label) {
        Intent intent = new Intent(this, SelectFeatureActivity.class);
        intent.putExtra("feature_name", variantId);
        intent.putExtra("feature_label", label);
        intent.putParcelableArrayListExtra("current_selected_features", new ArrayList<>(selectedFeatures.values()));
        intent.putExtra("item_id", itemId);
        startActivityForResult(intent, 1);
    }

    /**
     * Request 0 is the full-screen photo viewer returning the page to show, and request 1 with
     * RESULT_OK is a feature selection. A null intent, such as from a cancelled selector, is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent != null) {
            if (requestCode == 0) {
                int position = intent.getIntExtra("image_selected", 0);
                // Also saved because onResume restarts the photo loader after this call, and that
                // reload jumps to selectedImageIndex.
                selectedImageIndex = position;
                photoViewPager.setCurrentItem(position);
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                ProductVariant feature = intent.getParcelableExtra("selected_feature");
                selectedFeatures.put(feature.getId(), feature);
                refreshVariantViews();
                // While features remain unchosen, the selector reopens for the first unchosen one
                // in map order, so the user is walked through every feature in sequence.
                if (availableFeatures.size() > selectedFeatures.size()) {
                    Set<Map.Entry<String, String>> features = availableFeatures.entrySet();
                    for (Map.Entry<String, String> entry : features) {
                        final String id = entry.getKey();
                        boolean selected = false;
                        for (ProductVariant feat : selectedFeatures.values()) {
                            selected = id.equals(feat.getId());
                            if (selected) {
                                break;
                            }
                        }
                        if (!selected) {
                            openFeatureSelector(id, entry.getValue());
                            break;
                        }
                    }
                } else { //every feature is chosen: look up the matching variant
                    getLoaderManager().restartLoader(3, null, this);
                }

            }
        }
    }

    /**
     * Shows the selected variant's prices once its row arrives; a row whose hash differs from the
     * current selection is ignored. Example: pretty price 100 and promotional price 80 show 80
     * with 100 beside it. With no promotional price both strings are equal, so only one price
     * shows.
     */
    private void bindPriceCursor(Cursor variant) {
        if (variantHash != null && variant != null && variant.moveToFirst()) {
            String variantHashCandidate = variant.getString(0);
            if (variantHash.equals(variantHashCandidate)) {
                String currentPrice = variant.isNull(2) ? variant.getString(1) : variant.getString(2);
                String oldPrice = variant.getString(1);

                if (oldPrice.equalsIgnoreCase(currentPrice)) {
                    priceText.setText(oldPrice);
                    oldPriceText.setVisibility(View.GONE);
                } else {
                    priceText.setText(currentPrice);
                    oldPriceText.setText(oldPrice);
                    oldPriceText.setVisibility(View.VISIBLE);
                }
                String installments = variant.getString(3);
                if (installments != null) {
                    installmentsText.setText(String.format("%s %s", getString(R.string.installment_initial), installments));
                    installmentsText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Selects the variant only when the feature filter matches exactly one row; zero or several
     * matches leave variantHash unchanged.
     */
    private void onVariantLoaded(Cursor variants) {
        if (variants.getCount() == 1 && variants.moveToFirst()) {
            selectVariant(variants.getString(0));
        }
    }

    /**
     * Formats the straight-line distance from the user to the item in the app's fixed locale:
     * under 1000 m as whole meters, otherwise as whole kilometers. For example, 850.4 m prints 850
     * meters, and 12345 m becomes 12.345 km and prints 12. If either location is missing, the text
     * is hidden.
     */
    protected void updateDistanceText() {
        if (userLocation != null && itemLocation != null) {
            float distanceToSeller = userLocation.distanceTo(itemLocation);
            if (distanceToSeller < 1000) {
                distanceText.setText(String.format(
                        ApiUrls.brazilLocale,
                        "%.0f %s",
                        distanceToSeller, getString(R.string.meters_away)));
            } else {
                float distanceKm = distanceToSeller / 1000;
                String approximatmessage = String.format(
                        ApiUrls.brazilLocale,
                        "%.0f %s",
                        distanceKm, getString(R.string.km_away));
                distanceText.setText(approximatmessage);
            }
            distanceText.setVisibility(View.VISIBLE);
        } else {
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Set by showLocationMap and cleared when the item's coordinates are 0,0; updateDistanceText
     * reads it.
     */
    private Location itemLocation;

    /**
     * Records the item location, refreshes the distance, and loads a static map image sized to the
     * map container. The image becomes clickable only when a map URL was produced.
     */
    private void showLocationMap(final double lat, final double lng) {
        itemLocation = new Location("item");
        itemLocation.setLatitude(lat);
        itemLocation.setLongitude(lng);
        updateDistanceText();
        String mapUrl = AppUtils
                .buildUrl(lat, lng, mapContainer.getWidth(),
                        mapContainer.getHeight(), "11");
        if (!TextUtils.isEmpty(mapUrl)) {
            mapImage.setImageURI(Uri.parse(mapUrl));
            mapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMap(lat, lng);
                }
            });
        }
    }

    /**
     * Reads latitude and longitude from item columns 14 and 15; both must be non-null and not both
     * zero for the map to show. When a seller fragment is present, the bottom divider gets a
     * 90-pixel bottom margin while the map is hidden and none while it is visible.
     */
    private void updateMapLocation() {
        if (itemCursor != null && itemCursor.moveToFirst()) {
            if (!itemCursor.isNull(14) && !itemCursor.isNull(15)) {
                final double lat = itemCursor.getDouble(14);
                final double lng = itemCursor.getDouble(15);
                if (lat != 0 || lng != 0) {
                    mapContainer.setVisibility(View.VISIBLE);
                    showLocationMap(lat, lng);

                } else {
                    mapContainer.setVisibility(View.GONE);
                    itemLocation = null;
                }

            } else {
                mapContainer.setVisibility(View.GONE);
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lyt_container);
            if (fragment != null) {
                RelativeLayout.LayoutParams body = (RelativeLayout.LayoutParams) dividerBottom.getLayoutParams();
                if (mapContainer.getVisibility() == View.GONE) {
                    body.setMargins(0, 0, 0, 90);
                } else {
                    body.setMargins(0, 0, 0, 0);
                }
                dividerBottom.setLayoutParams(body);
            }
        }
    }

    /**
     * Stores the current date as the bonus date, so the day-of-month check in bindItemCursor keeps
     * the alert hidden for the rest of that day.
     */
    public void closeAlertBonus(View view) {
        PreferenceStore.setBonusDate(this, new Date());
        bonusAlert.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.action_share) {
            shareItem();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Shares the title, the discounted pretty price (column 22) and a link ending in the item id
     * through the system chooser. Nothing happens until the item row has loaded.
     */
    protected void shareItem() {
        if (itemCursor != null && itemCursor.moveToFirst()) {
            getAppDependencies().trackEvent(this, "Item", "Share");
            String title = itemCursor.getString(0);
            String price = itemCursor.getString(22);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                    ApiUrls.brazilLocale,
                    getString(R.string.share_message),
                    title,
                    price,
                    "https://market.example/sh/" + itemId
            ));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        }
    }

    /**
     * Opens the full-screen viewer with request code 0 and a scale-up animation from the tapped
     * view. The variant hash is added only when one is selected.
     */
    @Override
    public void onPhotoSelected(View v, int pos) {
        getAppDependencies().trackEvent(this, "Item", "ClickPhoto");
        Intent intent = new Intent(this, FullScreenImageActivity.class);
        intent.putExtra("position", pos);
        intent.putExtra("item_id", itemId);
        if (variantHash != null) {
            intent.putExtra("variant_hash", variantHash);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        ActivityCompat.startActivityForResult(this, intent, 0, options.toBundle());
    }

    /**
     * Makes the description text, title, view-more label and container all open the HTML
     * description in a web screen titled with the item title. The URL is the API host followed by
     * the path from column 10.
     */
    private void setupDescriptionClick(final String descriptionHtml) {
        descriptionText.setClickable(true);
        descriptionContainer.setClickable(true);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemDetailActivity.this, WebActivity.class);
                intent.putExtra("title_string", itemTitle);
                intent.putExtra("url", "https://api.market.example" + descriptionHtml);
                intent.putExtra("analytics_tag", "ItemDescription");
                startActivity(intent);
            }
        };
        descriptionText.setOnClickListener(clickListener);
        descriptionTitle.setOnClickListener(clickListener);
        viewMoreText.setOnClickListener(clickListener);
        descriptionContainer.setOnClickListener(clickListener);
    }

    /**
     * Passes the item's location text from column 6 along with the coordinates when the row is
     * loaded; otherwise the text is null.
     */
    protected void openMap(double lat, double lon) {
        String location = null;
        if (itemCursor != null && itemCursor.moveToFirst()){
            location = itemCursor.getString(6);
        }
        actions.openMap(this, lat, lon, location);
    }

    /**
     * Binds the item row from loader 1 to the whole screen. It returns early for the cursor
     * already bound, so one delivery is not processed twice, and a null or empty cursor is only
     * stored. Most of the work is visibility: badges for condition, discount and status; prices
     * unless a variant's price has taken over; seller, description and likes; owner tools or buyer
     * actions; and the daily bonus alert.
     */
    protected void bindItemCursor(Cursor cursor) {
        if (cursor == itemCursor) return;
        itemCursor = cursor;
        // Revealing the coordinator and hiding the loading bar happens on every non-empty bind, so
        // the first one switches the screen from loading to content.
        if (itemCursor != null && itemCursor.moveToFirst()) {
            coordinator.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            sellerId = itemCursor.getInt(2);
            String status = itemCursor.getString(3);
            fabContainer.setVisibility(View.GONE);
            // Support chats decide whether the variant alert can appear. It shows only while no
            // features are known and the comma-separated category list contains one of the listed
            // category ids.
            supportChatsEnabled = itemCursor.getInt(38) > 0;
            if (supportChatsEnabled) {
                String categories = itemCursor.getString(1);
                if (!TextUtils.isEmpty(categories) && availableFeatures.size() <= 0) {
                    String[] cats = categories.split(",");
                    for (String cat : cats) {
                        if (cat.equals("59534") || cat.equals("36410") || cat.equals("10443")) {
                            variantAlert.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            double price = itemCursor.getDouble(5);
            String condition = itemCursor.getString(18);
            if (condition != null && !condition.isEmpty()) {
                TextView conditionText = (TextView) findViewById(R.id.txt_item_condition);
                conditionText.setVisibility(View.VISIBLE);
                if (condition.equalsIgnoreCase("NEW")) {
                    conditionText.setText(R.string.new_item);
                    conditionText.setBackgroundResource(R.drawable.bkg_new_condition_item_rounded);
                } else {
                    conditionText.setText(R.string.used_item);
                    conditionText.setBackgroundResource(R.drawable.bkg_used_condition_item_rounded);
                }
                conditionText.setPadding(10, 10, 14, 10);
            }
            securePaymentEnabled = itemCursor.getInt(12) > 0;
            // Any positive value in column 40 shows the free-shipping label.
            final long freeShipping = itemCursor.getInt(40);
            if (freeShipping > 0) {
                freeShippingText.setVisibility(View.VISIBLE);
            }
            // Installments text is filled only when secure payment is on. Its visibility is
            // decided later by the price block and by bindPriceCursor.
            if (securePaymentEnabled) {
                String installments = itemCursor.getString(29);
                if (installments != null) {
                    installmentsText.setText(String.format("%s %s", getString(R.string.installment_initial), installments));
                }
            }
            // Column 39 holds a JSON object whose keys and values become title/value rows. The
            // container is cleared first so a rebind does not duplicate rows.
            String featuresJsonText = itemCursor.getString(39);
            if (TextUtils.isEmpty(featuresJsonText)) {
                featuresTitle.setVisibility(View.GONE);
                featuresContainer.setVisibility(View.GONE);
            } else {
                featuresTitle.setVisibility(View.VISIBLE);
                featuresContainer.setVisibility(View.VISIBLE);
                featuresContainer.removeAllViews();
                JSONObject featureJson = null;
                try {
                    featureJson = new JSONObject(featuresJsonText);
                } catch (JSONException ignore) {
                    //malformed json just leaves the features list empty
                }
                if (featureJson != null) {
                    LayoutInflater inflater = LayoutInflater.from(this);

                    for (Iterator<String> iterator = featureJson.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // optString renders numbers and nested values as text, so a row is added
                        // for every key whatever its value type.
                        String value = featureJson.optString(key);
                        View item = inflater.inflate(R.layout.feature_row, featuresContainer, false);
                        ((TextView) item.findViewById(R.id.txt_feature_title)).setText(key);
                        ((TextView) item.findViewById(R.id.txt_feature_value)).setText(value);
                        featuresContainer.addView(item);
                    }
                }
            }
            if (!viewTracked) {
                trackItemView(itemId, price, itemCursor.getString(32), itemCursor.getInt(31));
                viewTracked = true;
            }
            itemTitle = itemCursor.getString(0);
            setActionBarTitle(itemTitle);
            updateShareVisibility(status);
            // An active or status-less item shows the discount tag from column 20 as a percentage,
            // so 15 becomes '15%'. SOLD and ENDED show their own tags, and any other status hides
            // the tag.
            if ("ACTIVE".equals(status) || TextUtils.isEmpty(status)) {
                long margin = itemCursor.getLong(20);
                if (margin > 0) {
                    soldText.setVisibility(View.VISIBLE);
                    soldText.setText(String.format(ApiUrls.brazilLocale, "%d%%", margin));
                    soldText.setBackgroundResource(R.drawable.ic_tag_sale_big);
                } else {
                    soldText.setVisibility(View.GONE);
                }
            } else {
                switch (status) {
                    case "SOLD":
                        soldText.setVisibility(View.VISIBLE);
                        soldText.setText(R.string.sold);
                        soldText.setBackgroundResource(R.drawable.ic_tag_sold_big);
                        break;
                    case "ENDED":
                        soldText.setVisibility(View.VISIBLE);
                        soldText.setText(R.string.item_finalized);
                        soldText.setBackgroundResource(R.drawable.ic_tag_finished_big);
                        break;
                    default:
                        soldText.setVisibility(View.GONE);
                        break;
                }
            }
            sellerUsername = itemCursor.getString(7);
            if (sellerUsername != null && !sellerUsername.isEmpty()) {
                usernameText.setText(sellerUsername);
            }
            sellerPhotoUrl = itemCursor.getString(8);
            avatarImage.setImageURI(new ImageUrlBuilder(this).listUri(sellerPhotoUrl));
            // Item-level prices are shown only while no variant is selected, which leaves
            // bindPriceCursor's variant prices in place. With no price range, a positive discount
            // in column 20 shows the discounted price (22) beside the struck-through regular price
            // (21); otherwise only column 22 shows. Items with a price range show 'from - to' from
            // columns 23 and 24.
            if (variantHash == null) {
                if (itemCursor.isNull(23)) {
                    if (!itemCursor.isNull(20) && itemCursor.getDouble(20) > 0) {
                        priceText.setText(itemCursor.getString(22));
                        oldPriceText.setText(itemCursor.getString(21));
                        oldPriceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPriceText.setVisibility(View.VISIBLE);
                    } else {
                        oldPriceText.setVisibility(View.GONE);
                        priceText.setText(itemCursor.getString(22));
                    }
                    installmentsText.setVisibility(View.GONE);
                }
                //if the item has multiple versions (SKUs), we show price range
                else {
                    String priceFrom = itemCursor.getString(23);
                    String priceTo = itemCursor.getString(24);
                    priceText.setText(String.format("%s - %s", priceFrom, priceTo));
                    oldPriceText.setVisibility(View.GONE);
                    installmentsText.setVisibility(View.GONE);
                }
            }
            supportChatsEnabled = cursor.getInt(38) > 0;
            titleText.setText(itemTitle);
            itemDescription = itemCursor.getString(9);
            descriptionText.setText(itemDescription);
            final String descriptionHtml = itemCursor.getString(10);
            // The previous layout listener is removed before a new one is added, so each rebind
            // leaves at most one listener; the API 16 check picks the old or new method name.
            if (descriptionLayoutListener != null) {
                if (Build.VERSION.SDK_INT < 16) {
                    descriptionText.getViewTreeObserver().removeGlobalOnLayoutListener(descriptionLayoutListener);
                } else {
                    descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(descriptionLayoutListener);
                }
            }
            descriptionLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Once the text lays out on more than six lines, the listener removes itself
                    // and shows the view-more label.
                    if (descriptionText.getLineCount() > 6) {
                        if (Build.VERSION.SDK_INT < 16) {
                            descriptionText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        descriptionText.setClickable(true);
                        descriptionContainer.setClickable(true);
                        viewMoreText.setVisibility(View.VISIBLE);
                    }
                }
            };
            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(descriptionLayoutListener);
            // The HTML path is used only when it is non-empty and not the literal text 'null'.
            if (!TextUtils.isEmpty(descriptionHtml) && !descriptionHtml.equalsIgnoreCase("null")) {
                viewMoreText.setVisibility(View.VISIBLE);
                setupDescriptionClick(descriptionHtml);
            }
            // Example: 1 like uses the singular string and 5 likes the plural one, both lowercased
            // in the app locale. Zero keeps the space reserved but invisible.
            int likeCount = itemCursor.getInt(11);
            if (likeCount > 0) {
                if (likeCount == 1) {
                    likesText.setText(String.format(ApiUrls.brazilLocale, "%s %s", String.valueOf(itemCursor.getInt(11)), getString(R.string.like_item).toLowerCase(ApiUrls.brazilLocale)));
                } else {
                    likesText.setText(String.format(ApiUrls.brazilLocale, "%s %s", String.valueOf(itemCursor.getInt(11)), getString(R.string.stuff_liked).toLowerCase(ApiUrls.brazilLocale)));
                }
                likesText.setVisibility(View.VISIBLE);
            } else {
                likesText.setVisibility(View.INVISIBLE);

            }
            likeButton.setTextColor(ContextCompat.getColor(this, R.color.gray));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_grey_48dp, 0, 0, 0);
            hideLoading();
            buttonsContainer.setVisibility(View.VISIBLE);
            // Column 28 is the classified flag; a positive value hides the header button.
            if (itemCursor.getInt(28) > 0) {
                headerButtonContainer.setVisibility(View.GONE);
            }
            updateMapLocation();
            if (!itemCursor.isNull(6)) {
                locationText.setText(itemCursor.getString(6));
            }
            isOwner = getVersionCode() == sellerId;
            final int chatCount = itemCursor.getInt(13);
            // For the owner, the FAB container depends on status. ACTIVE hides republish and shows
            // offers only when chats exist, SOLD offers republish and ENDED offers activate, each
            // hiding edit, mark-sold and offers. Any other status leaves the FAB container hidden
            // as set at the start of the bind.
            if (isOwner) {
                if ("ACTIVE".equals(status)) {
                    fabContainer.setVisibility(View.VISIBLE);
                    republishContainer.setVisibility(View.GONE);
                    if (chatCount > 0) {
                        offersContainer.setVisibility(View.VISIBLE);
                    } else {
                        offersContainer.setVisibility(View.GONE);
                    }
                } else if ("SOLD".equals(status)) {
                    fabContainer.setVisibility(View.VISIBLE);
                    republishContainer.setVisibility(View.VISIBLE);
                    republishText.setText(R.string.item_republish);
                    editContainer.setVisibility(View.GONE);
                    markSoldContainer.setVisibility(View.GONE);
                    offersContainer.setVisibility(View.GONE);
                } else if ("ENDED".equals(status)) {
                    fabContainer.setVisibility(View.VISIBLE);
                    republishContainer.setVisibility(View.VISIBLE);
                    republishText.setText(R.string.item_activate);
                    editContainer.setVisibility(View.GONE);
                    markSoldContainer.setVisibility(View.GONE);
                    offersContainer.setVisibility(View.GONE);
                }
            } else {
                fabContainer.setVisibility(View.GONE);
            }
            int isFavorited = itemCursor.getInt(16);
            boolean alreadyFavorited = isFavorited > 0;
            // The filled heart shows only when the item is favorited and isDebugMode() is true;
            // otherwise the grey style applies.
            if (alreadyFavorited && isDebugMode()) {
                likeButton.setTextColor(ContextCompat.getColor(this, R.color.yop_red_color));
                likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked_red_48dp, 0, 0, 0);
            } else {
                likeButton.setTextColor(ContextCompat.getColor(this, R.color.gray));
                likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_grey_48dp, 0, 0, 0);
            }
            // The follow button appears only for a positive seller id that differs from
            // getVersionCode(), styled from the is_following column.
            if (sellerId > 0 && sellerId != getVersionCode()) {
                isFollowing = itemCursor.getInt(19) > 0;
                if (isFollowing) {
                    styleFollowingButton(followButton);
                } else {
                    styleFollowButton(followButton);
                }
                followButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.GONE);
            }
            // For items not closed, an owner sees either the pending-review notice or a chat
            // summary whose button opens offers; with no chats the button text becomes the promote
            // label. A buyer gets a button chosen by resolveBuyAction.
            if (!"SOLD".equals(status) && !"DELETED".equals(status) && !"ENDED".equals(status)) {
                if (isOwner) {
                    if ("PENDING".equals(status)) {
                        pendingReviewView.setVisibility(View.VISIBLE);
                        buttonsContainer.setVisibility(View.GONE);
                        updateShareVisibility(status);
                    } else {
                        pendingReviewView.setVisibility(View.GONE);
                        buttonsContainer.setVisibility(View.GONE);
                        makeOfferContainer.setVisibility(View.GONE);
                        headerButtonContainer.setVisibility(View.GONE);
                        if (chatCount <= 0) {
                            headerText.setVisibility(View.GONE);
                            makeOfferButton.setText(R.string.promote_item_text_button);
                            makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_white, 0, 0, 0);
                        } else {
                            headerText.setVisibility(View.GONE);
                            makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            if (chatCount == 1) {
                                headerText.setText(R.string.one_chat);
                                makeOfferButton.setText(R.string.view_one_chat);
                            } else {
                                headerText.setText(String.format(ApiUrls.brazilLocale,
                                        getString(R.string.you_have_multiple_chats), chatCount));
                                makeOfferButton.setText(R.string.view_all);
                            }
                            View.OnClickListener clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    actions.openOffers(ItemDetailActivity.this);
                                }
                            };
                            makeOfferContainer.setOnClickListener(clickListener);
                            makeOfferButton.setOnClickListener(clickListener);
                        }
                    }
                } else {
                    String action1 = itemCursor.getString(25);
                    String action2 = itemCursor.getString(26);
                    String action3 = itemCursor.getString(27);
                    // With no first next-action button, no buyer button is configured.
                    if (action1 != null) {
                        String uberAction = resolveBuyAction(action1, action2, action3);
                        switch (uberAction) {
                            case "OFFER":
                                headerButtonContainer.setVisibility(View.VISIBLE);
                                makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_offer_btn, 0);
                                makeOfferContainer.setVisibility(View.VISIBLE);
                                headerText.setVisibility(View.GONE);
                                break;
                            case "BUY_NOW":
                                buyNowEnabled = true;
                                makeOfferButton.setText(R.string.register_buy_now);
                                makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
                                makeOfferContainer.setBackgroundResource(R.drawable.red_button_pressed);
                                makeOfferButton.setCompoundDrawablePadding(8);
                                makeOfferContainer.setVisibility(View.VISIBLE);
                                headerButtonContainer.setVisibility(View.VISIBLE);
                                headerText.setVisibility(View.GONE);
                                break;
                            case "PAY":
                            case "PAY_WITH_DEFAULTS":
                            case "PAY_WITH_YOP_PAY":
                                makeOfferButton.setText(R.string.purchase_offer);
                                makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
                                makeOfferButton.setCompoundDrawablePadding(8);
                                makeOfferContainer.setBackgroundResource(R.drawable.red_button_pressed);
                                makeOfferContainer.setVisibility(View.VISIBLE);
                                headerButtonContainer.setVisibility(View.VISIBLE);
                                headerText.setVisibility(View.GONE);
                                purchaseOption = itemCursor.getInt(30);
                                View.OnClickListener clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        actions.showPrompt(ItemDetailActivity.this, purchaseOption);
                                    }
                                };
                                makeOfferContainer.setOnClickListener(clickListener);
                                makeOfferButton.setOnClickListener(clickListener);
                                break;
                            // Any other action keeps the header button. If there is no bid price
                            // in column 4 nothing else is added; otherwise the header shows the
                            // price the user offered. In both cases the header button reads 'view
                            // chat'.
                            default:
                                headerButtonContainer.setVisibility(View.VISIBLE);
                                if (itemCursor.isNull(4)) {
                                    makeOfferContainer.setVisibility(View.GONE);
                                    headerButtonContainer.setVisibility(View.VISIBLE);
                                } else {
                                    makeOfferContainer.setVisibility(View.GONE);
                                    headerText.setVisibility(View.VISIBLE);
                                    headerText.setText(String.format(ApiUrls.brazilLocale,
                                            "%s %s", getString(R.string.you_offered), itemCursor.getString(4)));
                                }
                                headerButton.setText(R.string.view_chat);
                                break;
                        }
                    }
                }
            } else {
                // Closed items never show the offer button. Buyers get a status message, while
                // owners of sold or ended items lose the bottom buttons.
                makeOfferContainer.setVisibility(View.GONE);
                switch (status) {
                    case "DELETED":
                        headerText.setText(R.string.item_deleted_description);
                        break;
                    case "SOLD":
                        if (isOwner) {
                            buttonsContainer.setVisibility(View.GONE);
                        } else {
                            headerText.setText(R.string.this_item_was_sold);
                            headerText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "ENDED":
                        if (isOwner) {
                            buttonsContainer.setVisibility(View.GONE);
                        } else {
                            headerText.setText(R.string.item_finalized_publish);
                            headerText.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
            // The seller fragment gets the cursor plus the column positions for seller id, reply
            // speed, username, photo and the four reputation counts (34 to 37), so these numbers
            // must match itemColumns.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lyt_container);
            actions.updateFragment(fragment, cursor, cursor.getInt(2), 33,
                    7, 8, 34,
                    35, 36, 37);
            // The bonus alert is for signed-in buyers only. A stored Date.toString() date is compared
            // with today by two-digit day. An unparsable or null date hides the alert; an empty
            // string shows it.
            if (isDebugMode() && !isOwner) {
                // The pattern is the default Date.toString() form. Example: a date stored on the
                // 5th hides the alert on any later 5th, even in another month, and shows it on
                // every other day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
                String bonusAmount = PreferenceStore.getBonusAmountPretty(this);
                String bonusDate = PreferenceStore.getBonusDateString(this);
                if (!TextUtils.isEmpty(bonusDate)) {
                    try {
                        Date dateChecked = dateFormat.parse(bonusDate);
                        SimpleDateFormat checkBonus = new SimpleDateFormat("dd", ApiUrls.brazilLocale);
                        CharSequence preferenceBonusDate = checkBonus.format(dateChecked);
                        CharSequence today = checkBonus.format(new Date());
                        if (!preferenceBonusDate.toString().equals(today.toString())) {
                            bonusAmountText.setText(String.format(getString(R.string.bonus_alert), bonusAmount));
                            bonusAlert.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException pe) {
                        bonusAlert.setVisibility(View.GONE);
                    }
                } else if (bonusDate == null) {
                    bonusAlert.setVisibility(View.GONE);
                } else {
                    bonusAmountText.setText(String.format(getString(R.string.bonus_alert), bonusAmount));
                    bonusAlert.setVisibility(View.VISIBLE);
                }
            } else bonusAlert.setVisibility(View.GONE);
            // When actions.canShowOffers() is true, the buy-now style replaces every earlier
            // choice: header, follow and like controls are hidden and the offer button reads buy
            // now.
            if (actions.canShowOffers()) {
                headerButtonContainer.setVisibility(View.GONE);
                headerButton.setVisibility(View.GONE);
                makeOfferButton.setText(R.string.register_buy_now);
                makeOfferButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
                makeOfferContainer.setBackgroundResource(R.drawable.red_button_pressed);
                makeOfferButton.setCompoundDrawablePadding(8);
                makeOfferContainer.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                likeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the second progress bar and shows the bottom buttons; bindItemCursor may hide
     * buttonsContainer again afterwards depending on owner and status.
     */
    private void hideLoading() {
        findViewById(R.id.progressBar2).setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the plain-text description screen with the title and description from the last bind.
     */
    public void onClickDescription(View view) {
        Intent intent = new Intent(this, DescriptionActivity.class);
        intent.putExtra("title", itemTitle);
        intent.putExtra("description", itemDescription);
        startActivity(intent);
    }

    /**
     * Keeps the menu for updateShareVisibility and calls it with no status. This leaves the share
     * item as inflated but registers the app-bar listener if both views are ready.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.item_detail, menu);
        optionsMenu = menu;
        updateShareVisibility((CharSequence) null);
        return true;
    }

    /**
     * Hides the share action for SOLD, ENDED, PENDING and DELETED items and shows it otherwise; an
     * empty status changes nothing. It also registers the avatar-collapse listener once, which
     * needs both the menu and the app bar, so it runs from whichever of onCreateOptionsMenu or
     * bindItemCursor comes first with both set.
     */
    protected void updateShareVisibility(CharSequence status) {
        if (optionsMenu != null && appBar != null) {
            MenuItem shareItem = optionsMenu.findItem(R.id.action_share);
            if (!TextUtils.isEmpty(status)) {
                if ("SOLD".equals(status)
                        || "ENDED".equals(status)
                        || "PENDING".equals(status)) {
                    shareItem.setVisible(false);
                } else {
                    shareItem.setVisible(!"DELETED".equals(status));
                }

            }
            if (offsetChangedListener == null) {
            offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Fully collapsed hides the avatar and follow row, and fully expanded restores
                    // their rest scale and position. In between, they shrink and slide step by
                    // step.
                    if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        avatarImage.setVisibility(View.GONE);
                        followContainer.setVisibility(View.GONE);
                    } else if (verticalOffset == 0) {
                        avatarImage.setScaleX(avatarStartScale);
                        avatarImage.setScaleY(avatarStartScale);
                        avatarImage.setY(avatarStartY);
                        followContainer.setY(followStartY);
                    } else {
                        float ativaY = appBarLayout.getY();
                        if (scrollAnchor == 0) {
                            scrollAnchor = verticalOffset;
                        }
                        avatarImage.setVisibility(View.VISIBLE);
                        followContainer.setVisibility(View.VISIBLE);
                        float scaleAvatar = avatarImage.getScaleY();
                        // The app bar's Y has fallen since the last call, so it is collapsing. A
                        // jump of more than 150 pixels moves both views up 150 at once; otherwise
                        // the avatar shrinks by 0.007 per call, and once its scale is more than
                        // 0.15 below the start, both views also move up 4 pixels. From a start
                        // scale of 1.0 changed only here, the 23rd shrinking call is the first to
                        // move them.
                        if (lastVerticalOffset > ativaY) {
                            if ((scrollAnchor - verticalOffset) > 150) {
                                followContainer.setY(followContainer.getY() - 150);
                                avatarImage.setY(avatarImage.getY() - 150);
                            } else if (avatarStartScale - 0.15f > scaleAvatar) {
                                followContainer.setY(followContainer.getY() - 4);
                                avatarImage.setY(avatarImage.getY() - 4);
                                avatarImage.setScaleX(avatarImage.getScaleX() - 0.007f);
                                avatarImage.setScaleY(scaleAvatar - 0.007f);
                            } else {
                                avatarImage.setScaleX(avatarImage.getScaleX() - 0.007f);
                                avatarImage.setScaleY(scaleAvatar - 0.007f);
                            }
                        } else if (lastVerticalOffset < ativaY) {
                            if ((scrollAnchor - verticalOffset) > 150) {
                                followContainer.setY(followContainer.getY() + 150);
                                avatarImage.setY(avatarImage.getY() + 150);
                            } else if (scaleAvatar <= avatarStartScale) {
                                if (avatarStartScale - 0.15f > scaleAvatar && followStartY > followContainer.getY()) {
                                    followContainer.setY(followContainer.getY() + 4);
                                    avatarImage.setY(avatarImage.getY() + 4);
                                }
                                avatarImage.setScaleX(avatarImage.getScaleX() + 0.007f);
                                avatarImage.setScaleY(scaleAvatar + 0.007f);
                            }

                        }
                        // Scaling pivots on the top centre so the avatar shrinks toward its top
                        // edge. Both values are saved for the next call's comparison.
                        avatarImage.setPivotX(avatarImage.getWidth() / 2);
                        avatarImage.setPivotY(0);
                        lastVerticalOffset = ativaY;
                        scrollAnchor = verticalOffset;
                    }
                }
            };
            appBar.addOnOffsetChangedListener(offsetChangedListener);
            }
        }
    }

    /**
     * For the owner this shares the item. A buyer needs a variant hash: if features are still
     * unchosen, it flings the app bar, builds missingFeatures from availableFeatures against
     * selectedFeatures and redraws the rows to flag them. If all are chosen, it looks up the hash
     * synchronously with loader 3's filter and opens purchase on exactly one match. Failures are
     * only logged.
     */
    public void onClickMakeOffer(View view) {
        if (isOwner) {
            shareItem();
        } else {
            //we should have selected features for this item for a make offer open
            if (variantHash == null) {
                //open dialog for selecting features
                if (selectedFeatures.size() < availableFeatures.size()) {
                    missingFeatures = new ArrayList<>();
                    for (Map.Entry<String, String> feature : availableFeatures.entrySet()) {
                        final String key = feature.getKey();
                        if (selectedFeatures.size() > 0) {
                            for (ProductVariant feat :
                                    selectedFeatures.values()) {
                                if (!key.equals(feat.getId())) {
                                    missingFeatures.add(key);
                                }
                            }
                        } else {
                            missingFeatures.add(key);
                        }
                    }
                    if (missingFeatures.size() > 0) {
                        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)
                                ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
                        if (behavior != null) {
                            behavior.onNestedFling(coordinator, appBar, null, 0, 12000, true);
                        }
                        refreshVariantViews();
                    } else {
                        getAppDependencies().logError(new Exception("featuresIncomplete.size(): " + missingFeatures.size()));
                    }
                } else {
                    //all features are chosen but the variant hash is missing: look it up again
                    String variantFilter = buildVariantFilter();
                    // This query runs directly on the content resolver, not through a loader, so
                    // its cursor is closed here.
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(DataContract.Variants.contentUri, variantHashProjection, variantFilter,
                            null, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                            selectVariant(cursor.getString(0));
                            openPurchase();
                        } else {
                            getAppDependencies().logError(new Exception("OMG we couldn't find the right variant Hash"));
                        }
                        cursor.close();
                    } else {
                        getAppDependencies().logError(new Exception("cursor null when trying to detect variant hash"));
                    }

                }
            } else {
                openPurchase();
            }
        }
    }

    /**
     * Sends buy-now as 1 or 0 and secure payment as a boolean to the navigator, together with the
     * seller id and the current variant hash.
     */
    private void openPurchase() {
        Map<String, Object> purchaseMetadata = new HashMap<>();
        purchaseMetadata.put("BuyNow", buyNowEnabled ? 1 : 0);
        purchaseMetadata.put("YopPago", securePaymentEnabled);
        actions.openBuyNow(this, sellerId, purchaseMetadata, variantHash);
    }

    /**
     * Passes whether the item is favorited (column 16) and the value of column 11 to the
     * navigator.
     */
    public void onClickLike(View view) {
        if (itemCursor != null && itemCursor.moveToFirst()) {
            final boolean alreadyLiked = itemCursor.getInt(16) > 0;
            int position = itemCursor.getInt(11);
            actions.onClickLike(this, alreadyLiked, position);
        }
    }

    /**
     * Opens the chat for the conversation id in column 17 with a prefilled variant question, using
     * the seller username from column 7.
     */
    public void onClickVariantsAlert(View view) {
        if (itemCursor != null && itemCursor.moveToFirst()) {
            actions.openChat(this, getString(R.string.chat_variant_msg), itemCursor.getInt(17), itemCursor.getString(7));
        }
    }

    public void onClickUser(View view) {
        getAppDependencies().trackEvent(this, "Item", "ClickUser");
        actions.openProfile(this, sellerId);
    }

    /**
     * Passes the current follow state and seller details; isFollowing changes only when the item
     * cursor is rebound.
     */
    public void onClickFollow(View view) {
        actions.onClickFollow(this, getFragmentManager(), isFollowing, sellerPhotoUrl, sellerUsername, sellerId);
    }

    /**
     * Owners get no action. Buyers open the item's chat when support chats are enabled. Otherwise
     * a dialog offers a support chat, with cancel and close both dismissing it, and showing it and
     * each choice are tracked.
     */
    public void onClickHeaderButton(View view) {
        if (!isOwner) {
            if (supportChatsEnabled) {
                actions.openChat(this, null, itemCursor.getInt(17), itemCursor.getString(7));
            } else {
                //handle disabled chatting
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_chat_no_available);
                dialog.findViewById(R.id.btn_chat_yop).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        getAppDependencies().trackEvent(ItemDetailActivity.this, "Click", "ChatWithYopPopUp");
                        actions.openSupportChat(ItemDetailActivity.this);
                    }
                });
                View.OnClickListener cancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getAppDependencies().trackEvent(ItemDetailActivity.this, "Click", "ReturnPopUpDisabledChat");
                        dialog.cancel();
                    }
                };
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(cancel);
                dialog.findViewById(R.id.img_close).setOnClickListener(cancel);
                getAppDependencies().trackEvent(this, "PopUp", "DisabledChat");
                dialog.show();
            }
        }
    }

}
