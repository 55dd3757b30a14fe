/*
 * Builds the addresses of the REST endpoints for users, bids, items, conversations, wallets,
 * notifications, ratings and locations. Each method parses a fixed base address anew and returns a
 * fresh Uri.Builder, so a caller can add segments or query parameters and build without affecting
 * any other call. IDs are added with appendEncodedPath, which inserts the text without escaping
 * it. An int ID becomes its decimal digits, with a leading minus sign if negative.
 */
package unnamed;

import android.net.Uri;

import java.util.Locale;

public class ApiUrls {

    /**
     * The Portuguese (Brazil) locale. WalletCardAdapter uses it to upper-case the first letter of
     * card names.
     */
    public static final Locale brazilLocale = new Locale("pt", "BR");

    /** The same locale under the name some callers use. */
    public static final Locale LOCALE = brazilLocale;

    /**
     * Segments follow the base in call order, so userId 42 gives the base path plus
     * /42/bank-account. The other per-user builders follow the same pattern with a different last
     * segment.
     */
    public static Uri.Builder bankAccountUrl(int userId) {
        return Uri.parse("https://api.marketplace.example/user").buildUpon()
                .appendEncodedPath(String.valueOf(userId))
                .appendEncodedPath("bank-account");
    }

    public static Uri.Builder userBidsUrl(int userId) {
        return Uri.parse("https://api.marketplace.example/user").buildUpon()
                .appendEncodedPath(String.valueOf(userId))
                .appendEncodedPath("bids");
    }

    public static Uri.Builder bidUrl(int bidId) {
        return Uri.parse("https://api.marketplace.example/bid").buildUpon()
                .appendEncodedPath(String.valueOf(bidId));
    }

    public static Uri.Builder userUrl() {
        return Uri.parse("https://api.marketplace.example/user").buildUpon();
    }

    public static Uri.Builder userIdUrl(int userId) {
        return Uri.parse("https://api.marketplace.example/user").buildUpon()
                .appendEncodedPath(String.valueOf(userId));
    }

    public static Uri.Builder itemUrl(int itemId) {
        return Uri.parse("https://api.marketplace.example/item").buildUpon()
                .appendEncodedPath(String.valueOf(itemId));
    }

    public static Uri.Builder itemsUrl() {
        return Uri.parse("https://api.marketplace.example/item").buildUpon();
    }

    public static Uri.Builder conversationUrl(int conversationId) {
        return Uri.parse("https://api.marketplace.example/conversation").buildUpon()
                .appendEncodedPath(String.valueOf(conversationId));
    }

    public static Uri.Builder walletUrl(int userId) {
        return Uri.parse("https://api.marketplace.example/user").buildUpon()
                .appendEncodedPath(String.valueOf(userId))
                .appendEncodedPath("wallet");
    }

    /**
     * The ID goes in as given, so it must already be path-encoded. A slash inside it would produce
     * extra path segments.
     */
    public static Uri.Builder markNotificationReadUrl(String notificationId) {
        return Uri.parse("https://api.marketplace.example/push-notifications").buildUpon()
                .appendEncodedPath(notificationId)
                .appendEncodedPath("mark-as-read");
    }

    public static Uri.Builder userActivityUrl() {
        return Uri.parse("https://api.marketplace.example/user/me/activity").buildUpon();
    }

    /**
     * This base keeps its trailing slash, so an unmodified build ends in '/'.
     */
    public static Uri.Builder ratingUrl() {
        return Uri.parse("https://api.marketplace.example/rating/").buildUpon();
    }

    public static Uri.Builder userLocationUrl(int userId) {
        return Uri.parse("https://api.marketplace.example/user").buildUpon()
                .appendEncodedPath(String.valueOf(userId))
                .appendEncodedPath("location");
    }
}
