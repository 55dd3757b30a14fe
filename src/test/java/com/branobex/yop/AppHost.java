package com.branobex.yop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branobex.yop.stub.StubServer;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ApiClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: the stand-in server, ApiClient pointed at it, and launching
 * MainActivity the way the launcher or a deep link does, following the activities it starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = AppHost.SyncRequests.class)
public abstract class AppHost {

    /** The system's sync manager keeps each sync the app requests until it runs (Robolectric keeps only the latest). */
    @org.robolectric.annotation.Implements(android.content.ContentResolver.class)
    public static class SyncRequests extends org.robolectric.shadows.ShadowContentResolver {
        static final List<android.os.Bundle> pending = java.util.Collections.synchronizedList(new ArrayList<>());

        @org.robolectric.annotation.Implementation
        protected static void requestSync(android.accounts.Account account, String authority, android.os.Bundle extras) {
            pending.add(extras);
        }
    }

    protected StubServer server;
    /** The servers of the last tests, newest last. One is stopped two tests later: a call that the app still had on its
     * way when its test ended is answered, where a server stopping as it comes in may leave it open until it times out. */
    private static final java.util.ArrayDeque<StubServer> servers = new java.util.ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        awaitEarlierWork();
        server = new StubServer().start();
        servers.add(server);
        while (servers.size() > 3) servers.poll().stop();
        SyncRequests.pending.clear();
        // Set after the Application's onCreate, which sets its own (null) interceptor.
        ApiClient.interceptor = server.interceptor();
        // ApiClient keeps the token it loaded for the life of the process, which here spans tests.
        ApiClient.getInstance().clearAuthToken();
        // Each test is a new run of the app: no sign-in left waiting from an earlier one.
        unnamed.DialogManager.getInstance().onLoginFinished(false);
        // The Facebook SDK's own calls (the deferred app link) can reach no Facebook server here: they fail at once.
        FacebookSdk.setFacebookDomain("invalid");
    }

    /** The app's work that an earlier test left running (a call on its way, a sync) ends before this test sets up its
     * session: ApiClient's token, the task queues and the content resolver's providers live in the process, which spans
     * tests, so a late task would write into this test's database. */
    private static void awaitEarlierWork() throws InterruptedException {
        for (int i = 0; i < 300 && earlierWorkRunning(); i++) Thread.sleep(50);
    }

    private static boolean earlierWorkRunning() {
        // A task still queued has no thread yet; once it runs, it writes through this test's provider.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) return true;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.startsWith("unnamed.") || type.startsWith("com.branobex.yop.") && !type.startsWith("com.branobex.yop.stub.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts MainActivity with the intent and follows the activities started after it; returns the one on top. */
    protected Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int hops = 0; hops < 5; hops++) {
            List<Intent> started = startedSince(hops == 0 ? 10000 : 1500);
            if (started.isEmpty()) break;
            for (Intent next : started) {
                if (next.getComponent() == null) continue;
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Lets the main looper and the app's background work run until activities are started, or the time is up;
     * returns their intents in the order they were started. */
    protected static List<Intent> startedSince(long millis) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        for (long waited = 0; waited < millis && started.isEmpty(); waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            if (started.isEmpty()) {
                // The screens started so far are up: the sync they requested runs as in the background.
                runRequestedSyncs();
                Thread.sleep(50);
            }
        }
        return started;
    }

    /** After a user action on the screen: builds the activities it started, in order; returns the one on top, or
     * the given one when none was started within the time. */
    protected Activity follow(Activity from, long millis) throws Exception {
        Activity activity = from;
        for (Intent next : startedSince(millis)) {
            if (next.getComponent() == null) continue;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Runs the main looper and lets background work (AsyncTasks, server calls) go on until the condition holds. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            runRequestedSyncs();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in time");
    }

    /** The system's sync manager: runs the syncs the app requested, in order (none runs by itself under Robolectric). */
    private static void runRequestedSyncs() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.accounts.Account account = new android.accounts.Account(app.getString(unnamed.R.string.app_name), "com.branobex.yop");
        while (!SyncRequests.pending.isEmpty()) {
            new unnamed.YopSyncAdapter(app, true).onPerformSync(account, SyncRequests.pending.remove(0),
                    "com.branobex.yop.base.data", null, new android.content.SyncResult());
        }
    }

    /** A signed-in session as the app keeps it after a login: an account on the server, its token and id stored. */
    protected int signIn(String username) throws Exception {
        int id = server.store.addUser(username, username + "@mail.example", "secret1");
        unnamed.PreferenceStore.setSessionToken(RuntimeEnvironment.getApplication(), server.store.issueToken(id));
        unnamed.PreferenceStore.setUserId(RuntimeEnvironment.getApplication(), id);
        return id;
    }

    /** A Visa card the user saved in the wallet, as the card form stores it. */
    protected org.json.JSONObject savedCard(int user, String last4) throws Exception {
        org.json.JSONObject card = new org.json.JSONObject().put("id", server.store.newId()).put("vendor", "visa")
                .put("detail", "XXXX-XXXX-XXXX-" + last4).put("type", "iugu");
        server.store.listOf(server.store.wallets, user).add(card);
        return card;
    }

    /** A call to the stand-in server as the given user, as another phone would make it; returns the answer. */
    protected org.json.JSONObject call(String method, String path, int user, String body) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + server.store.issueToken(user));
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int status = http.getResponseCode();
        java.io.InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        return new org.json.JSONObject(text.isEmpty() ? "{}" : text).put("http_status", status);
    }

    /** What a task's callback received: "ok <code>" with the bundle, or "error <code> <text>". */
    protected static class Outcome implements unnamed.ApiTaskCallback {
        String result;
        android.os.Bundle bundle;

        @Override
        public void onSuccess(int code, android.os.Bundle result) {
            this.result = "ok " + code;
            this.bundle = result;
        }

        @Override
        public void onError(int code, String error) {
            this.result = "error " + code + " " + error;
        }
    }

    /** Runs a task as the app starts it and delivers its result on the main thread. */
    protected static void run(unnamed.ApiTask task) throws Exception {
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** One column of the rows the provider holds under the URI. */
    protected static List<String> strings(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, null, null, null)) {
            while (c != null && c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    protected static Intent startIntent(String link) {
        return link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
