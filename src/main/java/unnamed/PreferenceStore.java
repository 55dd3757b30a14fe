package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Date;

/**
 * Static accessors over one private preferences file. Every write goes through apply(), so it is
 * committed to disk in the background; a read right after a write sees the new value in memory.
 */
public class PreferenceStore {

    private static SharedPreferences getPrefs(final Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file. Every accessor goes
        // through this single file name.
        return context.getSharedPreferences("yop_pref_004", 0);
    }

    private static SharedPreferences.Editor getEditor(final Context context) {
        return getPrefs(context).edit();
    }

    private static void saveToken(final Context context, final String token) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("yop_token", token);
        editor.apply();
    }

    /**
     * Sets session token and clears session last scroll as well.
     *
     * @param context Android context
     * @param token Session token
     */
    public static void setSessionToken(final Context context, final String token) {
        saveToken(context, token);
        // Storing null removes the scroll id key, so getLastScrollId returns null for the new
        // session.
        setLastScrollId(context, null);
    }

    public static void clearSession(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // -1 matches the default in getUserId, so a cleared session reads the same as a fresh
        // install.
        editor.putInt("USER_ID", -1);
        editor.apply();
        // The token is removed in a second, separate apply() after the user id edit.
        saveToken(context, null);
    }

    public static String getToken(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("yop_token", null);
    }

    private static SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key,
                                                     final double value) {
        // SharedPreferences has no double type, so the raw IEEE bits go into a long.
        // longBitsToDouble in getDouble restores the exact value, NaN included.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    private static double getDouble(final SharedPreferences prefs, final String key) {
        // A missing key reads as 0.0, so a stored 0.0 cannot be told apart from an unset value.
        if (!prefs.contains(key)) {
          return 0.0d;
        }
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    public static int getUserId(final Context context) {
        return getPrefs(context).getInt("USER_ID", -1);
    }

    public static void setUserId(final Context context, final int id) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt("USER_ID", id);
        editor.apply();
    }

    public static String getInstanceId(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("instance_id", null);
    }

    public static void setInstanceId(final Context context, final String instanceId) {
        // A null id is ignored and any existing id is kept.
        if (instanceId != null) {
            final SharedPreferences prefs = getPrefs(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("instance_id", instanceId);
            editor.apply();
        }
    }

    public static boolean isLastGpsSent(final Context context) {
        return getPrefs(context).getBoolean("LAST_GPS_SENT", false);
    }

    public static void setAdvertisingId(final Context context, final String googleAdvertisingId) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The argument must be non-null. The "disabled" marker never derives an instance id.
        // Otherwise one is derived only when none exists, e.g. "abc" becomes "aid_abc", and an
        // existing id is kept.
        if (!googleAdvertisingId.equals("disabled")) {
            final String instanceId = prefs.getString("instance_id", null);
            if (instanceId == null) {
              editor.putString("instance_id", "aid_" + googleAdvertisingId);
            }
        }
        // The advertising id is stored even when it is "disabled", in the same edit as any derived
        // instance id.
        editor.putString("advertising_id", googleAdvertisingId);
        editor.apply();
    }

    public static String getAdvertisingId(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("advertising_id", "");
    }

    public static void setLastKnownLocation(final Context context, final Location location) {
        if (location != null) {
            final SharedPreferences prefs = getPrefs(context);
            final SharedPreferences.Editor editor = prefs.edit();
            putDouble(putDouble(editor, "last_known_gps_lat", location.getLatitude()),
                    "last_known_gps_lng", location.getLongitude()).apply();
        }
    }

    public static Location getLastKnownLocation(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        final double lastKnownGpsLat = getDouble(prefs, "last_known_gps_lat");
        final double lastKnownGpsLng = getDouble(prefs, "last_known_gps_lng");
        // Both coordinates at 0.0 are taken to mean "never stored", because getDouble returns 0.0
        // for a missing key. A real fix at exactly 0,0 therefore reads back as null.
        if (lastKnownGpsLat == 0 && lastKnownGpsLng == 0) {
          return null;
        }
        final Location result = new Location("last_known_gps_app");
        result.setLatitude(lastKnownGpsLat);
        result.setLongitude(lastKnownGpsLng);
        return result;
    }

    public static void setUnreadCounts(final Context context, final int sellerTotal, final int customerTotal,
                                       final int activityTotal) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("unread_seller", sellerTotal);
        editor.putInt("unread_buyer", customerTotal);
        editor.putInt("unread_activity", activityTotal);
        editor.apply();
    }

    public static void incrementUnreadBuyer(final Context context, final int value) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The increment is the stored count plus value; a negative value lowers it. The count is
        // read and rewritten in two separate steps.
        editor.putInt("unread_buyer", PreferenceStore.getUnreadBuyer(context) + value);
        editor.apply();
    }

    public static void incrementUnreadSeller(final Context context, final int value) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("unread_seller", PreferenceStore.getUnreadSeller(context) + value);
        editor.apply();
    }

    public static void clearUnreadActivity(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("unread_activity", 0);
        editor.apply();
    }

    public static int getUnreadSeller(final Context context) {
        return getPrefs(context).getInt("unread_seller", 0);
    }

    public static int getUnreadActivity(final Context context) {
        return getPrefs(context).getInt("unread_activity", 0);
    }

    public static int getUnreadBuyer(final Context context) {
        return getPrefs(context).getInt("unread_buyer", 0);
    }

    /**
     * The activity count is not part of this total.
     */
    public static int getUnreadTotal(final Context context) {
        return getUnreadSeller(context) + getUnreadBuyer(context);
    }

    public static void setVersionInfo(final Context context, final int recommended, final int lastSupported) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt("recommended_version", recommended);
        editor.putInt("last_supported_version", lastSupported);
        editor.apply();
    }

    public static boolean isAppVersionUnsupported(final Context context, final int appName) {
      // True when the stored last supported version is below the given value, e.g. stored 10 and
      // argument 12 gives true. Before setVersionInfo runs the default is -1, so any non-negative
      // argument gives true.
      return getPrefs(context).getInt("last_supported_version", -1) <= appName;
    }

    public static boolean isRecommendedVersionOutdated(final Context context, final int appName) {
      // Same rule as above, using the recommended version with the same -1 default.
      return getPrefs(context).getInt("recommended_version", -1) <= appName;
    }

    public static void saveUserProfile(final Context context, final String username, final String location, final String photo, final String email, final String cpf) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("my_username", username);
        editor.putString("my_email", email);
        editor.putString("my_photo", photo);
        editor.putString("my_location", location);
        editor.putString("my_cpf", cpf);
        editor.apply();
    }

    public static String getMyUsername(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_username", "");
    }

    public static String getMyEmail(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_email", "");
    }

    public static String getMyLocation(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_location", "");
    }

    public static String getMyPhoto(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_photo", "");
    }

    public static String getMyCpf(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_cpf", "");
    }

    public static void setMyCpf(final Context context, final String cpf) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("my_cpf", cpf);
        editor.apply();
    }

    public static String getUserGender(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("user_gender", "");
    }

    public static void setUserGender(final Context context, final String gender) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("user_gender", gender);
        editor.apply();
    }

    public static void setCampaign(final Context context, final String campaignName) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("campaign", campaignName);
        editor.apply();
    }

    public static String getCampaign(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("campaign", null);
    }

    public static void setCountryId(final Context context, final String countryId) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("country_id", countryId);
        editor.apply();
    }

    public static boolean shouldShowProtectedPopUp(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        // Defaults to false and becomes true only after markProtectedPopUpShown has run.
        return prefs.getBoolean("show_protected_pop_up", false);
    }

    public static void markProtectedPopUpShown(final Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean("show_protected_pop_up", true);
        editor.apply();
    }

    public static boolean isLocationPermRejected(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("rejected_loc_perm", false);
    }

    public static void setLocationPermRejected(final Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean("rejected_loc_perm", true);
        editor.apply();
    }

    public static boolean isContactsPermRejected(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("rejected_contacts_perm", false);
    }

    public static void setContactsPermRejected(final Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean("rejected_contacts_perm", true);
        editor.apply();
    }

    public static boolean isCameraPermRejected(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("rejected_camera_perm", false);
    }

    public static void setCameraPermRejected(final Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean("rejected_camera_perm", true);
        editor.apply();
    }

    public static void setLastScrollCall(final Context context, final Date date) {
        final SharedPreferences.Editor editor = getEditor(context);
        // date must be non-null; its epoch milliseconds are stored.
        editor.putLong("last_scroll_call", date.getTime());
        editor.apply();
    }

    public static Date getLastScrollCall(final Context context) {
        final SharedPreferences session = getPrefs(context);
        final long value = session.getLong("last_scroll_call", -1);
        // Only a positive timestamp counts as set. A missing key (-1) or 0 gives null.
        return (value > 0) ? new Date(value) : null;
    }

    public static void setLastScrollId(final Context context, final String scrollId) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("last_scroll_id", scrollId);
        editor.apply();
    }

    public static String getLastScrollId(final Context context) {
        final SharedPreferences session = getPrefs(context);
        return session.getString("last_scroll_id", null);
    }

    public static void setLocalePrefix(final Context context, final String localePrefix) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("locale_prefix", localePrefix);
        editor.apply();
    }

    public static void setHasInterest(final Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean("has_interest", true);
        editor.apply();
    }

    public static boolean hasInterest(final Context context) {
        return getPrefs(context).getBoolean("has_interest", false);
    }

    public static void setDefaultCurrency(final Context context, final String currency) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putString("default_currency", currency);
        editor.apply();
    }

    public static String getDefaultCurrency(final Context context) {
        return getPrefs(context).getString("default_currency", "");
    }

    public static void setSecureMinAmount(final Context context, final Double secureMinAmount) {
        // The boxed value is unboxed by putDouble, so null is not accepted.
        putDouble(getEditor(context), "secure_min_amount", secureMinAmount).apply();
    }

    public static Double getSecureMinAmount(final Context context) {
        // Returns 0.0 when never set.
        return getDouble(getPrefs(context), "secure_min_amount");
    }

    public static boolean isFirstTimeShowingHome(final Context context) {
        final SharedPreferences session = getPrefs(context);
        // This reads and consumes the flag. The first call ever returns true and stores false, so
        // every later call returns false.
        boolean flag = session.getBoolean("PROPERTY_IS_FIRST_TIME_SHOWING_HOME", true);

        if (flag) {
            getEditor(context).putBoolean("PROPERTY_IS_FIRST_TIME_SHOWING_HOME", false).apply();
        }

        return flag;
    }

    public static String getBonusDateString(final Context context) {
        String bonusDate = null;
        // Returns null when the bonus flag is unset or false. With the flag set, it returns "" if
        // no positive date is stored, otherwise Date.toString() in the default time zone.
        if (getPrefs(context).getBoolean("yop_amount", false)) {
            final long value = getPrefs(context).getLong("bonus_date", -1);
            bonusDate = (value > 0) ? new Date(value).toString() : "";
        }
        return bonusDate;
    }

    public static void setBonusDate(final Context context, final Date date) {
        // date must be non-null.
        getEditor(context).putLong("bonus_date", date.getTime()).apply();
    }

    public static void setHasBonusAmount(final Context context, final boolean hasBonusAmount) {
        getEditor(context).putBoolean("yop_amount", hasBonusAmount).apply();
    }

    public static void setBonusAmountPretty(final Context context, final String bonusAmountPretty) {
        getEditor(context).putString("yop_amount_pretty", bonusAmountPretty).apply();
    }

    public static String getBonusAmountPretty(final Context context) {
        return getPrefs(context).getString("yop_amount_pretty", "");
    }

}
