/*
 * Builds the content URIs that address each table of one content provider, all rooted at the
 * single authority held in baseUri. Each nested class appends one path segment naming its table to
 * that root and exposes the result as a static constant; most also offer uriForId, which adds a
 * numeric row id as a further segment. Implementing BaseColumns gives every table class the
 * standard _ID and _COUNT column names, so queries against any table can share those constants.
 * Every URI is built once, during the class's static initialization, and none is reassigned
 * afterwards, so callers need no setup step or call order before using them.
 */
package unnamed;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

// Content provider URIs for each table of the local data store.
public class DataContract {

    /**
     * Root of every URI below: the content scheme plus the provider authority, with no path.
     * Nested classes read it in their own static initializers, and reading this static field makes
     * Java initialize DataContract first, so it is already set when they use it.
     */
    private static final Uri baseUri = Uri.parse("content://com.branobex.yop.base.data");

    /**
     * Table URIs come from buildUpon on the shared root, which works on a builder copy, so
     * appending a segment here leaves baseUri unchanged; the result is the root followed by
     * /breadcrumb.
     */
    public static final class Breadcrumb implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("breadcrumb").build();

        /**
         * withAppendedId writes the id as a decimal path segment after the table URI, so id 42
         * gives the breadcrumb URI followed by /42; a negative id such as -1 is appended as the
         * text -1 without any check.
         */
        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    /**
     * Same construction as Breadcrumb with the segment slice; the id helper behaves identically,
     * so 7 yields the slice URI followed by /7.
     */
    public static final class Slice implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("slice").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Facet implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("facet").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    /**
     * Like the other table classes, but it also declares the upper-case name CONTENT_URI alongside
     * contentUri.
     */
    public static final class ListResult implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("list_result").build();
        /**
         * Alias to the very same Uri object as contentUri, so either name may be used and they
         * always compare equal; only some of the nested classes declare this alias, so code
         * relying on it cannot assume it exists for every table.
         */
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Notifications implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("notifications").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Ratings implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("ratings").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Bids implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("bids").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    /**
     * The chat table URI ends in /chats and also carries the CONTENT_URI alias; ids are appended
     * the same way as elsewhere.
     */
    public static final class Chats implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("chats").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }

    }


    public static final class ItemImages implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("item_images").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    /**
     * Items and ItemImages are separate tables with separate segments, items and item_images, so
     * an id from one must be used with the matching class's uriForId.
     */
    public static final class Items implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("items").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Users implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("users").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class SellCategories implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("sell_categories").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    /**
     * Carries only the table URI and its alias and has no uriForId helper, so an id URI for this
     * table would have to be built with ContentUris.withAppendedId on contentUri directly.
     */
    public static final class RatingListResult implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("rating_list_result").build();
        public static final Uri CONTENT_URI = contentUri;


    }

    /**
     * Declares only contentUri, with neither the CONTENT_URI alias nor an id helper.
     */
    public static final class UserListResult implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("user_list_result").build();


    }

    public static final class Conversation implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("conversation").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Wallet implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("wallet").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Coupon implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("coupon").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Bank implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("bank").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Money implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("money").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    /**
     * Like RatingListResult, this table offers the URI and its alias but no per-row helper.
     */
    public static final class Interest implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("interest").build();
        public static final Uri CONTENT_URI = contentUri;

    }


    /**
     * The table segment is notification_center_activity, distinct from the notifications table
     * above, so their URIs never overlap.
     */
    public static final class NotificationCenterActivity implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("notification_center_activity").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Promotions implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("promotions").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    /**
     * Only the table URI is provided here; there is no alias and no id helper.
     */
    public static final class PromotionAuxiliary implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("promotion_auxiliary").build();

    }


    public static final class PromotionUsers implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("promotion_users").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class Audit implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("audit").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }


    public static final class NextActions implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("next_actions").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }

    }

    /**
     * Has the URI and its alias but no uriForId, so single-row URIs must be built with
     * ContentUris.withAppendedId on contentUri.
     */
    public static final class RatingDealResult implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("rating_deal_result").build();
        public static final Uri CONTENT_URI = contentUri;

    }


    public static final class Deal implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("deal").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }
    /**
     * The installments table keeps the full set: table URI, CONTENT_URI alias and id helper.
     */
    public static final class Installments implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("installments").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    public static final class Suggestions implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("suggestions").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }


    }

    /**
     * The table segment uses an underscore, shipping_address, matching the naming style of the
     * other multi-word tables.
     */
    public static final class ShippingAddress implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("shipping_address").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }

    public static final class Variants implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("variants").build();
        public static final Uri CONTENT_URI = contentUri;

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
        /**
         * appendPath encodes the given text as exactly one segment, so reserved characters are
         * escaped: red/xl becomes red%2Fxl, a single segment after variants rather than two.
         * Unlike uriForId, any string is accepted, not only a number.
         */
        public static Uri uriForPath(String path) {
            return contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Variant definitions live under their own segment, variant_definitions, separate from the
     * variants table and its path helper.
     */
    public static final class VariantDefinitions implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("variant_definitions").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }

    /**
     * Last table in the contract; it follows the plain pattern of a table URI plus an id helper,
     * with no alias.
     */
    public static final class Features implements BaseColumns {

        public static final Uri contentUri = baseUri.buildUpon().appendPath("features").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }


}
