package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.branobex.yop.activities.LoginActivity;

/**
 * Login gate for actions that need a signed-in user.
 *
 * launch, launchForResult, show, showDialog and startLike all do the same: when the user is
 * logged in, callback.onAction(code, extras) runs at once; otherwise the request (callback, code,
 * extras) is kept as the single pending one, replacing any earlier one, and LoginActivity is
 * started.
 *
 * LoginActivity reports how the login ended with
 * {@code DialogManager.getInstance().onLoginFinished(success)}: true after a successful login
 * delivers the pending request (onAction with its code and extras), false (the user left the
 * screen without logging in) drops it. Either way the pending request is cleared.
 */
public class DialogManager {

    /** Receives the code and extras of a request once the user is logged in. */
    public interface ActivityLaunchCallback {
        void onAction(int code, Bundle extras);
    }

    private static DialogManager instance;

    private ActivityLaunchCallback pendingCallback;
    private int pendingCode;
    private Bundle pendingExtras;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void launch(Context context, ActivityLaunchCallback callback, int code) {
        launch(context, callback, code, null);
    }

    public void launch(Context context, ActivityLaunchCallback callback, int code, Bundle extras) {
        if (isLoggedIn(context)) {
            callback.onAction(code, extras);
            return;
        }
        synchronized (this) {
            pendingCallback = callback;
            pendingCode = code;
            pendingExtras = extras;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void launchForResult(Context context, ActivityLaunchCallback callback, int code) {
        launch(context, callback, code, null);
    }

    public void launchForResult(Context context, ActivityLaunchCallback callback, int code, Bundle extras) {
        launch(context, callback, code, extras);
    }

    public void show(Context context, ActivityLaunchCallback callback, int code) {
        launch(context, callback, code, null);
    }

    public void show(Context context, ActivityLaunchCallback callback, int code, Bundle extras) {
        launch(context, callback, code, extras);
    }

    public void showDialog(Context context, ActivityLaunchCallback callback, int code) {
        launch(context, callback, code, null);
    }

    public void showDialog(Context context, ActivityLaunchCallback callback, int code, Bundle extras) {
        launch(context, callback, code, extras);
    }

    public void startLike(Context context, ActivityLaunchCallback callback, int code) {
        launch(context, callback, code, null);
    }

    public void startLike(Context context, ActivityLaunchCallback callback, int code, Bundle extras) {
        launch(context, callback, code, extras);
    }

    /** Called by LoginActivity when the login ends; see the class comment. */
    public void onLoginFinished(boolean success) {
        ActivityLaunchCallback callback;
        int code;
        Bundle extras;
        synchronized (this) {
            callback = pendingCallback;
            code = pendingCode;
            extras = pendingExtras;
            pendingCallback = null;
            pendingExtras = null;
        }
        if (success && callback != null) {
            callback.onAction(code, extras);
        }
    }

    /** Whether a request is waiting for the login to finish. */
    public synchronized boolean hasPendingRequest() {
        return pendingCallback != null;
    }

    private static boolean isLoggedIn(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof BaseApplication) {
            return ((BaseApplication) app).isLoggedIn();
        }
        return AppPreferences.hasRegistrationId(context);
    }
}
