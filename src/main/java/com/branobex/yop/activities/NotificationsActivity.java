/*
 * Shows and saves the user's push and email alert settings, read from the local notifications
 * table. A loader turns each row's email and mobile columns into two maps keyed by setting key,
 * which back the list adapter. Saving re-queries the same table, asks the adapter for each key's
 * current values and sends them as JSON through SettingsTask. A successful response with request
 * id 12 shows a toast and closes the screen. A list footer shows the version text and clears
 * recent search suggestions when tapped.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;
import unnamed.NotificationSettingsAdapter;
import unnamed.ApiUrls;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.ApiTaskCallback;
import unnamed.EventTracker;
import unnamed.SettingsTask;

/**
 * This activity handles the user notification settings by interacting with the Api and
 * the locally stored notification settings.
 */
public class NotificationsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ApiTaskCallback {

    private ListView listView;

    private NotificationSettingsAdapter settingsAdapter;

    public NotificationsActivity() {
    }

    @Override
    protected String getScreenName() {
        return "SettingsAlerts";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setActionBarTitle(R.string.notifications_tab_title);
        listView = (ListView) findViewById(R.id.lst_notifications);
        Button saveMyProfile = (Button) findViewById(R.id.btn_save_profile);
        saveMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveChanges();
            }
        });
        // Started once at creation with no settings payload, unlike the save path, which passes
        // the JSON object.
        new SettingsTask(NotificationsActivity.this, NotificationsActivity.this).execute();

        // Insert footer with the clear history button.
        View footer = getLayoutInflater().inflate(R.layout.footer_version_number, listView, false);

        TextView versionNumberText = (TextView) footer.findViewById(R.id.txt_version_number);
        versionNumberText.setText(String.format(ApiUrls.brazilLocale, "%s %s", getResources().getString(R.string.version), "1.9.4"));
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRecentSuggestions suggestions =
                        new SearchRecentSuggestions(NotificationsActivity.this,
                                "com.branobex.yop.data.YopSuggestionProvider", 1);
                suggestions.clearHistory();
            }
        };
        footer.findViewById(R.id.lyt_clear_history).setOnClickListener(onClickListener);
        // The footer is added before the loader sets the adapter, so it appears below the settings
        // rows.
        listView.addFooterView(footer);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSuccess(int requestId, Bundle resposta) {
        // Only request id 12 closes the screen; other successful requests are ignored here.
        if (requestId == 12) {
            Toast.makeText(this, R.string.profile_updated_successful, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onError(int requestId, String message) {
    }

    private void onClickSaveChanges() {
        EventTracker.EventBuilder eventBuilder = new EventTracker.EventBuilder(this);
        eventBuilder.setCategory("App").setAction("AlertsSave");
        eventBuilder.send();
        // Until the loader has produced an adapter, save only logs the analytics event and sends
        // nothing.
        if (settingsAdapter != null) {

            Cursor data = getContentResolver().query(DataContract.Notifications.contentUri, null, null, null, null);
            JSONObject notifications = new JSONObject();
            if (data != null) {

                int keyIndex = data.getColumnIndex("key");
                while (data.moveToNext()) {
                    String currentKey = data.getString(keyIndex);
                    JSONObject notificationJSONObject = new JSONObject();
                    // Keys come from the table, but the values come from the adapter, so they
                    // include the user's unsaved toggles. A null value leaves that field out, so a
                    // key can be sent with an empty object, as in {"k":{}}.
                    Boolean push = settingsAdapter.getPushSetting(currentKey);
                    Boolean email = settingsAdapter.getEmailSetting(currentKey);
                    try {
                        if (push != null) {
                            notificationJSONObject.put("push", push);
                        }
                        if (email != null) {
                            notificationJSONObject.put("email", email);
                        }
                        notifications.put(currentKey, notificationJSONObject);
                    } catch (JSONException e) {
                    }
                }
                data.close();
            }

            new SettingsTask(NotificationsActivity.this, NotificationsActivity.this, notifications).execute();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, DataContract.Notifications.contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadSettings(loader, (Cursor) data);
    }

    public void loadSettings(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            HashMap<String, Boolean> emailSettingsList = new HashMap<>();
            HashMap<String, Boolean> pushSettingsList = new HashMap<>();
            int keyColumn = data.getColumnIndex("key");
            int emailColumn = data.getColumnIndex("email");
            int mobileColumn = data.getColumnIndex("mobile");
            // Rewinds so the loop always starts at the first row, even when the cursor was already
            // walked.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String key = data.getString(keyColumn);
                // A null column leaves the key out of that map. Otherwise only the value 1 is
                // true, so 0 or 2 both map to false.
                if (!data.isNull(emailColumn)) {
                    int email = data.getInt(emailColumn);
                    emailSettingsList.put(key, email == 1);
                }
                if (!data.isNull(mobileColumn)) {
                    int mobile = data.getInt(mobileColumn);
                    pushSettingsList.put(key, mobile == 1);
                }
            }
            // A new adapter is built on every load, so reloads on resume replace any toggles that
            // were not saved.
            settingsAdapter = new NotificationSettingsAdapter(NotificationsActivity.this, emailSettingsList, pushSettingsList);
            listView.setAdapter(settingsAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
