package unnamed;

import android.content.ContentResolver;
import android.content.Context;

import com.facebook.login.LoginManager;

public class LogoutTask extends ApiTask {
    @Override
    protected Integer doInBackground(Void... params) {
        return logoutUser(params);
    }

    public LogoutTask(Context context, ResultCallback2 callback) {
        super(context, callback, 21, true);
    }

    /**
     * The device-token delete is sent while the auth token is still set, and its result is
     * ignored. Then the Facebook login, the session, the auth token and the listed user tables are
     * cleared. Logout always returns 1.
     */
    protected Integer logoutUser(Void... params) {
        int userId = AppPreferences.getSavedVersion(context);
        Context appContext = context.getApplicationContext();
        String url = "https://api.shop.example/user/" + userId + "/device-token";
        ApiClient.getInstance().delete(appContext, url);
        LoginManager.getInstance().logOut();
        PreferenceStore.clearSession(context);
        ApiClient.getInstance().clearAuthToken();
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(AppContract.Conversation.contentUri, null, null);
        resolver.delete(AppContract.Chats.contentUri, null, null);
        resolver.delete(AppContract.Bids.contentUri, null, null);
        resolver.delete(AppContract.Notifications.contentUri, null, null);
        resolver.delete(AppContract.Ratings.contentUri, null, null);
        resolver.delete(AppContract.RatingListResult.contentUri, null, null);
        resolver.delete(AppContract.Wallet.contentUri, null, null);
        resolver.delete(AppContract.Coupon.contentUri, null, null);
        resolver.delete(AppContract.Bank.contentUri, null, null);
        resolver.delete(AppContract.Money.contentUri, null, null);
        resolver.delete(AppContract.NotificationCenterActivity.contentUri, null, null);
        resolver.delete(AppContract.RatingDealResult.contentUri, null, null);
        PreferenceStore.saveUserProfile(context, null, null, null, null, null);
        AppPreferences.setPendingPublish(context, false);
        return 1;
    }
}
