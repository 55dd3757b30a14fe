/*
 * Keeps app settings and sync bookkeeping in one private SharedPreferences file; user id, session
 * token, instance id and last location come from PreferenceStore instead. isSyncNeeded and
 * saveSentState work as a pair: isSyncNeeded compares the current registration id, instance id,
 * version marker and location availability against what saveSentState recorded after the last
 * send. Clearing the pending-publish flag also deletes the draft item's rows through the
 * ContentResolver. Every write uses apply(), which updates the in-memory values at once and writes
 * to disk in the background without reporting failure.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPreferences {

    private static final String NAME = "yop_pref_004";

    /**
     * Each call opens a new editor, so changes only take effect once apply() is called on that
     * editor.
     */
    private static SharedPreferences.Editor getPrefsEditor(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return pref.edit();
    }

    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("registration_id", registrationId);
        edit.apply();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Falls back to an empty string rather than null, which lets isSyncNeeded call equals on
        // the result without a null check.
        return pref.getString("registration_id", "");
    }

    /**
     * Reading the flag also consumes it: the first call ever stores false and returns true, and
     * every later call returns false until app data is cleared, so calling this just to peek
     * changes the answer.
     */
    public static boolean checkFirstInstall(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final boolean isFirstInstall = sharedPref.getBoolean("is_first_install", true);
        if(isFirstInstall) {
            final SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean("is_first_install", false);
            edit.apply();
        }
        return isFirstInstall;
    }

    public static int getUserId(Context context) {
        return PreferenceStore.getUserId(context);
    }

    /**
     * Writes only when the id changed. Analytics gets the user only for positive ids, so storing 0
     * or a negative id, as after a logout, updates the store without an analytics call.
     */
    public static void updateUserId(Context context, int loginId, String email) {
        final int savedUserId = PreferenceStore.getUserId(context);
        if(savedUserId!=loginId) {
            if(loginId>0) {
                Analytics.setUser(context, loginId, email);
            }
            PreferenceStore.setUserId(context, loginId);
        }
    }

    /**
     * Checks the token held by PreferenceStore, not the value written by saveRegistrationId.
     */
    public static boolean hasRegistrationId(Context context) {
        return !TextUtils.isEmpty(PreferenceStore.getToken(context));
    }

    /**
     * True if any of these hold: the stored version marker differs from the literal (including
     * never sent, where it is null); a non-null instance id differs from the last one sent; the
     * registration id differs (with nothing sent, "" is not equal to null, so this is true); or
     * GPS was never sent but a location is now known. For example, after saveSentState(ctx, id,
     * false), a location becoming known later makes this true again.
     */
    public static boolean isSyncNeeded(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final String lastInstanceSent = pref.getString("LAST_INSTANCE_SENT", null);
        final String lastGcmSent = pref.getString("LAST_GCM_SENT", null);
        final String lastVersionSent = pref.getString("LAST_VERSION_SENT", null);
        final String instanceId = PreferenceStore.getInstanceId(context);
        final String gcmId = getRegistrationId(context);
        return !"1.9.4".equals(lastVersionSent) ||
                (instanceId!=null && !instanceId.equals(lastInstanceSent)) ||
                !gcmId.equals(lastGcmSent) ||
                (!pref.getBoolean("LAST_GPS_SENT", false) && PreferenceStore.getLastKnownLocation(context)!=null);
    }

    /**
     * Reads the instance id from PreferenceStore at save time. The GPS flag is only ever set to
     * true here, never cleared, so once location has been sent the location clause in isSyncNeeded
     * stays false.
     */
    public static void saveSentState(Context context, String gcmId, boolean gps) {
        final SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putString("LAST_INSTANCE_SENT", PreferenceStore.getInstanceId(context));
        edit.putString("LAST_GCM_SENT", gcmId);
        edit.putString("LAST_VERSION_SENT", "1.9.4");
        if(gps) {
            edit.putBoolean("LAST_GPS_SENT", true);
        }
        edit.apply();
    }

    public static void setCurrentCurrency(Context context, String code) {
        final SharedPreferences.Editor edit = getPrefsEditor(context);
        edit.putString("current_currency", code).apply();
    }

    public static String getCurrentCurrency(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        // With no saved code, falls back to the money_symbol string resource, so the default can
        // change with the device locale.
        return prefs.getString("current_currency",context.getResources().getString(R.string.money_symbol));
    }

    public static void setDefaultSeparator(Context context, String separator) {
        final SharedPreferences.Editor edit = getPrefsEditor(context);
        edit.putString("default_separator", separator).apply();
    }

    public static boolean isSecurePayment(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to true when never set.
        return sharedPref.getBoolean("secure_payment", true);
    }

    public static void setSecurePayment(Context context, boolean value) {
        final SharedPreferences.Editor edit = getPrefsEditor(context);
        edit.putBoolean("secure_payment", value).apply();
    }

    public static String getDefaultSeparator(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        // Defaults to a comma when never set.
        return prefs.getString("default_separator", ",");
    }

    public static boolean isPendingPublish(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("pending_publish", false);
    }

    public static void setPendingPublish(Context context, boolean pendingPublish) {
        // Only clearing the flag deletes data. Image rows matched by item_id go first, then the
        // item row matched by _id, and both deletes finish before the flag is written. Setting
        // true deletes nothing.
        if (!pendingPublish) {
            // 2147483633 is the id used for the unpublished draft item
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(DataContract.ItemImages.contentUri,
                    "item_id=?" ,
                    new String[] { String.valueOf(2147483633) });
            resolver.delete(DataContract.Items.contentUri,
                    "_id=?" ,
                    new String[] { String.valueOf(2147483633) });
        }
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean("pending_publish", pendingPublish)
            .apply();
    }

    /**
     * Whether the signed-in user's content may be shown: true when a session token is stored, the
     * same rule as hasRegistrationId.
     */
    public static boolean isEmailAccessAllowed(Context context) {
        return hasRegistrationId(context);
    }
}
