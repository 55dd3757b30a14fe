package com.branobex.yop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branobex.yop.stub.StubServer;
import com.facebook.FacebookSdk;

import org.junit.After;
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
public abstract class AppHost {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        // Set after the Application's onCreate, which sets its own (null) interceptor.
        ApiClient.interceptor = server.interceptor();
        // ApiClient keeps the token it loaded for the life of the process, which here spans tests.
        ApiClient.getInstance().clearAuthToken();
        // The Facebook SDK's own calls (the deferred app link) can reach no Facebook server here: they fail at once.
        FacebookSdk.setFacebookDomain("invalid");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity with the intent and follows the activities started after it; returns the last. */
    protected Activity launch(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int hops = 0; hops < 5; hops++) {
            Intent next = nextStarted(hops == 0 ? 10000 : 1500);
            if (next == null || next.getComponent() == null) break;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Lets the main looper and the app's background work run until an activity is started, or the time is up. */
    protected static Intent nextStarted(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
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
