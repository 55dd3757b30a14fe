/*
 * Logs the current user out everywhere the app keeps state. It removes the device token on the
 * server and logs out of Facebook login. It then clears the stored session and the client's auth
 * token. Finally it empties user-specific tables, blanks the stored profile and resets the
 * pending-publish flag.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;

import com.facebook.login.LoginManager;

public class LogoutTask extends ApiTask {
    @Override
    protected Integer doInBackground(Void... params) {
        return logoutUser(params);
    }

    public LogoutTask(Context context, ApiTaskCallback callback) {
        super(context, callback, 21, true);
    }

    protected Integer logoutUser(Void... params) {
        // Read at the start, before any session data is cleared, to address the device token of
        // the user being logged out.
        int userId = AppPreferences.getUserId(context);
        Context appContext = context.getApplicationContext();
        String url = "https://api.shop.example/user/" + userId + "/device-token";
        // The response is not checked, so the local cleanup runs even when the request fails, and
        // the method always returns 1.
        ApiClient.getInstance().delete(appContext, url);
        LoginManager.getInstance().logOut();
        PreferenceStore.clearSession(context);
        ApiClient.getInstance().clearAuthToken();
        // Per-user tables are emptied; item and list result tables are left in place.
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(DataContract.Conversation.contentUri, null, null);
        resolver.delete(DataContract.Chats.contentUri, null, null);
        resolver.delete(DataContract.Bids.contentUri, null, null);
        resolver.delete(DataContract.Notifications.contentUri, null, null);
        resolver.delete(DataContract.Ratings.contentUri, null, null);
        resolver.delete(DataContract.RatingListResult.contentUri, null, null);
        resolver.delete(DataContract.Wallet.contentUri, null, null);
        resolver.delete(DataContract.Coupon.contentUri, null, null);
        resolver.delete(DataContract.Bank.contentUri, null, null);
        resolver.delete(DataContract.Money.contentUri, null, null);
        resolver.delete(DataContract.NotificationCenterActivity.contentUri, null, null);
        resolver.delete(DataContract.RatingDealResult.contentUri, null, null);
        PreferenceStore.saveUserProfile(context, null, null, null, null, null);
        AppPreferences.setPendingPublish(context, false);
        return 1;
    }
}
