package com.branobex.yop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.InterestActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.OnBoardingActivity;

import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataContract;
import unnamed.PreferenceStore;
import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, onboarding and the account: intro and interests, e-mail and social sign-in, sign-up, passwords, phone,
 * CPF, notification settings, logout and the expired session. */
public class SignInTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the Facebook SDK's own FacebookInitProvider (from its manifest, not merged into the generated one) does
     * at start-up. */
    @Before
    public void initFacebookSdk() {
        FacebookSdk.sdkInitialize(app);
    }

    private static Fragment fragment(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private List<String> strings(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            while (c != null && c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The sign-in screen, from the "login" link. */
    private Activity signInScreen() throws Exception {
        Activity login = launch(startIntent("yop://login"));
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    @Test
    public void onboardingIntroThenThreeInterestsPostedThenHomeAndNextStartGoesHome() throws Exception {
        Activity intro = launch(startIntent(null));
        assertEquals(OnBoardingActivity.class, intro.getClass());
        intro.findViewById(R.id.btn_continue).performClick();
        Activity interests = follow(intro, 3000);
        assertEquals(InterestActivity.class, interests.getClass());

        GridView grid = interests.findViewById(R.id.gridview_interest);
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 4000);
            return grid.getChildCount() >= 3;
        });
        View bar = interests.findViewById(R.id.lyt_interest_bottom);
        for (int i = 0; i < 3; i++) {
            assertTrue(bar.getVisibility() != View.VISIBLE);
            grid.getChildAt(i).findViewById(R.id.lyt_container).performClick();
            idle();
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        interests.findViewById(R.id.btn_interest_continue).performClick();
        Activity home = follow(interests, 3000);
        assertEquals(HomeActivity.class, home.getClass());

        waitFor(() -> PreferenceStore.hasInterest(app));
        JSONArray posted = server.store.interests.values().iterator().next();
        assertEquals(3, posted.length());
        assertEquals("LIKE", posted.getJSONObject(0).getString("type"));

        assertEquals(HomeActivity.class, launch(startIntent(null)).getClass());
    }

    @Test
    public void emailSignInStoresTheTokenSyncsTheProfileAndOpensHome() throws Exception {
        int id = server.store.addUser("lia", "lia@mail.example", "secret1");
        Activity login = signInScreen();
        login.findViewById(R.id.btn_sign_login).performClick();
        idle();
        ((EditText) login.findViewById(R.id.etxt_login_email)).setText("lia@mail.example");
        Button next = login.findViewById(R.id.btn_continue);
        next.performClick();
        idle();
        ((EditText) login.findViewById(R.id.etxt_login_passwd)).setText("secret1");
        next.performClick();

        Activity home = follow(login, 5000);
        assertEquals(HomeActivity.class, home.getClass());
        assertNotNull(PreferenceStore.getToken(app));
        assertEquals(Integer.valueOf(id), server.store.tokens.get(PreferenceStore.getToken(app)));
        waitFor(() -> PreferenceStore.getUserId(app) == id);
        waitFor(() -> strings(DataContract.Users.uriForId(id), "username", null).contains("lia"));
    }
}
