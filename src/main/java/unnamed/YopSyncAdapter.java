/*
 * Runs the app's background sync. Each run reads a set of named flags, then calls the server for
 * installation registration, the user profile, location config, sell categories, unread
 * statistics, app version limits and pending audit events. Results are stored in preferences or
 * the content provider. Static request methods schedule runs on a single local account, passing
 * the chosen flags in the extras bundle. For four of the flags the step's result is written back
 * inverted to the "yop_adapter" preferences, so a failed step stays set and is retried on later
 * runs until it succeeds.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YopSyncAdapter extends AbstractThreadedSyncAdapter {

    public YopSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Order matters here. hasRegistration is read only after registerInstallation has had its
        // chance to run, and the profile and statistics steps depend on it.
        Context context = getContext();
        SharedPreferences preferences = context.getSharedPreferences("yop_adapter", Context.MODE_PRIVATE);

        // Each flag is true when it is requested in this run's extras or was left pending in
        // preferences by an earlier failed run.
        boolean syncMinVersion = readSyncFlag(extras, preferences, "sync_min_version");
        boolean syncInitialData = readSyncFlag(extras, preferences, "sync_initial_data");
        boolean syncSellCategories = readSyncFlag(extras, preferences, "sync_sell_categories");
        boolean syncUserData = readSyncFlag(extras, preferences, "sync_user_data");
        boolean syncStatistics = readSyncFlag(extras, preferences, "sync_statistics");
        boolean syncLocationConfig = readSyncFlag(extras, preferences, "sync_config");
        boolean uploadAudits = readSyncFlag(extras, preferences, "sync_audit");

        // Only sync_initial_data, sync_config, sync_sell_categories and sync_audit are written
        // back. The min version, user data and statistics flags apply to this run alone.
        if (syncInitialData) {
            saveInvertedFlag(preferences, "sync_initial_data", registerInstallation(context));
        }

        boolean hasRegistration = AppPreferences.hasRegistrationId(context);
        int userId = PreferenceStore.getUserId(context);

        // Profile sync also runs without being requested when a registration exists but no
        // positive user id is stored yet, for example userId 0 after a fresh install.
        if ((hasRegistration && syncUserData) || (hasRegistration && userId <= 0)) {
            syncUserProfile(context);
        }
        if (syncLocationConfig) {
            saveInvertedFlag(preferences, "sync_config", syncLocationConfig());
        }
        if (syncSellCategories) {
            saveInvertedFlag(preferences, "sync_sell_categories", syncCategories(context));
        }
        // Statistics are fetched only when a registration exists.
        if (hasRegistration && syncStatistics) {
            syncStatistics();
        }
        if (syncMinVersion) {
            checkAppVersions();
        }
        // uploadAuditEvents returns true in every path, so sync_audit is cleared after this step.
        if (uploadAudits) {
            saveInvertedFlag(preferences, "sync_audit", uploadAuditEvents());
        }
    }

    private boolean readSyncFlag(Bundle extras, SharedPreferences preferences, String key) {
        // Bundle.getBoolean returns false for a missing key, so an absent extra defers to the
        // stored value.
        return extras.getBoolean(key) || preferences.getBoolean(key, false);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    private void saveInvertedFlag(SharedPreferences preferences, String key, boolean success) {
        // Stores the opposite of success. A failed step saves true, so readSyncFlag picks it up on
        // the next run, and a success saves false. commit writes before returning, so the flag is
        // persisted before the next step runs.
        preferences.edit().putBoolean(key, !success).commit();
    }


    /**
     * Requests a run with every flag set except sync_audit.
     */
    public static void requestFullSync(Context context) {
        Bundle settingsBundle = new Bundle();
        // Every request method sets both EXPEDITED and MANUAL, which ask the framework to start
        // the run promptly even when automatic sync is off.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean("sync_min_version", true);
        settingsBundle.putBoolean("sync_initial_data", true);
        settingsBundle.putBoolean("sync_sell_categories", true);
        settingsBundle.putBoolean("sync_user_data", true);
        settingsBundle.putBoolean("sync_statistics", true);
        settingsBundle.putBoolean("sync_config", true);
        ContentResolver.requestSync(getSyncAccount(context), context.getString(R.string.content_authority), settingsBundle);
    }

    /**
     * Refreshes location config and retries installation registration.
     */
    public static void requestConfigSync(Context context) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean("sync_config", true);
        settingsBundle.putBoolean("sync_initial_data", true);
        ContentResolver.requestSync(getSyncAccount(context), context.getString(R.string.content_authority), settingsBundle);
    }

    /**
     * User data is always requested, while statistics and config follow the caller's choice.
     * Passing false does not cancel a pending stored flag, because readSyncFlag ORs in
     * preferences.
     */
    public static void requestUserAndStatsSync(Context context, boolean syncStatistics, boolean syncConfig) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean("sync_user_data", true);
        settingsBundle.putBoolean("sync_statistics", syncStatistics);
        settingsBundle.putBoolean("sync_config", syncConfig);
        ContentResolver.requestSync(getSyncAccount(context), context.getString(R.string.content_authority), settingsBundle);
    }

    public static void requestStatisticsSync(Context context) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean("sync_statistics", true);
        ContentResolver.requestSync(getSyncAccount(context), context.getString(R.string.content_authority), settingsBundle);
    }

    public static void requestAuditSync(Context context) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean("sync_audit", true);
        ContentResolver.requestSync(getSyncAccount(context), context.getString(R.string.content_authority), settingsBundle);
    }

    /**
     * Uses one account named after R.string.app_name with a fixed type. If adding that account
     * fails, null is returned.
     */
    private static Account getSyncAccount(Context context) {
        AccountManager accountManager =(AccountManager) context.getSystemService(
                Context.ACCOUNT_SERVICE);

        Account newAccount = new Account(
                context.getString(R.string.app_name), "com.branobex.yop");

        // A null password is treated as the account not existing yet. After addAccountExplicitly
        // stores "", later calls see a non-null password and skip adding.
        if (accountManager.getPassword(newAccount) == null) {
            if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
                return null;
            }
        }
        return newAccount;
    }

// ----------------------------------------------------------------------------------------------
// UPDATERS
// ----------------------------------------------------------------------------------------------

    public static boolean registerInstallation(Context context) {
        // success starts true, so when AppPreferences reports no sync is needed the method returns
        // true without a network call and the flag is cleared.
        boolean success = true;
        // Records whether coordinates went into the payload, so saveSentState can store that fact.
        boolean sentLocation = false;
        if (AppPreferences.isSyncNeeded(context)) {
            String token = AppPreferences.getRegistrationId(context);
            SharedPreferences referrerPrefs = context.getSharedPreferences("yopInstallRef", Context.MODE_PRIVATE);
            String source = referrerPrefs.getString("refString", null);
            JSONObject params = new JSONObject();
            String advId = PreferenceStore.getAdvertisingId(context);
            Location location = PreferenceStore.getLastKnownLocation(context);
            String ampId = Analytics.getAmplitudeId();

            // A JSONException stops filling at the failing key, but the partly built params are
            // still posted.
            try {
                params.put("token", token);
                // The version sent is a fixed literal, not one read from the package.
                params.put("version", "1.9.4");
                if (source != null) {
                    params.put("source", source);
                }

                if (!advId.isEmpty()) {
                    params.put("advertising_id", advId);
                }
                if (location != null) {
                    sentLocation = true;
                    params.put("lat", location.getLatitude());
                    params.put("lon", location.getLongitude());
                }
                // The signature comes from buildDeviceSignature below.
                params.put("enc_signature", buildDeviceSignature(context));
                if (!TextUtils.isEmpty(ampId)) {
                    params.put("amplitude_id", ampId);
                }

            } catch (JSONException e) {
            }
            // Only a successful response saves the sent token and location state. Any failure
            // returns false, so sync_initial_data stays set.
            ApiClient.ApiResponse response = ApiClient.getInstance().postInBackground(context, "https://api.market.example/installation", params, null);
            if (response.isSuccess()) {
                AppPreferences.saveSentState(context, token, sentLocation);
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Runs syncCategories on a new thread outside the sync adapter and discards its result, so no
     * flag is updated.
     */
    public static void syncCategoriesInBackground(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                syncCategories(context);
            }
        }).start();
    }

    /**
     * Returns true on any successful response, even when the body is not a JSON array or has no
     * valid entries. Only a failed request leaves sync_sell_categories pending.
     */
    private static boolean syncCategories(Context context) {
        boolean success = false;
        String url = "https://api.market.example/category";
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);
        if (response.isSuccess()) {

            String result = response.getBody();
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(result);
            } catch (JSONException e) {

            }
            if (jsonArray != null) {
                Vector<ContentValues> vectorValues = new Vector<ContentValues>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject cat = jsonArray.optJSONObject(i);
                    if (cat != null) {
                        // Entries without a positive id, a name or an image are skipped.
                        // list_order keeps the server index, so skipping entry 1 of three leaves
                        // orders 0 and 2.
                        int id = cat.optInt("id", -1);
                        String name = cat.optString("name", null);
                        String imageUrl = cat.optString("image", null);
                        if (id > 0 && name != null && imageUrl != null) {
                            ContentValues values = new ContentValues();
                            values.put("_id", id);
                            values.put("name", name);
                            values.put("image_url", imageUrl);
                            values.put("list_order", i);
                            vectorValues.add(values);
                        }
                    }
                }
                // The table is replaced only when at least one entry is valid, so an empty or
                // all-invalid list keeps the old categories.
                if (vectorValues.size() > 0) {
                    // "All categories" entry placed before the others
                    ContentValues allCatValues = new ContentValues();
                    // The all-categories row uses _id -1 and list_order -1, which is below every
                    // server index since those start at 0, so ordering by list_order puts it
                    // first.
                    allCatValues.put("_id", -1);
                    allCatValues.put("name", context.getString(R.string.all_categories));
                    allCatValues.put("image_url", "");
                    allCatValues.put("list_order", -1);
                    vectorValues.add(allCatValues);
                    // Existing rows are removed before the new set is inserted, so categories the
                    // server no longer sends disappear.
                    context.getContentResolver().delete(DataContract.SellCategories.contentUri, null, null);
                    ContentValues[] insertedValues = new ContentValues[vectorValues.size()];
                    vectorValues.toArray(insertedValues);
                    context.getContentResolver().bulkInsert(DataContract.SellCategories.contentUri, insertedValues);
                }
                // Observers are notified whenever the body parsed as an array, even if nothing was
                // replaced.
                context.getContentResolver().notifyChange(DataContract.SellCategories.contentUri, null);
            }
            success = true;
        }
        return success;
    }


    /**
     * The body is parsed without checking isSuccess, and a body that is not a JSON object leaves
     * the stored counts unchanged. All three counts must be present, because setUnreadCounts runs
     * only after all three getInt calls succeed.
     */
    private void syncStatistics() {

        int unreadConversationsSeller = 0;
        int unreadConversationsBuyer = 0;
        int unreadActivity = 0;

        String url = "https://api.market.example/user/me/statistics";
        // Passes a custom Accept value that names the statistics format.
        ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(getContext(), url, null, "user-statistics.v1");

        JSONObject data = null;
        try {
            data = new JSONObject(response.getBody());
        } catch (JSONException e) {

        }
        if (null != data) {
            try {
                unreadActivity = data.getInt("unread_activity");
                unreadConversationsSeller = data.getInt("unread_conversations_seller");
                unreadConversationsBuyer = data.getInt("unread_conversations_buyer");
                PreferenceStore.setUnreadCounts(getContext(), unreadConversationsSeller, unreadConversationsBuyer, unreadActivity);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Runs the profile sync on a new thread, for callers outside the sync adapter.
     */
    public static void syncUserInBackground(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                syncUserProfile(context);
            }
        }).start();
    }

    /**
     * Parses the body with UserParser. A null result skips every update below, including the
     * bonus, chat visitor and preference writes.
     */
    public static void syncUserProfile(Context context) {

        String urlMyUser = "https://api.market.example/user/me";
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, urlMyUser);
        ContentValues values = new UserParser().parse(response.getBody());
        if (null != values) {
            // The row id is taken from the Uri returned by insert. The stored user id is set only
            // if no positive one exists, so an existing id is never overwritten here.
            Uri parentUri = context.getContentResolver().insert(DataContract.Users.contentUri, values);
            int userId = (int) ContentUris.parseId(parentUri);
            if (PreferenceStore.getUserId(context) <= 0) {
                PreferenceStore.setUserId(context, userId);
            }
            String email = values.getAsString("email");
            String username = values.getAsString("username");
            String photoUrl = values.getAsString("photo");
            String location = values.getAsString("location");
            String identificationNumber = values.getAsString("identification_number");
            String gender = values.getAsString("gender");
            try {
                JSONObject data = new JSONObject(response.getBody());
                // A positive amount stores the pretty text, while zero or a missing amount stores
                // false and an empty string. If yop_cash_balance is absent, getJSONObject throws
                // and the stored bonus is left unchanged.
                JSONObject yopCash = data.getJSONObject("yop_cash_balance");
                if (null != yopCash) {
                    int amount = yopCash.optInt("amount");
                    String pretty = yopCash.optString("pretty");
                    if (amount > 0) {
                        PreferenceStore.setHasBonusAmount(context, true);
                        PreferenceStore.setBonusAmountPretty(context, pretty);
                    } else {
                        PreferenceStore.setHasBonusAmount(context, false);
                        PreferenceStore.setBonusAmountPretty(context, "");
                    }
                }

            } catch (JSONException e) {
            }

            // The chat SDK visitor gets the same name and email that are saved below.
            ZopimChat.setVisitorInfo(
                    new VisitorInfo.Builder()
                    .name(username)
                    .email(email)
                    .build());

            // An empty gender keeps the previously stored one.
            if (!TextUtils.isEmpty(gender)) {
                PreferenceStore.setUserGender(context, gender);
            }
            PreferenceStore.saveUserProfile(context, username, location, photoUrl, email, identificationNumber);
            Analytics.setUserProperties(context, values);
            // Observers are notified only after the provider row and all profile preferences are
            // written.
            context.getContentResolver().notifyChange(DataContract.Users.contentUri, null);
        }
    }

    /**
     * Asks the server for settings tied to the last known location, or sends the request without
     * coordinates when none is stored. Returns true whenever the body parses as a JSON object,
     * even if parts are missing. A false result keeps sync_config pending.
     */
    private boolean syncLocationConfig() {

        Context context = getContext();
        boolean success = false;
        Location location = PreferenceStore.getLastKnownLocation(context);
        String url;

        if (location != null) {
            // Coordinates are appended as raw doubles, for example lat=-23.5&lon=-46.6.
            url = "https://api.market.example/location/me/config" + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
        } else {
            url = "https://api.market.example/location/me/config";
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);
        if (response.isSuccess()) {

            JSONObject configResponse = null;
            try {
                configResponse = new JSONObject(response.getBody());
            } catch (JSONException e) {
            }
            if (configResponse != null) {
                JSONObject config = null;
                try {
                    // Fields are read in order, and a missing required key (config,
                    // default_currency, has_secure_payment or default_currency_symbol) stops the
                    // rest. Values saved before the failure stay. For example, a missing
                    // has_secure_payment keeps the new default currency but skips the minimum
                    // amount, the symbol and the secure flag.
                    config = configResponse.getJSONObject("config");

                    PreferenceStore.setDefaultCurrency(context, config.getString("default_currency"));
                    boolean secureEnabled = config.getBoolean("has_secure_payment");
                    // optDouble yields NaN when the key is missing, and that NaN is what gets
                    // stored.
                    Double minAmount = config.optDouble("secure_payment_minimum_amount");
                    PreferenceStore.setSecureMinAmount(context, minAmount);
                    AppPreferences.setCurrentCurrency(context, config.getString("default_currency_symbol"));
                    AppPreferences.setSecurePayment(context, secureEnabled);

                    // A value such as "pt-BR" splits into language "pt" and country "BR", and that
                    // locale's decimal separator is stored. A value without a hyphen leaves the
                    // stored separator unchanged.
                    String defaultLocale = config.optString("default_locale");
                    if (!defaultLocale.isEmpty()) {
                        String[] splitted = defaultLocale.split("[-]");
                        if (splitted.length > 1) {
                            Locale formatLocale = new Locale(splitted[0], splitted[1]);
                            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(formatLocale);
                            char separator = formatSymbols.getDecimalSeparator();
                            String sep = String.valueOf(separator);
                            AppPreferences.setDefaultSeparator(context, sep);
                        }

                    }
                } catch (JSONException e) {
                }

                JSONArray currentLocationJSON = null;
                try {
                    // A missing current_location leaves the array null. It is still handed to
                    // ItemListParser, and the country update runs only when a non-empty list comes
                    // back.
                    currentLocationJSON = configResponse.getJSONArray("current_location");
                } catch (JSONException e){
                }
                List<CodeLabel> countries = new ItemListParser().parseArray(currentLocationJSON);

                if ((countries != null) && (countries.size() > 0)) {
                    // Only the first entry is used: its code becomes the country id and its label
                    // selects the locale prefix.
                    String countryName = countries.get(0).getLabel();
                    PreferenceStore.setCountryId(context, String.valueOf(countries.get(0).getCode()));

                    if (!TextUtils.isEmpty(countryName)) {
                        String countryPrefix = "";
                        // The label is lower-cased with a fixed Locale, so the case mapping does
                        // not follow the device locale. "brasil" and any unlisted name store an
                        // empty prefix.
                        switch (countryName.toLowerCase(ApiUrls.brazilLocale)) {
                            case "mexico":
                                countryPrefix = "mx";
                                break;
                            case "colombia":
                                countryPrefix = "co";
                                break;
                            case "usa":
                                countryPrefix = "us";
                                break;
                            case "argentina":
                                countryPrefix = "ar";
                                break;
                            case "chile":
                                countryPrefix = "cl";
                                break;
                            case "brasil":
                            default:
                                countryPrefix = "";
                                break;
                        }
                        PreferenceStore.setLocalePrefix(context, countryPrefix);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Sends every stored audit row in one gzip POST, then deletes exactly the ids that were read,
     * so rows added during the upload remain. Returns true in every path, including a failed
     * upload. After a failure the rows stay in the table but wait for the next audit request.
     */
    private boolean uploadAuditEvents() {
        Collection<Integer> audits = new ArrayList<Integer>();
        String[] projection = {
                "audit._id",
                "audit.object_id",
                "audit.timestamp",
                "audit.source_id",
                "audit.medium",
        };

        Context context = getContext();

        JSONObject data = new JSONObject();
        JSONArray events = new JSONArray();
        Cursor cursor = context.getContentResolver().query(DataContract.Audit.contentUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column indexes follow the projection order: 0 is _id, 1 is object_id, 2
                        // is timestamp, 3 is source_id and 4 is medium.
                        audits.add(cursor.getInt(0));
                        JSONObject event = new JSONObject();
                        event.put("event", "ITEM_SHOWN");
                        event.put("object_id", cursor.getString(1));
                        event.put("source_id", cursor.getString(3));
                        event.put("when", cursor.getLong(2));
                        event.put("medium", cursor.getString(4));
                        events.put(event);
                    } catch (JSONException e) {

                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // No rows means there is nothing to send, and returning true clears the flag.
        if (events.length() == 0) {
            return true;
        }
        try {
            data.put("events", events);
        } catch (JSONException e) {
            return true;
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().postInBackgroundGzip(context, "https://api.market.example/track", data, null);
        if (response.isSuccess()) {
            // The ids are joined into an IN list, so [3,7,9] gives "_id in ( 3,7,9)".
            context.getContentResolver().delete(DataContract.Audit.contentUri, "_id" + " in ( "+ TextUtils.join(",", audits) + ")", null);
        }
        return true;
    }

    /**
     * Stores the recommended and last supported version codes after any successful response. On a
     * JSON error both end up -1: lastSupportedVersion is assigned only after recommendedVersion,
     * and the catch resets recommendedVersion.
     */
    private void checkAppVersions() {

        JSONObject data = null;
        int recommendedVersion = -1;
        int lastSupportedVersion = -1;

        String versionAPI = "https://market.example/mobile_app_versions.json";
        ApiClient.ApiResponse response = ApiClient.getInstance().get(getContext(), versionAPI);

        if (response.isSuccess()) {
            try {
                data = new JSONObject(response.getBody());
                recommendedVersion = data.getInt("android-recommended-version");
                lastSupportedVersion = data.getInt("android-last-supported-version");
            } catch (JSONException e) {
                recommendedVersion = -1;
            }
            PreferenceStore.setVersionInfo(getContext(), recommendedVersion, lastSupportedVersion);
        }
    }

    /**
     * Collects device, telephony, screen and campaign details into JSON and returns
     * AppUtils.encrypt applied to that text. Any Exception or Error while collecting is swallowed,
     * so the result covers whatever was added before the failure.
     */
    @SuppressLint("HardwareIds")
    private static String buildDeviceSignature(Context context) {
        JSONObject signatureData = new JSONObject();
        try {
            signatureData.put("deviceSystemVersion", Build.VERSION.SDK_INT);
            signatureData.put("deviceModel", Build.MODEL);
            signatureData.put("brand", Build.BRAND);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                signatureData.put("operatorName", telephonyManager.getNetworkOperatorName());
                // The line number and device id are added only below API 23 (M), the level that
                // introduced runtime permissions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    signatureData.put("telephoneNumber", telephonyManager.getLine1Number());
                    signatureData.put("deviceId", telephonyManager.getDeviceId());
                }
            }

            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            signatureData.put("screenHeight", metrics.heightPixels);
            signatureData.put("screenWidth", metrics.widthPixels);

            signatureData.put("device_dpi", metrics.densityDpi);

            String campaign = PreferenceStore.getCampaign(context);
            // The stored campaign is included only when it is non-empty.
            if (!TextUtils.isEmpty(campaign)) {
                signatureData.put("adjust_data", campaign);
            }
        } catch (Exception e) {

        } catch (Error e) {

        }
        return AppUtils.encrypt(signatureData.toString());
    }
}
