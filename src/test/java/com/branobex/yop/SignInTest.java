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

import com.branobex.yop.activities.ChangePasswordActivity;
import com.branobex.yop.activities.EditProfileActivity;
import com.branobex.yop.activities.ForgotPasswordActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.InterestActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.MyProfileActivity;
import com.branobex.yop.activities.NotificationsActivity;
import com.branobex.yop.activities.SellActivity;
import com.branobex.yop.activities.ValidatePhoneActivity;
import com.branobex.yop.activities.ValidatePhoneCodeActivity;
import com.branobex.yop.activities.ConfirmCpfActivity;
import com.branobex.yop.activities.OnBoardingActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

    private static Fragment fragment(Activity activity, String tag) {
        // The sign-up and login fragment is reached by its "SignUp" tag in the tests below.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void idle() {
        // Runs the pending main-looper work so a click's page change or dialog is in place before
        // the next step.
        ShadowLooper.idleMainLooper();
    }

    private List<String> strings(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        // Collects the one column from each row in order. A null cursor leaves the list empty,
        // because try-with-resources skips close for a null resource.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            while (c != null && c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown or the latest one is closed, so waitFor can
        // poll on it.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The sign-in screen, from the "login" link. */
    private Activity signInScreen() throws Exception {
        // The login link shows LoginActivity even for a user who is not signed in.
        Activity login = launch(startIntent("yop://login"));
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    @Test
    public void onboardingIntroThenThreeInterestsPostedThenHomeAndNextStartGoesHome() throws Exception {
        // A null link on the first start opens the intro, and its continue leads to the interests
        // screen.
        Activity intro = launch(startIntent(null));
        assertEquals(OnBoardingActivity.class, intro.getClass());
        intro.findViewById(R.id.btn_continue).performClick();
        Activity interests = follow(intro, 3000);
        assertEquals(InterestActivity.class, interests.getClass());

        GridView grid = interests.findViewById(R.id.gridview_interest);
        // The grid makes its item views only when measured and laid out, so each poll lays it out
        // at 1080×4000 before counting its children.
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 4000);
            return grid.getChildCount() >= 3;
        });
        View bar = interests.findViewById(R.id.lyt_interest_bottom);
        // The bottom bar stays hidden for the first two picks and appears after the third.
        for (int i = 0; i < 3; i++) {
            assertTrue(bar.getVisibility() != View.VISIBLE);
            grid.getChildAt(i).findViewById(R.id.lyt_container).performClick();
            idle();
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        interests.findViewById(R.id.btn_interest_continue).performClick();
        Activity home = follow(interests, 3000);
        assertEquals(HomeActivity.class, home.getClass());

        // The interests are posted after home opens; the stored interest flag marks that the post
        // is done.
        waitFor(() -> PreferenceStore.hasInterest(app));
        JSONArray posted = server.store.interests.values().iterator().next();
        // The three picks are posted as one array, each with type "LIKE".
        assertEquals(3, posted.length());
        assertEquals("LIKE", posted.getJSONObject(0).getString("type"));

        // With interests stored, a start with no link now goes straight to home.
        assertEquals(HomeActivity.class, launch(startIntent(null)).getClass());
    }

    /** The e-mail sign-in steps: the e-mail page, continue, the password page, continue. */
    private static void signInWithEmail(Activity login, String email, String password) {
        // One continue button serves both pages, and idle runs between steps so the password page
        // is there before its field is filled.
        login.findViewById(R.id.btn_sign_login).performClick();
        idle();
        ((EditText) login.findViewById(R.id.etxt_login_email)).setText(email);
        Button next = login.findViewById(R.id.btn_continue);
        next.performClick();
        idle();
        ((EditText) login.findViewById(R.id.etxt_login_passwd)).setText(password);
        next.performClick();
    }

    @Test
    public void signingInFromAGatedLinkGoesOnToWhatItAskedFor() throws Exception {
        server.store.addUser("lia", "lia@mail.example", "secret1");
        // The me link needs a signed-in user, so it first shows the sign-in screen and keeps the
        // asked-for action.
        Activity login = launch(startIntent("yop://me"));
        assertEquals(LoginActivity.class, login.getClass());
        signInWithEmail(login, "lia@mail.example", "secret1");
        // The link's action runs now: home opens on the profile.
        Activity home = follow(login, 5000);
        // After sign-in, home is opened with GO_TO_PROFILE and goes on to the profile screen.
        assertTrue(home.getIntent().getBooleanExtra("GO_TO_PROFILE", false));
        assertEquals(MyProfileActivity.class, follow(home, 2000).getClass());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailSignInStoresTheTokenSyncsTheProfileAndOpensHome() throws Exception {
        int id = server.store.addUser("lia", "lia@mail.example", "secret1");
        Activity login = signInScreen();
        signInWithEmail(login, "lia@mail.example", "secret1");

        Activity home = follow(login, 5000);
        assertEquals(HomeActivity.class, home.getClass());
        assertNotNull(PreferenceStore.getToken(app));
        // The stored token is the one the server maps to this user's id.
        assertEquals(Integer.valueOf(id), server.store.tokens.get(PreferenceStore.getToken(app)));
        // The user id is saved after the profile sync, so it is awaited rather than read at once.
        waitFor(() -> PreferenceStore.getUserId(app) == id);
        // The synced profile is written to the local users table under the user's id.
        assertEquals(List.of("lia"), strings(DataContract.Users.uriForId(id), "username", null));
    }
    @Test
    public void wrongPasswordShowsTheLoginErrorAndStoresNoSession() throws Exception {
        server.store.addUser("lia", "lia@mail.example", "secret1");
        Activity login = signInScreen();
        signInWithEmail(login, "lia@mail.example", "guess12");

        // A refused password shows error_ws_login, stores no token and keeps the login screen
        // open.
        waitFor(() -> app.getString(R.string.error_ws_login).equals(dialogMessage()));
        assertNull(PreferenceStore.getToken(app));
        assertFalse(login.isFinishing());
    }

    /** The sign-up form, filled and sent; the confirm dialog answered yes when it comes. */
    private void signUp(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etxt_mail)).setText(email);
        ((EditText) login.findViewById(R.id.etxt_password)).setText(password);
        ((android.widget.Spinner) login.findViewById(R.id.spinner_gender)).setSelection(2);
        // Position 2 of the gender spinner is sent as "F", as the sign-up test asserts.
        idle();
        login.findViewById(R.id.btn_done_registration).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Only the confirm-e-mail dialog is answered. Any other dialog, such as a validation
        // error, stays open for the caller to read.
        if (String.format(app.getString(R.string.txt_dialog_confirm_mail), email).equals(dialogMessage())) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndSignsIn() throws Exception {
        Activity login = signInScreen();
        login.findViewById(R.id.btn_register_login).performClick();
        idle();
        signUp(login, "nina@mail.example", "secret1");

        Activity home = follow(login, 5000);
        assertEquals(HomeActivity.class, home.getClass());
        int id = accountOf("nina@mail.example");
        // The new server account carries the chosen gender and the typed password.
        assertEquals("F", server.store.users.get(id).getString("gender"));
        assertEquals("secret1", server.store.passwords.get(id));
        assertEquals(id, PreferenceStore.getUserId(app));
        assertEquals(Integer.valueOf(id), server.store.tokens.get(PreferenceStore.getToken(app)));
    }

    private int accountOf(String email) {
        // Fails the test when no server account has the e-mail.
        Integer id = com.branobex.yop.stub.AccountRoutes.userByEmail(server.store, email);
        assertNotNull("no account for " + email, id);
        return id;
    }

    @Test
    public void signUpRefusesATakenEmailAndAShortPassword() throws Exception {
        server.store.addUser("ana", "ana@mail.example", "secret1");
        Activity login = signInScreen();
        login.findViewById(R.id.btn_register_login).performClick();
        idle();

        // "abc" is refused on the device with error_password_length before any request.
        signUp(login, "new@mail.example", "abc");
        assertEquals(app.getString(R.string.error_password_length), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        signUp(login, "ana@mail.example", "secret1");
        // A taken e-mail is refused by the server: no second user is added and no session is
        // stored.
        waitFor(() -> app.getString(R.string.error_duplicate_email).equals(dialogMessage()));
        assertEquals(1, server.store.users.size());
        assertNull(PreferenceStore.getToken(app));
    }

    /** What the Facebook SDK hands the app when its login screen returns: the login result with this token. */
    private void facebookReturns(Activity login, String token) throws Exception {
        // The token's user id is "fb-" followed by the token text, with public_profile and email
        // granted.
        java.util.Set<String> permissions = new java.util.HashSet<>(List.of("public_profile", "email"));
        AccessToken accessToken = new AccessToken(token, app.getString(R.string.facebook_app_id), "fb-" + token,
                permissions, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // LoginClient.Request has no public constructor, so reflection builds one with the
        // Facebook app id.
        Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
        java.lang.reflect.Constructor<?> newRequest = requestType.getDeclaredConstructor(LoginBehavior.class,
                java.util.Set.class, DefaultAudience.class, String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions, DefaultAudience.FRIENDS,
                "rerequest", app.getString(R.string.facebook_app_id), "auth-1");
        // createTokenResult is not public either; it wraps the request and token into the
        // Parcelable result the login screen returns.
        java.lang.reflect.Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", requestType, AccessToken.class);
        tokenResult.setAccessible(true);
        // The result goes under the key read from LoginFragment.RESULT_KEY, so the SDK finds it
        // where it expects.
        java.lang.reflect.Field key = com.facebook.login.LoginFragment.class.getDeclaredField("RESULT_KEY");
        key.setAccessible(true);
        android.content.Intent data = new android.content.Intent()
                .putExtra((String) key.get(null), (android.os.Parcelable) tokenResult.invoke(null, request, accessToken));
        // The result is given to the SignUp fragment with the Facebook login request code, so the
        // fragment's callback handling processes it.
        fragment(login, "SignUp").onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, data);
    }

    @Test
    public void facebookWithoutEmailAsksForOneRefusesATakenOneThenSignsUp() throws Exception {
        server.store.addUser("ana", "ana@mail.example", "secret1");
        // The server resolves this token to a Facebook identity with a name but no e-mail, so the
        // app asks for one.
        server.store.socialIdentities.put("fb-token-1", new JSONObject().put("provider", "facebook")
                .put("id", "fb-77").put("name", "Rui Costa"));
        Activity login = signInScreen();
        facebookReturns(login, "fb-token-1");

        waitFor(() -> login.findViewById(R.id.btn_accept) != null);
        ((EditText) login.findViewById(R.id.etxt_email)).setText("ana@mail.example");
        login.findViewById(R.id.btn_accept).performClick();
        // An e-mail that already has an account is refused with login_email_exists.
        waitFor(() -> app.getString(R.string.login_email_exists).equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) login.findViewById(R.id.etxt_email)).setText("rui@mail.example");
        login.findViewById(R.id.btn_accept).performClick();
        Activity home = follow(login, 5000);
        assertEquals(HomeActivity.class, home.getClass());
        int id = accountOf("rui@mail.example");
        // The account is created with the Facebook id from the identity, and it is signed in.
        assertEquals("fb-77", server.store.users.get(id).getString("facebook_id"));
        assertEquals(id, PreferenceStore.getUserId(app));
        // The username is the identity's name lowercased with its space removed.
        assertEquals(List.of("ruicosta"), strings(DataContract.Users.uriForId(id), "username", null));
        assertEquals(Integer.valueOf(id), server.store.tokens.get(PreferenceStore.getToken(app)));
    }

    @Test
    public void googleTokenSignsInTheAccountItBelongsTo() throws Exception {
        // This token resolves to a Google identity whose id is already on an existing account.
        server.store.socialIdentities.put("g-token-1", new JSONObject().put("provider", "google")
                .put("id", "g-5").put("name", "Eva").put("email", "eva@mail.example"));
        int id = server.store.addUser("eva", "eva@mail.example", "secret1");
        server.store.users.get(id).put("google_id", "g-5");
        Activity login = signInScreen();

        // GoogleAuthUtil hands the token to the fetch task, which goes on with it.
        Class<?> taskType = Class.forName("unnamed.LoginFragment$GoogleTokenTask");
        java.lang.reflect.Constructor<?> newTask = taskType.getDeclaredConstructor(unnamed.LoginFragment.class);
        newTask.setAccessible(true);
        java.lang.reflect.Method fetched = taskType.getDeclaredMethod("onTokenFetched", String.class);
        fetched.setAccessible(true);
        // onTokenFetched is called as if the token had just been fetched, and the sign-in goes on
        // from there.
        fetched.invoke(newTask.newInstance(fragment(login, "SignUp")), "g-token-1");

        Activity home = follow(login, 5000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(id, PreferenceStore.getUserId(app));
        assertEquals(Integer.valueOf(id), server.store.tokens.get(PreferenceStore.getToken(app)));
        // The existing account is signed in; no new user is created.
        assertEquals(1, server.store.users.size());
    }
    @Test
    public void forgotPasswordFromTheSignInStepsRecordsTheRequestAndRefusesAnInvalidEmail() throws Exception {
        server.store.addUser("lia", "lia@mail.example", "secret1");
        Activity login = signInScreen();
        login.findViewById(R.id.btn_sign_login).performClick();
        idle();
        ((EditText) login.findViewById(R.id.etxt_login_email)).setText("lia@mail.example");
        login.findViewById(R.id.btn_continue).performClick();
        idle();
        // The forgot-password link on the password page carries the e-mail already typed.
        login.findViewById(R.id.btn_forgot_password).performClick();
        Activity forgot = follow(login, 2000);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        EditText email = forgot.findViewById(R.id.etxt_forgot_email);
        assertEquals("lia@mail.example", email.getText().toString());
        View send = forgot.findViewById(R.id.btn_reset_password);

        email.setText("lia@mail");
        send.performClick();
        // "lia@mail" fails the e-mail format check on the device, and no reset is recorded.
        assertEquals(app.getString(R.string.error_invalid_email_format), dialogMessage());
        assertTrue(server.store.passwordResets.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        email.setText("lia@mail.example");
        send.performClick();
        waitFor(() -> app.getString(R.string.success_reset_pass_request).equals(dialogMessage()));
        // A valid e-mail records one reset request holding that address.
        assertEquals("lia@mail.example", server.store.passwordResets.get(0).getString("email"));
        // The negative button on the success dialog closes the forgot screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(forgot.isFinishing());
    }

    /** My profile's edit screen, from the "me" link. */
    private Activity editProfile() throws Exception {
        Activity profile = launch(startIntent("yop://me"));
        assertEquals(MyProfileActivity.class, profile.getClass());
        // The edit entry is a menu item on the profile screen, so it is selected by hand.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edit = follow(profile, 2000);
        assertEquals(EditProfileActivity.class, edit.getClass());
        return edit;
    }

    @Test
    public void changePasswordChecksTheOldOneOnTheServer() throws Exception {
        int me = signIn("tom");
        Activity edit = editProfile();
        edit.findViewById(R.id.lyt_change_password).performClick();
        Activity change = follow(edit, 2000);
        assertEquals(ChangePasswordActivity.class, change.getClass());

        // A new password under six characters is refused before anything is sent.
        ((EditText) change.findViewById(R.id.etxt_change_pass_old)).setText("secret1");
        ((EditText) change.findViewById(R.id.etxt_change_pass_new)).setText("short");
        ((EditText) change.findViewById(R.id.etxt_change_pass_new_again)).setText("short");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // "short" has five characters, under the six required, so it is refused before sending.
        assertEquals(app.getString(R.string.error_password_length), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) change.findViewById(R.id.etxt_change_pass_old)).setText("wrong1");
        ((EditText) change.findViewById(R.id.etxt_change_pass_new)).setText("better2");
        ((EditText) change.findViewById(R.id.etxt_change_pass_new_again)).setText("better2");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // A wrong old password is refused by the server, and the stored password stays "secret1".
        waitFor(() -> app.getString(R.string.error_wrong_password).equals(dialogMessage()));
        assertEquals("secret1", server.store.passwords.get(me));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) change.findViewById(R.id.etxt_change_pass_old)).setText("secret1");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(() -> app.getString(R.string.password_change_success).equals(dialogMessage()));
        assertEquals("better2", server.store.passwords.get(me));
    }

    @Test
    public void logoutFromMyProfileDropsTheDeviceTokenTheSessionAndTheCachedTables() throws Exception {
        int me = signIn("ivo");
        // A push installation tied to the user, which logout must unlink.
        server.store.installations.add(new JSONObject().put("token", "push-1").put("user_id", me));
        android.content.ContentValues notice = new android.content.ContentValues();
        notice.put("key", "new_offer");
        // A local notification row, which logout must clear.
        app.getContentResolver().insert(DataContract.Notifications.contentUri, notice);

        Activity profile = launch(startIntent("yop://me"));
        assertEquals(MyProfileActivity.class, profile.getClass());
        profile.findViewById(R.id.txt_logout_yop).performClick();
        Activity home = follow(profile, 5000);

        assertEquals(HomeActivity.class, home.getClass());
        assertNull(PreferenceStore.getToken(app));
        // Logout strips both the user id and the push token from the installation record.
        assertFalse(server.store.installations.get(0).has("user_id"));
        assertFalse(server.store.installations.get(0).has("token"));
        assertEquals(List.of(), strings(DataContract.Notifications.contentUri, "key", null));
        // Logout also clears the token and the logged-in state in the application.
        assertFalse(((unnamed.BaseApplication) app).isLoggedIn());
    }
    @Test
    public void phoneFromEditProfileGetsACodeByTextAndTheTypedCodeVerifiesIt() throws Exception {
        int me = signIn("dan");
        Activity edit = editProfile();
        edit.findViewById(R.id.txt_edit_profile_mobile).performClick();
        Activity phone = follow(edit, 2000);
        assertEquals(ValidatePhoneActivity.class, phone.getClass());
        ((EditText) phone.findViewById(R.id.phone_number)).setText("11 98765-4321");
        phone.findViewById(R.id.btn_continue).performClick();
        Activity code = follow(phone, 5000);
        assertEquals(ValidatePhoneCodeActivity.class, code.getClass());
        assertTrue(visibleTexts(code.getWindow().getDecorView()).contains(
                String.format(app.getString(R.string.validate_phone_sent_a_confirmation), "+55 11 98765-4321")));

        // The code the server sent by text is read back from its store.
        JSONObject sms = server.store.phoneCodes.values().iterator().next();
        assertEquals("+55 11 98765-4321", sms.getString("phone"));
        EditText typed = code.findViewById(R.id.etxt_validate_code);
        // Picks a code sure to differ from the one sent: 111111 when the sent code is 000000, else
        // 000000.
        typed.setText("000000".equals(sms.getString("code")) ? "111111" : "000000");
        code.findViewById(R.id.btn_validate_done).performClick();
        // A wrong code shows the invalid_promo_code toast and leaves phone_verified unset.
        waitFor(() -> app.getString(R.string.invalid_promo_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store.users.get(me).optBoolean("phone_verified"));

        typed.setText(sms.getString("code"));
        code.findViewById(R.id.btn_validate_done).performClick();
        // The right code verifies the phone on the server and closes the screen.
        waitFor(code::isFinishing);
        assertTrue(server.store.users.get(me).getBoolean("phone_verified"));
        assertEquals("+55 11 98765-4321", server.store.users.get(me).getString("mobile"));
        // The local users row gets verified_phone "1" and the new mobile after the server update.
        waitFor(() -> strings(DataContract.Users.uriForId(me), "verified_phone", null).contains("1"));
        assertEquals(List.of("+55 11 98765-4321"), strings(DataContract.Users.uriForId(me), "mobile", null));
    }

    /** A picture file as the camera hands it back. */
    private Uri picture() throws Exception {
        // A blank 64×64 JPEG under a fixed name in the cache dir; later calls overwrite the same
        // file.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.File file = new java.io.File(app.getCacheDir(), "desk.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void cpfAskedBeforeSellingIsRefusedWhenInvalidAndStoredWhenValid() throws Exception {
        // Signed in without a stored CPF, unlike SellTest's seller, so posting asks for one.
        int me = signIn("sara");
        Activity sell = launch(startIntent("yop://sell"));
        assertEquals(SellActivity.class, sell.getClass());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        server.store.addCategory("Home");
        // The photo-source dialog is open for the first slot: the camera hands back a picture.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txt_camera).performClick();
        android.content.Intent camera = shadowOf(sell).getNextStartedActivityForResult().intent;
        shadowOf(sell).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent().putExtra("INTENT_EXTRA_MEDIA_URI", picture()));
        View root = sell.findViewById(R.id.container);
        ((EditText) root.findViewById(R.id.txt_sell_title)).setText("Desk");
        ((EditText) root.findViewById(R.id.etxt_sell_details_description)).setText("Oak");
        ((EditText) root.findViewById(R.id.etxt_sell_price)).setText("9000");
        waitFor(() -> ((android.widget.Spinner) root.findViewById(R.id.spinner_sell_categories)).getCount() > 1);
        ((android.widget.Spinner) root.findViewById(R.id.spinner_sell_categories)).setSelection(1);
        ((android.widget.Spinner) root.findViewById(R.id.spinner_sell_condition)).setSelection(2);
        idle();
        ((ViewGroup) sell.findViewById(R.id.lyt_buttons)).getChildAt(0).performClick();
        idle();
        // Posting opens ConfirmCpfActivity for a result instead of sending the item.
        android.content.Intent asked = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmCpfActivity.class.getName(), asked.getComponent().getClassName());
        // The CPF screen is built from the exact intent that was asked for, so its result can be
        // routed back.
        Activity cpf = org.robolectric.Robolectric.buildActivity(ConfirmCpfActivity.class, asked).setup().get();

        EditText number = cpf.findViewById(R.id.etxt_cpf);
        Button confirm = cpf.findViewById(R.id.btn_cpf_confirm);
        number.setText("12345678900");
        // "12345678900" fails the CPF check: confirm stays disabled and the field shows
        // invalid_cpf.
        assertFalse(confirm.isEnabled());
        assertEquals(app.getString(R.string.invalid_cpf),
                ((android.support.design.widget.TextInputLayout) cpf.findViewById(R.id.txt_lyt_cpf)).getError().toString());

        // "52998224725" passes, so confirm is enabled and the number is saved on the server and in
        // preferences.
        number.setText("52998224725");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        waitFor(cpf::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cpf).getResultCode());
        assertEquals("52998224725", server.store.users.get(me).getString("identification_number"));
        assertEquals("52998224725", PreferenceStore.getMyCpf(app));
        // Handing the CPF screen's result back to the sell screen resumes the post, and the item
        // reaches the server.
        shadowOf(sell).receiveResult(asked, Activity.RESULT_OK, shadowOf(cpf).getResultIntent());
        waitFor(() -> !server.store.items.isEmpty());
    }

    @Test
    public void notificationSettingsLoadFromTheServerAndComeBackAsSaved() throws Exception {
        int me = signIn("noa");
        // The user's server settings start with price_drop on for both e-mail and push.
        server.store.settingsOf(me).put("price_drop", new JSONObject().put("email", true).put("push", true));
        Activity profile = launch(startIntent("yop://me"));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_alert));
        Activity settings = follow(profile, 2000);
        assertEquals(NotificationsActivity.class, settings.getClass());
        android.widget.ListView list = settings.findViewById(R.id.lst_notifications);
        // The rows exist only after layout; more than three children means row 1 can be read.
        waitFor(() -> layout(list) > 3);
        // The key shown in row 1 is read from the list, and its e-mail toggle is checked against
        // the server settings.
        String key = (String) list.getItemAtPosition(1);
        android.widget.ToggleButton email = list.getChildAt(1).findViewById(R.id.switch_notification);
        assertTrue(email.isChecked());
        // Turning e-mail off and saving sends that change only; push stays true.
        email.performClick();
        settings.findViewById(R.id.btn_save_profile).performClick();
        waitFor(settings::isFinishing);
        assertFalse(server.store.settings.get(me).getJSONObject(key).getBoolean("email"));
        assertTrue(server.store.settings.get(me).getJSONObject(key).getBoolean("push"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_alert));
        Activity again = follow(profile, 2000);
        android.widget.ListView reloaded = again.findViewById(R.id.lst_notifications);
        // Reopening loads the settings from the server again, and row 1 shows e-mail off.
        waitFor(() -> layout(reloaded) > 3);
        assertEquals(key, reloaded.getItemAtPosition(1));
        assertFalse(((android.widget.ToggleButton) reloaded.getChildAt(1).findViewById(R.id.switch_notification)).isChecked());
    }

    /** Lays the list out on a tall screen; returns how many rows it shows. */
    private static int layout(ViewGroup list) {
        // Measures at 1080×6000 so the list makes a row view for each setting that fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.getChildCount();
    }

    @Test
    public void expiredSessionOpensSignInWithItsPopup() throws Exception {
        // A stored token the server does not know, with a user id, so the first authorised call is
        // refused.
        PreferenceStore.setSessionToken(app, "expired-token");
        PreferenceStore.setUserId(app, 5);
        Activity top = launch(startIntent("yop://me"));
        // The refused call may open sign-in at once or after another screen, so both cases are
        // handled.
        Activity login = top instanceof LoginActivity ? top : follow(top, 5000);

        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(app.getString(R.string.session_expired), dialogMessage());
        // The session popup shows, the stale token is cleared and the SignUp fragment is present
        // on the sign-in screen.
        assertNull(PreferenceStore.getToken(app));
        assertNotNull(fragment(login, "SignUp"));
        // The screens' other calls with the expired token end here, not in the next test.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(50);
        }
    }
}
