/*
 * Tests the shared data layer and session handling under Robolectric against the host's stub
 * server: a direct sync run, a SettingsTask's success and error callbacks, an unauthorized call,
 * and plain content provider operations. Each test seeds server.store or PreferenceStore first,
 * runs the code under test on the application context, then checks rows through strings(...) or
 * the store's recorded state.
 */
package com.branobex.yop;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ApiTask;
import unnamed.DataContract;
import unnamed.PreferenceStore;
import unnamed.ApiTaskCallback;
import unnamed.SettingsTask;
import unnamed.YopSyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared core: sync, the tasks' callbacks and session handling, the provider. */
public class CoreTest extends AppHost {

    /**
     * The Robolectric application context, used by PreferenceStore, the sync adapter, the tasks
     * and the content resolver alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncStoresCategoriesInstallationAndSignedInUser() throws Exception {
        server.store.addCategory("Fashion");
        server.store.addCategory("Electronics");
        int id = server.store.addUser("ana", "ana@mail.example", "secret1");
        // A valid token for the new user is needed so that the user-data part of the sync can
        // fetch that user's row and id.
        PreferenceStore.setSessionToken(context, server.store.issueToken(id));
        Bundle extras = new Bundle();
        extras.putBoolean("sync_initial_data", true);
        extras.putBoolean("sync_sell_categories", true);
        extras.putBoolean("sync_user_data", true);

        // onPerformSync is called directly with no account or provider client, so the whole sync
        // runs on the test thread before the asserts.
        new YopSyncAdapter(context, true).onPerformSync(null, extras, "com.branobex.yop.base.data", null, new SyncResult());

        assertTrue(strings(DataContract.SellCategories.contentUri, "name").containsAll(List.of("Fashion", "Electronics")));
        assertEquals(List.of("ana"), strings(DataContract.Users.uriForId(id), "username"));
        assertEquals(id, PreferenceStore.getUserId(context));
        // Exactly one installation is registered by this single sync run.
        assertEquals(1, server.store.installations.size());
    }

    @Test
    public void taskReportsSuccessAndServerErrorThroughItsCallback() throws Exception {
        signIn("bia");

        Outcome loaded = new Outcome();
        run(new SettingsTask(loaded, context));
        assertEquals("ok 99", loaded.result);
        assertTrue(strings(DataContract.Notifications.contentUri, "key").contains("new_offer"));

        Outcome refused = new Outcome();
        run(new SettingsTask(refused, context, new JSONObject().put("no_such_notice", new JSONObject().put("push", false))));
        // A setting for a notice key the server does not know is refused, and the callback
        // receives the error form instead of the ok form.
        assertEquals("error 12 ", refused.result);
    }

    @Test
    public void unauthorizedCallClearsTheSessionAndOpensSignIn() throws Exception {
        // A token the server does not recognise makes the task's call come back unauthorized.
        PreferenceStore.setSessionToken(context, "expired-token");
        PreferenceStore.setUserId(context, 5);

        Outcome outcome = new Outcome();
        run(new SettingsTask(outcome, context));

        assertTrue(outcome.result.startsWith("error 99"));
        // The session token is cleared by the unauthorized response, and LoginActivity is started
        // with popup_expire set.
        assertNull(PreferenceStore.getToken(context));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.branobex.yop.activities.LoginActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("popup_expire", false));
    }

    @Test
    public void providerInsertsQueriesAndDeletesRows() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues item = new ContentValues();
        // An explicit _id lets the test query the row back through uriForId(77).
        item.put("_id", 77);
        item.put("title", "Lamp");
        resolver.insert(DataContract.Items.contentUri, item);
        assertEquals(List.of("Lamp"), strings(DataContract.Items.uriForId(77), "title"));

        ContentValues notice = new ContentValues();
        notice.put("key", "new_message");
        notice.put("email", 1);
        resolver.bulkInsert(DataContract.Notifications.contentUri, new ContentValues[]{notice});
        assertEquals(List.of("new_message"), strings(DataContract.Notifications.contentUri, "key"));

        // After the delete, the same id query returns an empty list rather than failing.
        resolver.delete(DataContract.Items.contentUri, "_id=?", new String[]{"77"});
        assertEquals(List.of(), strings(DataContract.Items.uriForId(77), "title"));
    }
}
