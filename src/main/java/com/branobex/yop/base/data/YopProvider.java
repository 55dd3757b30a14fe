/*
 * Serves a local SQLite cache of items, users, bids, deals, promotions, variants and related rows
 * to the app through content URIs. uriMatcher turns each URI path into an integer code, and query,
 * insert, update, bulkInsert and delete each switch on that code to pick a table or a prebuilt
 * join. Reads use SQLiteQueryBuilder joins set up once in the static block, and some paths append
 * fixed filters so that each row carries a single image. Writes either insert plainly or go
 * through upsertRow, which falls back to an update by _id when the insert hits a constraint, and
 * bulk writes run inside one transaction. Query cursors register on their URI and writes that
 * change rows call notifyChange on it; the paths accepted differ per operation, and an unmatched
 * path throws, except in bulkInsert, which hands it to the base class.
 */
package com.branobex.yop.base.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import unnamed.MarketplaceCacheHelper;
import unnamed.DataContract;

/**
 * As a ContentProvider this class is created by the system, which calls onCreate before the other
 * methods; all database access goes through databaseHelper rather than a database held in a field.
 */
public class YopProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher, grouped in hundreds per table; where a table has two
     * paths the codes differ by one. For users, items, bids, variants and sell_categories the bare
     * path takes the round code and the path with a trailing segment the code one higher, while
     * for wallet, coupon and bank the segment path takes the round code and the bare path the
     * higher one.
     */
    private static final int SELL_CATEGORIES = 100;
    private static final int SELL_CATEGORIES_WITH_ID = 101;
    private static final int USERS = 200;
    private static final int USERS_WITH_ID = 201;
    private static final int ITEMS = 300;
    private static final int ITEMS_WITH_ID = 301;
    private static final int CHATS = 500;
    private static final int BIDS = 600;
    private static final int BIDS_WITH_ID = 601;
    private static final int RATINGS = 700;
    private static final int NOTIFICATIONS = 800;
    private static final int ITEM_IMAGES = 900;
    private static final int LIST_RESULT = 1000;
    private static final int USER_LIST_RESULT = 1100;
    private static final int CONVERSATION = 1300;
    private static final int RATING_LIST_RESULT = 1500;
    private static final int WALLET = 1700;
    private static final int WALLET_SPECIFIC = 1701;
    private static final int COUPON = 1800;
    private static final int COUPON_SPECIFIC = 1801;
    private static final int BANK = 1900;
    private static final int BANK_SPECIFIC = 1901;
    private static final int MONEY = 2000;
    private static final int INTEREST = 2100;
    private static final int NOTIFICATION_CENTER_ACTIVITY = 2300;
    private static final int PROMOTIONS = 2400;
    private static final int PROMOTION_USERS = 2500;
    private static final int AUDIT = 2600;
    private static final int PROMOTION_AUXILIARY = 2700;
    private static final int NEXT_ACTIONS = 2800;
    private static final int DEAL_LIST_RESULT = 2900;
    private static final int DEAL = 3000;
    private static final int INSTALLMENTS = 3100;
    private static final int SUGGESTIONS = 3200;
    private static final int SHIPPING_ADDRESS = 3300;
    private static final int FACET = 3400;
    private static final int SLICE = 3500;
    private static final int BREADCRUMB = 3700;
    private static final int VARIANTS = 3900;
    private static final int VARIANTS_WITH_ID = 3901;
    private static final int VARIANT_DEFINITIONS = 4000;
    private static final int FEATURES = 4100;

    /**
     * Set in onCreate and used by every operation; each call asks it for a readable or writable
     * database instead of keeping one open here.
     */
    private MarketplaceCacheHelper databaseHelper;
    /**
     * Built during class initialisation, before the static block below runs, since static
     * initialisers run in textual order; buildUriMatcher touches none of the query builders, so
     * that order does not matter.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Join builders, one per joined read; the static block only sets their tables, and query
     * passes projection, selection and sort order to them on each call. A column name present in
     * more than one joined table must be qualified, as in items._id, or SQLite rejects it as
     * ambiguous.
     */
    private static final SQLiteQueryBuilder itemQueryBuilder;
    private static final SQLiteQueryBuilder itemListQueryBuilder;
    private static final SQLiteQueryBuilder listResultQueryBuilder;
    private static final SQLiteQueryBuilder userListResultQueryBuilder;
    private static final SQLiteQueryBuilder chatQueryBuilder;
    private static final SQLiteQueryBuilder ratingListResultQueryBuilder;
    private static final SQLiteQueryBuilder conversationQueryBuilder;
    private static final SQLiteQueryBuilder promotionQueryBuilder;
    private static final SQLiteQueryBuilder notificationCenterQueryBuilder;
    private static final SQLiteQueryBuilder dealListResultQueryBuilder;
    private static final SQLiteQueryBuilder dealQueryBuilder;
    private static final SQLiteQueryBuilder bidQueryBuilder;
    private static final SQLiteQueryBuilder sliceQueryBuilder;
    private static final SQLiteQueryBuilder breadcrumbQueryBuilder;
    private static final SQLiteQueryBuilder variantQueryBuilder;
    private static final SQLiteQueryBuilder variantItemQueryBuilder;
    private static final SQLiteQueryBuilder bidVariantQueryBuilder;


    static {
        itemQueryBuilder = new SQLiteQueryBuilder();
        // next_actions rows are matched on their bid_id when set, otherwise their item_id, against
        // the item's current bid id when that bid is cached, otherwise the item's own id. Example:
        // item 5 with current_bid 9 pairs with a next_actions row whose bid_id is 9; item 5 with
        // no current bid pairs with a row whose bid_id is null and item_id is 5.
        itemQueryBuilder.setTables("items LEFT JOIN users ON items.user_id = users._id LEFT JOIN bids ON items.current_bid = bids._id LEFT JOIN next_actions ON IFNULL (next_actions.bid_id , next_actions.item_id) = IFNULL (bids._id , items._id )");
        itemListQueryBuilder = new SQLiteQueryBuilder();
        // Items are inner-joined to users, so an item whose users row is absent is left out; the
        // images join gives one row per image, which the ITEMS query narrows to zOrder 1.
        itemListQueryBuilder.setTables("items INNER JOIN users ON items.user_id = users._id LEFT JOIN item_images ON items._id = item_images.item_id");

        listResultQueryBuilder = new SQLiteQueryBuilder();
        // Starts from list_results so only items listed there come back, one row per listed item
        // and image before the LIST_RESULT filter; an item with no users row still appears, with
        // null user columns.
        listResultQueryBuilder.setTables("list_results INNER JOIN items ON list_results.item_id = items._id LEFT JOIN users ON items.user_id = users._id LEFT JOIN item_images ON items._id = item_images.item_id");

        userListResultQueryBuilder = new SQLiteQueryBuilder();
        // Inner join: a user_list_results row whose user is absent from users is dropped.
        userListResultQueryBuilder.setTables("user_list_results INNER JOIN users ON user_list_results.user_id = users._id");

        chatQueryBuilder = new SQLiteQueryBuilder();
        // Chats keep their rows even when the linked bid or user is missing; those columns are
        // then null.
        chatQueryBuilder.setTables("chats LEFT JOIN bids ON chats.bid_id = bids._id LEFT JOIN users ON chats.user_id = users._id");

        ratingListResultQueryBuilder = new SQLiteQueryBuilder();
        // Both joins are inner, so a result is dropped unless its rating and the user in the
        // rating's from_user_id both exist; the user columns describe who gave the rating.
        ratingListResultQueryBuilder.setTables("rating_list_results INNER JOIN ratings ON rating_list_results.rating_id = ratings._id INNER JOIN users ON ratings.from_user_id = users._id");

        conversationQueryBuilder = new SQLiteQueryBuilder();
        // The CONVERSATION query adds no filter, so each conversation yields one row per pairing
        // of its item's images and its chats: 2 images and 3 chats give 6 rows, while none of
        // either still gives 1 row with nulls. next_actions is matched by the same IFNULL rule as
        // in the single-item join.
        conversationQueryBuilder.setTables("conversations LEFT JOIN items ON conversations.item_id = items._id LEFT JOIN users ON conversations.user_id = users._id LEFT JOIN bids ON conversations.bid_id = bids._id LEFT JOIN item_images ON items._id = item_images.item_id LEFT JOIN chats ON conversations._id = chats.conversation_id LEFT JOIN next_actions ON IFNULL (next_actions.bid_id , next_actions.item_id) = IFNULL (bids._id , items._id )");

        promotionQueryBuilder = new SQLiteQueryBuilder();
        // Each promotion pairs with every promotion_auxiliary row whose promotion_aux_id equals
        // its _id, or with nulls when there is none.
        promotionQueryBuilder.setTables("promotions LEFT JOIN promotion_auxiliary ON promotions._id = promotion_auxiliary.promotion_aux_id");

        notificationCenterQueryBuilder = new SQLiteQueryBuilder();
        // Activity rows are kept even without a user, item or image, which is why the
        // NOTIFICATION_CENTER_ACTIVITY query also accepts a null zOrder.
        notificationCenterQueryBuilder.setTables("notification_center_activity LEFT JOIN users ON notification_center_activity.user_id = users._id LEFT JOIN items ON notification_center_activity.item_id = items._id LEFT JOIN item_images ON items._id = item_images.item_id");

        dealListResultQueryBuilder = new SQLiteQueryBuilder();
        // Driven by deal_list_results and inner-joined to bids, so a result without a cached bid
        // is dropped; item, next action and user columns are reached through the bid, the user
        // being the one in bids.user_id.
        dealListResultQueryBuilder.setTables("deal_list_results INNER JOIN bids ON deal_list_results.bid_id = bids._id LEFT JOIN items ON bids.item_id = items._id LEFT JOIN next_actions ON bids._id = next_actions.bid_id LEFT JOIN users ON users._id = bids.user_id");

        dealQueryBuilder = new SQLiteQueryBuilder();
        // ratings is joined twice under two aliases so the from and to ratings of one deal can be
        // selected side by side, as rating_table_user_from._id and rating_table_user_to._id;
        // without the aliases the two joins would clash on the table name.
        dealQueryBuilder.setTables("deal LEFT JOIN bids ON deal.bid_id = bids._id LEFT JOIN items ON bids.item_id = items._id LEFT JOIN next_actions ON bids._id = next_actions.bid_id LEFT JOIN users ON users._id = bids.user_id LEFT JOIN ratings AS rating_table_user_from ON deal.rating_from_id = rating_table_user_from._id LEFT JOIN ratings AS rating_table_user_to ON deal.rating_to_id = rating_table_user_to._id LEFT JOIN shipping_address ON deal.buyer_address_id = shipping_address._id");

        bidQueryBuilder = new SQLiteQueryBuilder();
        // Only bids whose item is cached are returned, since the join is inner.
        bidQueryBuilder.setTables("bids INNER JOIN items ON items._id = bids.item_id");

        sliceQueryBuilder = new SQLiteQueryBuilder();
        // Each slice row carries the columns of its facet, matched by facet_id.
        sliceQueryBuilder.setTables("slice_results LEFT JOIN facet_results ON facet_results._id = slice_results.facet_id");

        breadcrumbQueryBuilder = new SQLiteQueryBuilder();
        breadcrumbQueryBuilder.setTables("breadcrumb LEFT JOIN facet_results ON facet_results.key = breadcrumb.result_key");

        variantQueryBuilder = new SQLiteQueryBuilder();
        // Variants are tied to their definitions through variant_hash and each definition to its
        // feature, so one variant gives one row per definition.
        variantQueryBuilder.setTables("variants LEFT JOIN variant_definitions ON variants.variant_hash = variant_definitions.variant_hash LEFT JOIN features ON variant_definitions.feature_id = features._id");

        variantItemQueryBuilder = new SQLiteQueryBuilder();
        // Extends the variant join with the item, the item's user and images; images are matched
        // by variant_hash, not by item id, so only images stored for that exact variant come back.
        variantItemQueryBuilder.setTables("variants LEFT JOIN variant_definitions ON variants.variant_hash = variant_definitions.variant_hash LEFT JOIN features ON variant_definitions.feature_id = features._id LEFT JOIN items ON variants.item_id = items._id LEFT JOIN users ON items.user_id = users._id LEFT JOIN item_images ON variants.variant_hash = item_images.variant_hash");

        bidVariantQueryBuilder = new SQLiteQueryBuilder();
        // Starts from bids and keeps each bid even when its variant, item or features are missing,
        // unlike bidQueryBuilder, which drops bids without an item.
        bidVariantQueryBuilder.setTables("bids LEFT JOIN variants ON bids.variant_hash = variants.variant_hash LEFT JOIN items ON bids.item_id = items._id LEFT JOIN variant_definitions ON variants.variant_hash = variant_definitions.variant_hash LEFT JOIN features ON variant_definitions.feature_id = features._id");
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; returning true reports that the provider loaded, and
        // databases are requested later through getReadableDatabase and getWritableDatabase.
        databaseHelper = new MarketplaceCacheHelper(getContext());
        return true;
    }

    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is the code returned for any URI no pattern below fits, which each switch sends
        // to its default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // URIs whose authority differs from this string match no pattern.
        String authority = "com.branobex.yop.base.data";

        matcher.addURI(authority, "sell_categories", SELL_CATEGORIES);
        // The * wildcard takes one path segment of any text, so sell_categories/abc matches too;
        // the query then reads the id with ContentUris.parseId, which throws NumberFormatException
        // for a non-numeric segment.
        matcher.addURI(authority, "sell_categories/*", SELL_CATEGORIES_WITH_ID);
        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/*", USERS_WITH_ID);
        matcher.addURI(authority, "items", ITEMS);
        matcher.addURI(authority, "items/*", ITEMS_WITH_ID);
        matcher.addURI(authority, "chats", CHATS);
        matcher.addURI(authority, "bids", BIDS);
        matcher.addURI(authority, "bids/*", BIDS_WITH_ID);
        matcher.addURI(authority, "ratings", RATINGS);
        matcher.addURI(authority, "notifications", NOTIFICATIONS);
        matcher.addURI(authority, "item_images", ITEM_IMAGES);
        matcher.addURI(authority, "list_result", LIST_RESULT);
        matcher.addURI(authority, "user_list_result", USER_LIST_RESULT);
        matcher.addURI(authority, "conversation", CONVERSATION);
        matcher.addURI(authority, "rating_list_result", RATING_LIST_RESULT);
        // The wallet, coupon and bank segment paths map to the round codes; query reads the row id
        // from the segment, while insert, update and bulkInsert ignore it.
        matcher.addURI(authority, "wallet/*", WALLET);
        matcher.addURI(authority, "wallet", WALLET_SPECIFIC);
        matcher.addURI(authority, "coupon/*", COUPON);
        matcher.addURI(authority, "coupon", COUPON_SPECIFIC);
        matcher.addURI(authority, "bank/*", BANK);
        matcher.addURI(authority, "bank", BANK_SPECIFIC);
        matcher.addURI(authority, "money", MONEY);
        matcher.addURI(authority, "interest", INTEREST);
        matcher.addURI(authority, "notification_center_activity", NOTIFICATION_CENTER_ACTIVITY);
        matcher.addURI(authority, "promotions", PROMOTIONS);
        matcher.addURI(authority, "promotion_users", PROMOTION_USERS);
        matcher.addURI(authority, "audit", AUDIT);
        matcher.addURI(authority, "promotion_auxiliary", PROMOTION_AUXILIARY);
        matcher.addURI(authority, "next_actions", NEXT_ACTIONS);
        // The rating_deal_result path gives DEAL_LIST_RESULT, which reads and writes
        // deal_list_results.
        matcher.addURI(authority, "rating_deal_result", DEAL_LIST_RESULT);
        matcher.addURI(authority, "deal", DEAL);
        matcher.addURI(authority, "installments", INSTALLMENTS);
        matcher.addURI(authority, "suggestions", SUGGESTIONS);
        matcher.addURI(authority, "shipping_address", SHIPPING_ADDRESS);
        matcher.addURI(authority, "facet", FACET);
        matcher.addURI(authority, "slice", SLICE);
        matcher.addURI(authority, "breadcrumb", BREADCRUMB);
        matcher.addURI(authority, "variants", VARIANTS);
        matcher.addURI(authority, "variants/*", VARIANTS_WITH_ID);
        matcher.addURI(authority, "variant_definitions", VARIANT_DEFINITIONS);
        matcher.addURI(authority, "features", FEATURES);

        return matcher;

    }

    @Override
    public String getType(Uri uri) {
        // Thrown for every URI, matched or not, so no MIME type is ever returned.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Set in every case; the default branch throws, which keeps the variable definitely
        // assigned for the lines after the switch.
        Cursor retCursor;
        // Each case either queries one table directly or runs a prebuilt join, passing the
        // caller's projection, selection, arguments and sort order through unless the case builds
        // its own selection. Paths with no case here, such as ratings, facet or
        // promotion_auxiliary, fall to the default branch.
        switch (uriMatcher.match(uri)) {
            case SELL_CATEGORIES:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "sell_categories",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case SELL_CATEGORIES_WITH_ID:
                // The id comes from the last path segment and replaces the caller's selection and
                // arguments entirely: sell_categories/12 queries with _id = '12'.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "sell_categories",
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;

            case USERS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case USERS_WITH_ID:
                // Same pattern as for sell_categories: users/7 reads the row with _id = '7',
                // ignoring selection and selectionArgs.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "users",
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;

            case ITEMS:
                // Appends a fixed filter to the caller's selection with a bare AND and no
                // brackets, so a caller selection using OR needs its own brackets; with a null
                // selection only the filter remains. Example: items.user_id = ? becomes
                // items.user_id = ? AND item_images.zOrder = 1. Because the filter needs an image
                // row, items with no zOrder 1 image are left out, and an item with images at
                // zOrder 1, 2 and 3 yields one row.
                String selectionItems = (selection == null ? "" : selection + " AND ") + "item_images.zOrder = 1";
                retCursor = itemListQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selectionItems,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case ITEMS_WITH_ID:
                // items._id is qualified because users, bids and next_actions in this join also
                // have an _id column; the caller's selection is replaced by the id from the path,
                // so items/42 gives items._id = '42'.
                retCursor = itemQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        "items._id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case CHATS:
                retCursor = chatQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case BIDS:
                // Uses the inner join, so bids whose item is not cached are missing here, though
                // bids/<id> below still returns them.
                retCursor = bidQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case BIDS_WITH_ID:
                // The id is placed unquoted and the caller's selection and arguments are dropped;
                // bids._id is qualified because items and features in this join also carry _id.
                retCursor = bidVariantQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        "bids._id = " + ContentUris.parseId(uri),
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;

            case NOTIFICATIONS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "notifications",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case ITEM_IMAGES:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "item_images",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case LIST_RESULT:
                // Two filters are appended: the zOrder 1 image of the DEFAULT_VARIANT variant
                // only, so each listed item gives at most one row and an item without such an
                // image gives none. The caller's selection is joined with the same bare AND as for
                // ITEMS.
                String selectionListResult = (selection == null ? "" : selection + " AND ") + "item_images.zOrder = 1 AND item_images.variant_hash = 'DEFAULT_VARIANT'";
                retCursor = listResultQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selectionListResult,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case USER_LIST_RESULT:
                retCursor = userListResultQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case CONVERSATION:
                retCursor = conversationQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case RATING_LIST_RESULT:
                retCursor = ratingListResultQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case WALLET:
                // Reached by wallet/<id>: the segment becomes _id = '<id>' and replaces the
                // selection, while selectionArgs are still passed along.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "wallet",
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case WALLET_SPECIFIC:
                // The bare wallet path applies the caller's selection, unlike the segment path
                // above.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "wallet",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case COUPON:
                // coupon/<id> reads one row by id as wallet/<id> does; the bare coupon path below
                // takes the caller's selection.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "coupon",
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case COUPON_SPECIFIC:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "coupon",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case BANK:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "bank",
                        projection,
                        "_id = '" + ContentUris.parseId(uri) + "'",
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case BANK_SPECIFIC:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "bank",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case MONEY:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "money",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case INTEREST:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "interest",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case NOTIFICATION_CENTER_ACTIVITY:
                // Rows without any image are kept as well
                String selectionNotificationActivity = (selection == null ? "" : selection + " AND ") + "((item_images.zOrder = 1 AND item_images.variant_hash = 'DEFAULT_VARIANT') OR item_images.zOrder IS NULL)";
                retCursor = notificationCenterQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selectionNotificationActivity,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case PROMOTIONS:
                retCursor = promotionQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case PROMOTION_USERS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "promotion_users",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case AUDIT:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "audit",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case NEXT_ACTIONS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "next_actions",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case DEAL_LIST_RESULT:
                // Reads through deal_list_results, so only bids listed there come back.
                retCursor = dealListResultQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case DEAL:
                // No id is taken from the path; the caller picks the deal with a selection, and
                // columns shared by the joined tables, such as _id, need their table or alias
                // prefix.
                retCursor = dealQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case INSTALLMENTS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "installments",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case SUGGESTIONS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "suggestions",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case SHIPPING_ADDRESS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "shipping_address",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case SLICE:
                // Joins each slice to its facet; facet rows themselves have no query path, only
                // insert, bulkInsert and delete.
                retCursor = sliceQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case BREADCRUMB:
                // Reads the breadcrumb table alone, so no facet_results columns are available
                // here.
                retCursor = databaseHelper.getReadableDatabase().query(
                        "breadcrumb",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case VARIANTS:
                // One row per variant definition, as set by the variant join.
                retCursor = variantQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case VARIANTS_WITH_ID:
                // The last segment is compared with variants.variant_hash; sqlEscapeString wraps
                // it in single quotes and doubles any quote inside, so abc becomes 'abc' and O'k
                // becomes 'O''k', keeping the segment one SQL string literal.
                String itemId = uri.getLastPathSegment();
                // The zOrder 1 filter keeps one image for the variant, so a variant without such
                // an image returns no rows.
                String selectionItemVariants = (selection == null ? "" : selection + " AND ") + "item_images.zOrder = 1 AND variants.variant_hash = " + DatabaseUtils.sqlEscapeString(itemId);
                retCursor = variantItemQueryBuilder.query(
                        databaseHelper.getReadableDatabase(),
                        projection,
                        selectionItemVariants,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case VARIANT_DEFINITIONS:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "variant_definitions",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case FEATURES:
                retCursor = databaseHelper.getReadableDatabase().query(
                        "features",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            default:
                // Reached for unmatched URIs and for matched codes that have no read case here.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Registers the cursor on the URI it was read from, so a notifyChange posted on that URI
        // by one of the write methods below marks it for reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Set by every case that does not throw; the default branch throws, so the return below
        // never sees it unset.
        Uri returnuri;
        // Obtained before matching, so even an unmatched URI asks the helper for a writable
        // database before the default branch throws.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case SELL_CATEGORIES:
                // _id is declared in this first case, but the whole switch shares one scope, so
                // later cases reuse it; moving or removing this case would break their
                // declarations. db.insert reports failure as -1 instead of throwing, and any id
                // not above zero becomes a SQLException.
                long _id = db.insert("sell_categories", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.SellCategories.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case USERS:
                // Users go through upsertRow, so inserting a user that already exists by _id
                // updates it in place and still returns that _id.
                _id = upsertRow(db, "users", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Users.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case ITEMS:
                _id = upsertRow(db, "items", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Items.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case CHATS:
                // Plain-insert cases such as this one add a new row each time; a conflict with an
                // existing row makes db.insert return -1 and the case throw.
                _id = db.insert("chats", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Chats.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case BIDS:
                _id = upsertRow(db, "bids", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Bids.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case RATINGS:
                _id = db.insert("ratings", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Ratings.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case NOTIFICATIONS:
                _id = db.insert("notifications", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Notifications.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case ITEM_IMAGES:
                _id = db.insert("item_images", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.ItemImages.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case LIST_RESULT:
                // A non-positive id does not throw here; the returned URI is built from id 1
                // instead, and notifyChange still fires.
                _id = upsertRow(db, "list_results", contentValues);
                if (_id > 0)
                    returnuri = DataContract.ListResult.uriForId(_id);
                else
                    returnuri = DataContract.ListResult.uriForId(1);
                break;

            case CONVERSATION:
                _id = db.insert("conversations", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Conversation.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case WALLET:
                // This is the wallet/<segment> path; the segment plays no part and the row id
                // comes from the values. Unlike the other cases an id of 0 counts as success, so
                // only a negative id throws.
                _id = upsertRow(db, "wallet", contentValues);
                if (_id >= 0)
                    returnuri = DataContract.Wallet.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case COUPON:
                _id = upsertRow(db, "coupon", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Coupon.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case BANK:
                _id = upsertRow(db, "bank", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Bank.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case MONEY:
                _id = upsertRow(db, "money", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Money.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case NOTIFICATION_CENTER_ACTIVITY:
                _id = db.insert("notification_center_activity", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.NotificationCenterActivity.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case PROMOTIONS:
                _id = upsertRow(db, "promotions", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Promotions.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case PROMOTION_USERS:
                _id = db.insert("promotion_users", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.PromotionUsers.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case AUDIT:
                _id = db.insert("audit", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Audit.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case NEXT_ACTIONS:
                _id = upsertRow(db, "next_actions", contentValues);
                if (_id > 0)
                    returnuri = DataContract.NextActions.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case DEAL:
                // Deals upsert by _id; the query side has no deal/<id> path, so reading one back
                // needs a selection.
                _id = upsertRow(db, "deal", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Deal.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case INSTALLMENTS:
                _id = upsertRow(db, "installments", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Installments.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case SUGGESTIONS:
                _id = db.insert("suggestions", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Suggestions.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case SHIPPING_ADDRESS:
                _id = upsertRow(db, "shipping_address", contentValues);
                if (_id > 0)
                    returnuri = DataContract.ShippingAddress.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case FACET:
                // Facet rows are written to the facet_results table.
                _id = db.insert("facet_results", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Facet.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case SLICE:
                _id = db.insert("slice_results", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Slice.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case BREADCRUMB:
                _id = db.insert("breadcrumb", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.Breadcrumb.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case VARIANTS:
                _id = upsertRow(db, "variants", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Variants.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case VARIANT_DEFINITIONS:
                _id = db.insert("variant_definitions", null, contentValues);
                if (_id > 0)
                    returnuri = DataContract.VariantDefinitions.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case FEATURES:
                _id = upsertRow(db, "features", contentValues);
                if (_id > 0)
                    returnuri = DataContract.Features.uriForId(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only after a case produced returnuri, since each failure path other than
        // LIST_RESULT throws first.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnuri;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        String tableName;

        // The path only picks the table; any id segment, as in wallet/<id>, is ignored, so the
        // caller's selection alone chooses the rows.
        switch (uriMatcher.match(uri)) {

            case SELL_CATEGORIES:
                tableName = "sell_categories";
                break;
            case USERS:
                tableName = "users";
                break;
            case ITEMS:
                tableName = "items";
                break;

            case CONVERSATION:
                tableName = "conversations";
                break;
            case LIST_RESULT:
                tableName = "list_results";
                break;

            case WALLET:
                tableName = "wallet";
                break;

            case SHIPPING_ADDRESS:
                tableName = "shipping_address";
                break;

            case VARIANTS:
                tableName = "variants";
                break;

            case FEATURES:
                tableName = "features";
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }

        // A null selection updates every row of the table, and observers are notified only when at
        // least one row changed.
        int rowsUpdated = db.update(tableName, contentValues, selection, selectionArgs);
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    // Inserts the row, or updates the existing one with the same _id; returns -1 when neither worked
    private long upsertRow(SQLiteDatabase db, String tableName, ContentValues contentValues) {
        // Starts at -1, the value returned when the insert fails on a constraint and the fallback
        // update matches no row.
        long _id = -1;
        try {
            // insertOrThrow raises SQLiteConstraintException on a conflict such as an existing
            // _id, which triggers the fallback; other SQLException types are not caught and reach
            // the caller.
            _id = db.insertOrThrow(tableName, null, contentValues);
        } catch (SQLiteConstraintException exception) {
            // The update rewrites only the columns present in contentValues and leaves the rest of
            // the stored row as it was. Example: values {_id=7, name=x} with row 7 stored make the
            // insert throw, the update change row 7 and the method return 7; if the conflict came
            // from another constraint and no row 7 exists, the update matches nothing and -1 is
            // returned.
            int rowsUpdated = db.update(tableName, contentValues, BaseColumns._ID + "=?", new String[]{contentValues.getAsString(BaseColumns._ID)});
            if (rowsUpdated != 0) {
                // The returned id is the caller's own _id, since an update reports only a row
                // count, not a rowid.
                _id = contentValues.getAsLong(BaseColumns._ID);
            }
        }
        return _id;

    }

    /**
     * Inserts every value inside one transaction and counts those accepted; db.insert returns -1
     * rather than throwing on a failed row, so a bad row is skipped while the rest are kept.
     * Example: five values of which one conflicts give a count of 4 and four committed rows.
     */
    private int insertRows(String tableName, ContentValues[] values) {
        int returnCount = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long _id = db.insert(tableName, null, value);
                if (_id != -1) {
                    returnCount++;
                }
            }
            // Marks the transaction for commit; if anything in the loop throws, this line is
            // skipped and endTransaction rolls back every row written so far.
            db.setTransactionSuccessful();
        } finally {
            // Runs on both the normal and the exception path, so the transaction is closed either
            // way.
            db.endTransaction();
        }
        return returnCount;
    }

    /**
     * Same transaction and counting scheme as insertRows, but each value goes through upsertRow,
     * so rows already present by _id are updated and still counted; a value counts as failed only
     * when upsertRow returns -1.
     */
    private int upsertRows(String tableName, ContentValues[] values) {
        int returnCount = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long _id = upsertRow(db, tableName, value);
                if (_id != -1) {
                    returnCount++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return returnCount;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each path picks plain inserts or upserts, and the choice can differ from single insert
        // for the same path: item_images and conversations upsert here but insert plainly in
        // insert, while wallet, coupon and money insert plainly here but upsert in insert.
        int returnCount;
        switch (uriMatcher.match(uri)) {
            case SELL_CATEGORIES:
                // sell_categories rows are plain inserts in both single and bulk writes.
                returnCount = insertRows("sell_categories", values);
                break;
            case USERS:
                returnCount = upsertRows("users", values);
                break;
            case ITEMS:
                returnCount = upsertRows("items", values);
                break;
            case CHATS:
                returnCount = insertRows("chats", values);
                break;
            case RATINGS:
                returnCount = insertRows("ratings", values);
                break;
            case NOTIFICATIONS:
                returnCount = insertRows("notifications", values);
                break;
            case ITEM_IMAGES:
                returnCount = upsertRows("item_images", values);
                break;
            case LIST_RESULT:
                // list_results rows are plain inserts here, so a value that conflicts with a
                // stored row is skipped rather than updated.
                returnCount = insertRows("list_results", values);
                break;
            // user_list_results, rating_list_results, interest, promotion_auxiliary and
            // deal_list_results have no case in insert, so bulkInsert is their only write path
            // here.
            case USER_LIST_RESULT:
                returnCount = insertRows("user_list_results", values);
                break;
            case CONVERSATION:
                returnCount = upsertRows("conversations", values);
                break;
            case RATING_LIST_RESULT:
                returnCount = insertRows("rating_list_results", values);
                break;
            case WALLET:
                returnCount = insertRows("wallet", values);
                break;
            // Both wallet paths, with or without a segment, write to the same table and ignore the
            // segment.
            case WALLET_SPECIFIC:
                returnCount = insertRows("wallet", values);
                break;
            case COUPON:
                returnCount = insertRows("coupon", values);
                break;
            case COUPON_SPECIFIC:
                returnCount = insertRows("coupon", values);
                break;
            case MONEY:
                returnCount = insertRows("money", values);
                break;
            case INTEREST:
                returnCount = insertRows("interest", values);
                break;
            case NOTIFICATION_CENTER_ACTIVITY:
                returnCount = insertRows("notification_center_activity", values);
                break;
            case PROMOTIONS:
                returnCount = upsertRows("promotions", values);
                break;
            case PROMOTION_USERS:
                returnCount = insertRows("promotion_users", values);
                break;
            case AUDIT:
                // audit rows upsert in bulk but are plain inserts through insert.
                returnCount = upsertRows("audit", values);
                break;
            case PROMOTION_AUXILIARY:
                returnCount = upsertRows("promotion_auxiliary", values);
                break;
            case DEAL_LIST_RESULT:
                returnCount = upsertRows("deal_list_results", values);
                break;
            case INSTALLMENTS:
                returnCount = upsertRows("installments", values);
                break;
            case SUGGESTIONS:
                returnCount = insertRows("suggestions", values);
                break;
            case SHIPPING_ADDRESS:
                returnCount = upsertRows("shipping_address", values);
                break;
            case FACET:
                returnCount = insertRows("facet_results", values);
                break;
            case SLICE:
                returnCount = insertRows("slice_results", values);
                break;
            case BREADCRUMB:
                returnCount = insertRows("breadcrumb", values);
                break;
            case VARIANTS:
                returnCount = upsertRows("variants", values);
                break;
            case VARIANT_DEFINITIONS:
                returnCount = upsertRows("variant_definitions", values);
                break;
            case FEATURES:
                returnCount = upsertRows("features", values);
                break;
            default:
                // Paths with no case here, such as bids, bank, deal and next_actions, go to the
                // base class, which calls insert once per value; each of those inserts notifies on
                // its own, a failing value throws, and this method returns without reaching the
                // check below.
                return super.bulkInsert(uri, values);
        }
        // Notifies only when at least one value was stored, so an empty array or a batch where
        // every value failed sends no change.
        if (returnCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the bare wallet, coupon and bank paths delete; their segment paths, like users and
        // interest, have no case and throw.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        String tableName;
        switch (uriMatcher.match(uri)) {
            case SELL_CATEGORIES:
                tableName = "sell_categories";
                break;
            case ITEMS:
                tableName = "items";
                break;
            case CHATS:
                tableName = "chats";
                break;
            case BIDS:
                tableName = "bids";
                break;
            case RATINGS:
                tableName = "ratings";
                break;
            case NOTIFICATIONS:
                tableName = "notifications";
                break;
            case ITEM_IMAGES:
                tableName = "item_images";
                break;
            case LIST_RESULT:
                tableName = "list_results";
                break;
            case USER_LIST_RESULT:
                tableName = "user_list_results";
                break;
            case CONVERSATION:
                tableName = "conversations";
                break;
            case RATING_LIST_RESULT:
                tableName = "rating_list_results";
                break;
            case WALLET_SPECIFIC:
                tableName = "wallet";
                break;
            case COUPON_SPECIFIC:
                tableName = "coupon";
                break;
            case BANK_SPECIFIC:
                tableName = "bank";
                break;
            case MONEY:
                tableName = "money";
                break;
            case NOTIFICATION_CENTER_ACTIVITY:
                tableName = "notification_center_activity";
                break;
            case PROMOTIONS:
                tableName = "promotions";
                break;
            case PROMOTION_USERS:
                tableName = "promotion_users";
                break;
            case AUDIT:
                tableName = "audit";
                break;
            case PROMOTION_AUXILIARY:
                tableName = "promotion_auxiliary";
                break;
            case DEAL:
                tableName = "deal";
                break;
            case NEXT_ACTIONS:
                tableName = "next_actions";
                break;
            case DEAL_LIST_RESULT:
                tableName = "deal_list_results";
                break;
            case INSTALLMENTS:
                tableName = "installments";
                break;
            case SUGGESTIONS:
                tableName = "suggestions";
                break;
            case SHIPPING_ADDRESS:
                tableName = "shipping_address";
                break;
            case FACET:
                tableName = "facet_results";
                break;
            case SLICE:
                tableName = "slice_results";
                break;
            case BREADCRUMB:
                tableName = "breadcrumb";
                break;
            case VARIANTS:
                tableName = "variants";
                break;
            case VARIANT_DEFINITIONS:
                tableName = "variant_definitions";
                break;
            case FEATURES:
                tableName = "features";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A null selection removes every row of the chosen table.
        int rowsDeleted = db.delete(tableName, selection, selectionArgs);
        // Loaders on the deleted rows reload, as they do after inserts and updates.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }
}
