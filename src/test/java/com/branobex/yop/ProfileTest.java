/*
 * Drives the app's profile, follow, user-list, edit-profile, reviews, feedback and find-friends
 * screens under Robolectric, against the in-process server that the AppHost base class exposes as
 * server.store. Each test seeds users, follows, ratings, deals or identities straight into that
 * store, opens a screen by deep link or by explicit intent, acts through clicks, menu items and
 * faked activity results, and then waits on the screen or the store. The private helpers read
 * screen texts, add ratings and deals in the stored shape, and stand in for the contacts provider,
 * the gallery and the Facebook login. A per-test observer relays table-wide user changes to each
 * user row before any test runs.
 */
package com.branobex.yop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.branobex.yop.activities.EditProfileActivity;
import com.branobex.yop.activities.LeaveFeedbackActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.MyProfileActivity;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.ReviewsActivity;
import com.branobex.yop.activities.UserListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Profiles, follows, user lists, my profile, edit profile, find friends, reviews and the feedback flow. */
public class ProfileTest extends AppHost {

    /**
     * Collects the visible texts of the whole window by starting from the decor view, so dialogs
     * shown as separate windows are not included.
     */
    private List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * What a device does that this host does not: a change to the users table reaches observers of each
     * user's row there; Robolectric's resolver tells only observers of the changed uri and its descendants, so a
     * table-wide change is passed on here to the rows of the users the server holds.
     */
    @org.junit.Before
    public void behaveLikeADevice() {
        // Registered before every test, so any screen a test opens already sees user-row
        // notifications whenever the users table changes.
        final android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        // The true flag also delivers changes to row uris below the table uri. The early return
        // below is what keeps the relayed row notifications from calling this observer again
        // without end.
        resolver.registerContentObserver(unnamed.DataContract.Users.contentUri, true, new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, android.net.Uri uri) {
                // Only a change to the table uri itself is relayed. A change to a single row,
                // including the ones sent below, is a descendant and would otherwise start another
                // round.
                if (!unnamed.DataContract.Users.contentUri.equals(uri)) return;
                // Iterates a snapshot of the ids, so a change to the users map during the
                // notifications does not disturb the loop. Each user the store holds gets exactly
                // one row notification.
                for (Integer id : new java.util.ArrayList<>(server.store.users.keySet())) {
                    resolver.notifyChange(unnamed.DataContract.Users.uriForId(id), null);
                }
            }
        });
    }

    /** waitFor, printing what the screen shows when the condition is not reached. */
    private void until(Activity activity, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // waitFor reports a timeout as an AssertionError, which is caught here only to print the
        // screen's class and texts before it is rethrown, so the test still fails.
        try {
            waitFor(condition);
        } catch (AssertionError e) {
            System.out.println("SHOWN " + activity.getClass().getSimpleName() + " " + texts(activity));
            throw e;
        }
    }

    /**
     * Assumes the view with that id is a TextView. Any other view fails with a ClassCastException
     * instead of a false comparison.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A rating as the feedback route stores it: of user `to` (rated_id) by user `from` (user_id), in the rated user's role. */
    private void rating(int to, int from, String role, int value, String comment) throws Exception {
        // Fresh ids for both rating_id and bid_id, so each call is a separate rating on its own
        // deal. Tests that need a rating tied to a real deal build the object by hand instead.
        server.store.ratings.add(new JSONObject().put("rating_id", server.store.newId()).put("bid_id", server.store.newId())
                .put("rated_id", to).put("user_id", from).put("role", role).put("rating", value)
                .put("comment", comment).put("date", "2026-12-01T10:00:00.000Z"));
    }

    /**
     * Takes the most recent AlertDialog and presses its positive button. It must be called right
     * after the action that shows the confirmation, before any other dialog appears.
     */
    private void confirmLatestDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deepLinkShowsAnotherUsersProfileWithCountsAndReputation() throws Exception {
        // The signed-in user follows the other user and gives one positive seller rating. The
        // profile should therefore show one follower, none following, a Following button and the
        // reputation view.
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        server.store.users.get(bia).put("location", "Recife").put("about", "Vendo livros");
        server.store.setOf(server.store.follows, ana).add(bia);
        rating(bia, ana, "SELLER", 1, "Great seller");
        com.branobex.yop.stub.BrowseRoutes.addItem(server.store, bia, "Old lamp", 40, 1);

        // Opened through the user deep link, so the check below also proves the link resolves to
        // the profile screen.
        Activity profile = launch(startIntent("yop://user/" + bia));

        assertEquals(ProfileActivity.class, profile.getClass());
        // Waits for the username first, because the profile is filled in asynchronously after the
        // server responds.
        until(profile, () -> text(profile, R.id.txt_username).equals("bia"));
        List<String> shown = texts(profile);
        // The failure message is the full list of shown texts, which makes a missing label easy to
        // spot.
        assertTrue(shown.toString(), shown.containsAll(List.of("Recife", "Vendo livros", "1 followers", "0 following",
                "Following", "On sale", "Sold")));
        // The item tab loads after the profile itself, so its price is awaited separately rather
        // than checked together with the labels above.
        until(profile, () -> texts(profile).contains("R$ 40,00"));   // the on-sale tab's grid shows the price
        // One positive review: the top of the five reputation bars instead of the counts.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lyt_reputation).getVisibility());
        // With at least one rating, the reviews counter layout is hidden and the reputation layout
        // is shown.
        assertEquals(View.GONE, profile.findViewById(R.id.lyt_reviews).getVisibility());
    }

    @Test
    public void followAndUnfollowFromTheProfileReachTheServer() throws Exception {
        // No follow exists at the start, so the button must first read Follow before the clicks
        // below mean anything.
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        until(profile, () -> text(profile, R.id.btn_user_follow).equals("Follow"));

        // The first click follows at once. The test then waits for the follower count to change
        // from 0 to 1 and checks the store.
        profile.findViewById(R.id.btn_user_follow).performClick();
        until(profile, () -> text(profile, R.id.btn_view_followers).equals("1 followers"));
        // The store is checked only after the count changes on screen, since the follow request
        // completes asynchronously.
        assertTrue(server.store.setOf(server.store.follows, ana).contains(bia));
        assertEquals("Following", text(profile, R.id.btn_user_follow));

        // On a followed user the same button does not unfollow directly. It opens a dialog
        // fragment tagged Dialog, and the unfollow happens only from that dialog's unfollow text.
        profile.findViewById(R.id.btn_user_follow).performClick();
        // The fragment, then its dialog and view, appear on later loop passes, so each is awaited
        // before use.
        waitFor(() -> profile.getFragmentManager().findFragmentByTag("Dialog") != null);
        DialogFragment dialog = (DialogFragment) profile.getFragmentManager().findFragmentByTag("Dialog");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().findViewById(R.id.txt_unfollow) != null);
        dialog.getDialog().findViewById(R.id.txt_unfollow).performClick();
        // The count going back to 0 followers is the signal that the unfollow finished. Only then
        // is the store checked.
        until(profile, () -> text(profile, R.id.btn_view_followers).equals("0 followers"));
        assertFalse(server.store.setOf(server.store.follows, ana).contains(bia));
    }

    @Test
    public void reportAndBlockFromTheProfileMenu() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        until(profile, () -> text(profile, R.id.txt_username).equals("bia"));

        // Menu actions are fed directly as RoboMenuItems, so no options menu has to be inflated or
        // opened.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        // Report asks for confirmation first. Nothing reaches the server until the positive button
        // is pressed.
        confirmLatestDialog();
        waitFor(() -> server.store.reports.size() == 1);
        // The report is recorded against the viewed user's id, and exactly one report is expected.
        assertEquals(bia, server.store.reports.get(0).getInt("user_id"));

        // Block also goes through a confirmation, after which the viewed user appears in the
        // signed-in user's blocked set.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        confirmLatestDialog();
        waitFor(() -> server.store.setOf(server.store.blocked, ana).contains(bia));
    }

    @Test
    public void followIsGatedBySignIn() throws Exception {
        // No signIn call here, so the follow click has no session to act with.
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        until(profile, () -> text(profile, R.id.txt_username).equals("bia"));

        profile.findViewById(R.id.btn_user_follow).performClick();

        // The most recent intent started in the window must be the login screen. The store must
        // also still hold no follow at all.
        List<android.content.Intent> started = startedSince(2000);
        assertEquals(LoginActivity.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertTrue(server.store.follows.values().stream().allMatch(java.util.Set::isEmpty));
    }

    @Test
    public void followersListFollowsFromARowAndOpensTheProfile() throws Exception {
        // A third user follows the profiled user, so the followers list holds exactly that one
        // row.
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        int caio = server.store.addUser("caio", "caio@mail.example", "secret1");
        server.store.setOf(server.store.follows, caio).add(bia);
        Activity profile = launch(startIntent("yop://user/" + bia));
        until(profile, () -> text(profile, R.id.btn_view_followers).equals("1 followers"));

        profile.findViewById(R.id.btn_view_followers).performClick();
        // Takes the activity started from the profile by the followers button click.
        Activity list = follow(profile, 2000);
        assertEquals(UserListActivity.class, list.getClass());
        ListView rows = list.findViewById(R.id.lst_user);
        // Waits for both the row count and its text, because the adapter can report a row before
        // it is bound.
        waitFor(() -> rows.getChildCount() == 1 && texts(list).contains("caio"));

        // The follow button inside a row acts for the signed-in user on that row's user, without
        // leaving the list.
        rows.getChildAt(0).findViewById(R.id.btn_item_user_follow).performClick();
        waitFor(() -> server.store.setOf(server.store.follows, ana).contains(caio));

        // Clicking the row itself, as opposed to its button, opens that user's profile.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Activity opened = follow(list, 2000);
        assertEquals(ProfileActivity.class, opened.getClass());
        until(opened, () -> text(opened, R.id.txt_username).equals("caio"));
    }

    @Test
    public void followingListPagesByThirty() throws Exception {
        signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        // Thirty-five users are added to the followed set of the profiled user, which is more than
        // one page can hold.
        for (int i = 0; i < 35; i++) {
            server.store.setOf(server.store.follows, bia).add(server.store.addUser("user" + i, "u" + i + "@mail.example", "x"));
        }
        // The list screen is built directly from its extras rather than from a deep link, using a
        // type value and the user whose follows are listed.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserListActivity.class)
                .putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_USER_ID", bia);
        Activity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.lst_user);
        // The first page has 30 users, and a loading row is appended because more remain, so the
        // adapter reports 31 items.
        waitFor(() -> rows.getAdapter().getCount() == 31);   // a page and the loading row

        // Selecting position 30, which is the loading row, triggers the next page. That brings the
        // remaining 5 users and drops the loading row: 30 + 5 = 35.
        rows.setSelection(30);
        waitFor(() -> rows.getAdapter().getCount() == 35);
    }

    @Test
    public void userSearchFindsByUsername() throws Exception {
        signIn("ana");
        server.store.addUser("bruna", "bruna@mail.example", "secret1");
        server.store.addUser("carla", "carla@mail.example", "secret1");
        // This type value takes no user id. The list is filled only from the search query.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserListActivity.class)
                .putExtra("EXTRA_TYPE", 3);
        Activity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().visible().get();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) list.findViewById(R.id.searchView_action_bar_user);
        // Submitting the query as well as setting it starts the search. Of the two users added,
        // only one name starts with the query, so one row is expected.
        search.setQuery("bru", true);
        ListView rows = list.findViewById(R.id.lst_user);
        waitFor(() -> rows.getAdapter().getCount() == 1 && texts(list).contains("bruna"));

        search.setQuery("nobody", true);
        // With no match, the list screen still shows a text that contains the submitted query.
        until(list, () -> texts(list).toString().contains("nobody"));
    }

    @Test
    public void myProfileShowsMyDataAndItsMenuOpensEditProfile() throws Exception {
        int ana = signIn("ana");
        // A location, one followed user and one stored card are seeded, so the profile shows one
        // following, zero followers, the location and an enabled cards button.
        server.store.users.get(ana).put("location", "Recife");
        server.store.setOf(server.store.follows, ana).add(server.store.addUser("bia", "bia@mail.example", "secret1"));
        server.store.listOf(server.store.wallets, ana).add(new JSONObject().put("id", 71).put("vendor", "visa")
                .put("detail", "XXXX-XXXX-XXXX-1111").put("type", "iugu"));

        Activity me = launch(startIntent("yop://me"));

        assertEquals(MyProfileActivity.class, me.getClass());
        until(me, () -> text(me, R.id.txt_username).equals("ana"));
        // The test expects the join date to be today, formatted as day/month/year, for a user
        // created during the test.
        String joined = "Joined on " + new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertTrue(texts(me).toString(), texts(me).containsAll(List.of("Recife", "1 following", "0 followers", joined)));
        // The logout entry is visible only on the user's own profile.
        assertEquals(View.VISIBLE, me.findViewById(R.id.txt_logout_yop).getVisibility());
        assertTrue(me.findViewById(R.id.btn_view_my_cards).isEnabled());
        me.findViewById(R.id.btn_view_my_cards).performClick();
        // The cards button opens the cards screen, which is checked through the next started
        // activity.
        assertEquals(com.branobex.yop.activities.MyCardsActivity.class, follow(me, 2000).getClass());

        // The edit menu item opens the edit screen, which is filled from the server with the
        // current username.
        me.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edit = follow(me, 2000);
        assertEquals(EditProfileActivity.class, edit.getClass());
        until(edit, () -> text(edit, R.id.etxt_edit_profile_username).equals("ana"));

        me.onOptionsItemSelected(new RoboMenuItem(R.id.action_alert));
        // The alert menu item starts the notifications screen. Its class is matched by name.
        assertEquals("com.branobex.yop.activities.NotificationsActivity", startedSince(2000).get(0).getComponent().getClassName());
    }

    /** My profile, then its edit screen, with the profile loaded from the server. */
    private Activity openEditProfile(int me) throws Exception {
        // The location is seeded before the profile loads, so the edit screen's place field can be
        // awaited as a sign that the profile data arrived.
        server.store.users.get(me).put("location", "Recife");
        Activity profile = launch(startIntent("yop://me"));
        until(profile, () -> text(profile, R.id.txt_username).equals("ana"));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edit = follow(profile, 2000);
        // Both the username and the place must be shown before the edit screen is returned.
        // Otherwise a test could type into fields that the loaded profile later overwrites.
        until(edit, () -> text(edit, R.id.etxt_edit_profile_username).equals("ana")
                && text(edit, R.id.txt_edit_profile_place).equals("Recife"));
        // Returns the edit screen opened from the user's own profile, with the seeded location
        // already shown.
        return edit;
    }

    @Test
    public void editProfileSavesTheFieldsOnTheServer() throws Exception {
        int ana = signIn("ana");
        Activity edit = openEditProfile(ana);

        ((TextView) edit.findViewById(R.id.etxt_edit_profile_first)).setText("Ana");
        ((TextView) edit.findViewById(R.id.etxt_edit_profile_last)).setText("Lima");
        // Save closes the screen once the server accepts the change. Finishing is therefore the
        // signal to inspect the store.
        edit.findViewById(R.id.btn_save_profile).performClick();

        waitFor(edit::isFinishing);
        JSONObject stored = server.store.users.get(ana);
        assertEquals("Ana", stored.getString("first_name"));
        assertEquals("Lima", stored.getString("last_name"));
        // The username is left as it was, so the session stays valid. Gender was never chosen, so
        // it must not be sent at all.
        assertEquals("ana", stored.getString("username"));
        assertFalse(stored.has("gender"));
    }

    @Test
    public void editProfileRefusesAnInvalidUsernameAndSignsOutOnAChangedOne() throws Exception {
        int ana = signIn("ana");
        Activity edit = openEditProfile(ana);
        TextView username = edit.findViewById(R.id.etxt_edit_profile_username);

        // A username with an at sign is rejected before any request. The error appears in a
        // dialog, and the stored username does not change.
        username.setText("ana@mail");
        edit.findViewById(R.id.btn_save_profile).performClick();
        assertTrue(visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).toString(),
                visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains(edit.getString(R.string.error_input_username)));
        assertEquals("ana", server.store.users.get(ana).getString("username"));

        // The second attempt uses a username that another user already holds. The server refuses
        // it, and the screen shows its update error instead.
        server.store.addUser("bia", "bia@mail.example", "secret1");
        username.setText("bia");
        edit.findViewById(R.id.btn_save_profile).performClick();
        // The server error arrives asynchronously, so the dialog text is awaited rather than read
        // at once.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow()
                .getDecorView()).contains(edit.getString(R.string.error_ws_update_profile)));
        assertEquals("ana", server.store.users.get(ana).getString("username"));

        // A valid, free username is saved on the server. Changing the username then clears the
        // stored token, which signs the user out.
        username.setText("ana_lima");
        edit.findViewById(R.id.btn_save_profile).performClick();
        waitFor(() -> server.store.users.get(ana).optString("username").equals("ana_lima"));
        waitFor(() -> unnamed.PreferenceStore.getToken(edit) == null);
    }

    @Test
    public void reviewsDeepLinkShowsAllThenOnlyTheBuyerReviews() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        int caio = server.store.addUser("caio", "caio@mail.example", "secret1");
        // Three ratings of the same user: a positive and a negative seller rating, and a neutral
        // buyer rating. Exactly one rating is negative.
        rating(bia, ana, "SELLER", 1, "Fast shipping");
        rating(bia, caio, "SELLER", -1, "Never sent");
        rating(bia, caio, "BUYER", 0, "Paid late");

        // The reputation deep link must open the reviews screen. Its first tab lists all three
        // comments.
        Activity reviews = launch(startIntent("yop://reputation/" + bia));

        assertEquals(ReviewsActivity.class, reviews.getClass());
        until(reviews, () -> texts(reviews).containsAll(List.of("bia", "Fast shipping", "Never sent", "Paid late")));
        // The negative counter counts ratings of -1 only. Among the values 1, -1 and 0 that is
        // one.
        assertEquals("1", text(reviews, R.id.txt_profile_negative));

        ((android.support.v4.view.ViewPager) reviews.findViewById(R.id.pager)).setCurrentItem(2);
        // The third page is expected to list only ratings given in the buyer role, so the neutral
        // comment shows and the seller comment does not. Picking the fragment at index 2 relies on
        // the fragment manager listing the pages in pager order.
        waitFor(() -> {
            android.support.v4.app.Fragment tab = ((android.support.v4.app.FragmentActivity) reviews)
                    .getSupportFragmentManager().getFragments().get(2);
            List<String> shown = visibleTexts(tab.getView());
            return shown.contains("Paid late") && !shown.contains("Fast shipping");
        });
    }

    /** A deal between a buyer and a seller, as the offers routes keep it. */
    private int deal(int buyer, int seller, String trackingNumber) throws Exception {
        // Stores a deal between a buyer and a seller and returns its id, which the feedback link
        // takes as bid_id.
        int id = server.store.newId();
        // JSONObject.NULL keeps the tracking_number key with a JSON null. Putting a Java null
        // would remove the key from the object.
        server.store.bids.put(id, new JSONObject().put("id", id).put("buyer_id", buyer).put("seller_id", seller)
                .put("tracking_number", trackingNumber == null ? JSONObject.NULL : trackingNumber));
        return id;
    }

    /**
     * Clicks the radio button, not just setting it as checked, so the screen's click handling runs
     * as it would for a touch.
     */
    private void check(Activity activity, int radio) {
        ((RadioButton) activity.findViewById(radio)).performClick();
    }

    @Test
    public void sellerLeavesFeedbackAndSeesTheBuyersRating() throws Exception {
        // The signed-in user is the seller in this deal. The buyer has already rated them, so
        // after the seller submits, the screen can show the buyer's comment.
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        int bid = deal(bia, ana, "BR123");
        server.store.ratings.add(new JSONObject().put("rating_id", 1).put("bid_id", bid).put("rated_id", ana)
                .put("user_id", bia).put("role", "SELLER").put("rating", 1).put("comment", "Arrived well")
                .put("date", "2026-12-01T10:00:00.000Z"));

        // Feedback opens by deep link with the deal id, the role of the user giving feedback and
        // an item title.
        Activity feedback = launch(startIntent("yop://feedback?bid_id=" + bid + "&role=SELLER&item_title=Lamp"));

        assertEquals(LeaveFeedbackActivity.class, feedback.getClass());
        until(feedback, () -> text(feedback, R.id.radio_first).equals(feedback.getString(R.string.seller_step_1_opt_a)));
        // Continue stays disabled until an option is chosen on the current step.
        assertFalse(feedback.findViewById(R.id.btn_continue).isEnabled());
        check(feedback, R.id.radio_first);
        feedback.findViewById(R.id.btn_continue).performClick();
        until(feedback, () -> text(feedback, R.id.txt_first).equals(feedback.getString(R.string.seller_step_2_question)));
        check(feedback, R.id.radio_first);
        feedback.findViewById(R.id.btn_continue).performClick();
        // After the two choice steps, the comment field appears on a later pass, so it is awaited
        // before typing.
        waitFor(() -> feedback.findViewById(R.id.input_comment) != null);
        ((TextView) feedback.findViewById(R.id.input_comment)).setText("Good buyer");
        feedback.findViewById(R.id.btn_continue).performClick();

        // The buyer's earlier comment is shown in quotes once the seller's rating is saved.
        waitFor(() -> feedback.findViewById(R.id.comment) != null && text(feedback, R.id.comment).equals("\"Arrived well\""));
        // The buyer's rating is at index 0, so the seller's new one is at index 1. It rates the
        // buyer in the buyer role, with a resolution saying the item was sent.
        JSONObject stored = server.store.ratings.get(1);
        assertEquals(bia, stored.getInt("rated_id"));
        assertEquals("BUYER", stored.getString("role"));
        assertEquals("SELLER_ITEM_SENT", stored.getString("resolution"));
        assertEquals("Good buyer", stored.getString("comment"));

        // A last Continue closes the flow and returns RESULT_OK to the caller.
        feedback.findViewById(R.id.btn_continue).performClick();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(feedback).getResultCode());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void buyerCannotReportAFailureBeforeShippingButCanAbortWithACause() throws Exception {
        // Here the signed-in user is the buyer, and the deal has no tracking number.
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        int bid = deal(ana, bia, null);
        Activity feedback = launch(startIntent("yop://feedback?bid_id=" + bid + "&role=BUYER&item_title=Lamp"));
        int unavailableColor = android.support.v4.content.ContextCompat.getColor(feedback, R.color.gray_bcbcbc);
        // Without a tracking number the second option is drawn in the unavailable gray. Waiting
        // for that color shows that the deal has loaded.
        until(feedback, () -> ((TextView) feedback.findViewById(R.id.radio_second)).getCurrentTextColor() == unavailableColor);

        // Choosing the unavailable option shows an explanation dialog and leaves Continue
        // disabled. The dialog is dismissed so the later steps are not covered.
        check(feedback, R.id.radio_second);
        assertFalse(feedback.findViewById(R.id.btn_continue).isEnabled());
        android.app.Dialog unavailable = ShadowAlertDialog.getLatestDialog();
        assertTrue(visibleTexts(unavailable.getWindow().getDecorView()).contains(feedback.getString(R.string.dialog_unavailable)));
        unavailable.dismiss();

        check(feedback, R.id.radio_third);
        feedback.findViewById(R.id.btn_continue).performClick();
        // The third option leads to a cause step that has a fourth option. The chosen cause's text
        // is kept so it can be compared with what is stored.
        waitFor(() -> feedback.findViewById(R.id.radio_fourth) != null);
        check(feedback, R.id.radio_first);
        String cause = text(feedback, R.id.radio_first);
        feedback.findViewById(R.id.btn_continue).performClick();
        // The return to a three-option step is detected by the fourth option disappearing.
        waitFor(() -> feedback.findViewById(R.id.radio_fourth) == null && feedback.findViewById(R.id.radio_third) != null);
        check(feedback, R.id.radio_third);
        feedback.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> feedback.findViewById(R.id.input_comment) != null);
        ((TextView) feedback.findViewById(R.id.input_comment)).setText("Seller gave up");
        feedback.findViewById(R.id.btn_continue).performClick();

        // The store had no ratings before, so the buyer's rating is the only one, at index 0.
        waitFor(() -> server.store.ratings.size() == 1);
        JSONObject stored = server.store.ratings.get(0);
        assertEquals("BUYER_TRANSACTION_ABORTED", stored.getString("resolution"));
        assertEquals(cause, stored.getString("transaction_failure_cause"));
        // An aborted deal is stored as a negative rating of the seller, carrying the chosen cause
        // text.
        assertEquals(-1, stored.getInt("rating"));
        assertEquals("SELLER", stored.getString("role"));
    }

    /** The phone's contacts, as the contacts provider gives them: one contact with an e-mail address. */
    public static class FakeContacts extends android.content.ContentProvider {
        /**
         * Returning true tells the platform that the provider started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Answers with a cursor that has the caller's own columns. Only a uri containing email
         * gets the single three-value row, so the projection asked for must have exactly three
         * columns or MatrixCursor rejects the row. Any other uri gets an empty cursor.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            if (uri.toString().contains("email")) c.addRow(new Object[]{"7", "Caio Souza", "caio@mail.example"});
            return c;
        }
        /**
         * The write and type methods are no-ops, since the tests only read contacts through this
         * provider.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void findFriendsUploadsContactsListsTheMatchesAndFollows() throws Exception {
        // One user matches the fake contact's e-mail and another does not, so only the first
        // should be listed.
        int ana = signIn("ana");
        int caio = server.store.addUser("caio", "caio@mail.example", "secret1");
        server.store.addUser("dora", "dora@mail.example", "secret1");
        // Registers the fake under the contacts authority, so contact queries made by the app
        // reach it.
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");

        Activity home = launch(startIntent("yop://recommended"));
        waitFor(() -> home.findViewById(R.id.lyt_find_contacts) != null);
        home.findViewById(R.id.lyt_find_contacts).performClick();
        // The permission is granted first, so any check made after the callback sees it granted.
        // The result is then delivered by hand with request code 3.
        org.robolectric.Shadows.shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        home.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        until(home, () -> texts(home).contains("caio"));
        // The store must hold exactly one uploaded contact for the signed-in user, which is the
        // one row the fake provider returns.
        assertEquals(1, server.store.contacts.get(ana).size());
        assertFalse(texts(home).contains("dora"));

        android.support.v7.widget.RecyclerView list = home.findViewById(R.id.lst_personal_friends);
        View row = null;
        // Rows of a RecyclerView are not tied to fixed child positions, so the row is found by its
        // text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains("caio")) row = list.getChildAt(i);
        }
        row.findViewById(R.id.btn_item_user_follow).performClick();
        waitFor(() -> server.store.setOf(server.store.follows, ana).contains(caio));
    }

    /** A picture file as the gallery hands it back. */
    private android.net.Uri picture(String name) throws Exception {
        // A 64 by 64 solid blue bitmap, enough for a real, decodable JPEG.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(bitmap).drawColor(android.graphics.Color.BLUE);
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        // try-with-resources closes the stream before the uri is returned, so the file is complete
        // when the app reads it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return android.net.Uri.fromFile(file);
    }

    /**
     * The Facebook SDK's login, as the device runs it: its FacebookActivity (declared by the SDK's own manifest) is
     * started for a result, and comes back with the access token Facebook issued for `token`.
     */
    private void facebookLogsIn(Activity from, String token) throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(from);
        // The login screen must already have been started for a result. This takes that intent and
        // checks that it targets the SDK's activity.
        android.content.Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // createLoginRequest is not public, so reflection is used to build a login request for the
        // same three permissions the token will carry.
        java.lang.reflect.Method create = com.facebook.login.LoginManager.class.getDeclaredMethod("createLoginRequest", java.util.Collection.class);
        create.setAccessible(true);
        List<String> permissions = List.of("public_profile", "email", "user_friends");
        Object request = create.invoke(com.facebook.login.LoginManager.getInstance(), permissions);
        // The token value is the key the store's social identities are looked up by, and the user
        // id is derived from it with an fb- prefix.
        com.facebook.AccessToken accessToken = new com.facebook.AccessToken(token, com.facebook.FacebookSdk.getApplicationId(),
                "fb-" + token, permissions, null, com.facebook.AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The nested Result class and its createTokenResult factory are also reached by
        // reflection. The resulting Parcelable goes back under the extra key shown, as the result
        // of the original intent.
        java.lang.reflect.Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), com.facebook.AccessToken.class);
        result.setAccessible(true);
        shadow.receiveResult(login, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) result.invoke(null, request, accessToken)));
    }

    /** The activity the SDK's manifest declares, which this host's generated manifest lacks. */
    private void declareFacebookActivity() {
        // Without this entry the package manager cannot resolve the SDK's activity, so starting
        // the Facebook login would fail. It must run before any click that starts that login.
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.name = "com.facebook.FacebookActivity";
        info.packageName = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void editProfileUploadsAGalleryPhotoSavesTheMapPlaceAndLinksFacebook() throws Exception {
        int ana = signIn("ana");
        // A place record near the coordinates that the map result returns below, and a Facebook
        // identity for the token used at login.
        server.store.places.add(new JSONObject().put("id", 77).put("name", "Olinda").put("parent_id", 2).put("lat", -8.01).put("lon", -34.85));
        server.store.socialIdentities.put("fb-token-ana", new JSONObject().put("provider", "facebook").put("id", "fb-1")
                .put("email", "ana@mail.example").put("name", "Ana Lima"));
        declareFacebookActivity();
        Activity edit = openEditProfile(ana);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(edit);

        edit.findViewById(R.id.fb_verified_button).performClick();
        // Linking Facebook sets facebook_id on the stored user to the identity's id. The button
        // text then changes to the connected label.
        facebookLogsIn(edit, "fb-token-ana");
        waitFor(() -> "fb-1".equals(server.store.users.get(ana).optString("facebook_id")));
        until(edit, () -> text(edit, R.id.fb_button_text).equals(edit.getString(R.string.fb_connected)));

        edit.findViewById(R.id.img_edit_profile_photo).performClick();
        // The second item of the photo-source dialog leads to the activity whose result carries
        // the picture's uri.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new android.content.Intent().setData(picture("ana")));

        edit.findViewById(R.id.lyt_location).performClick();
        android.content.Intent map = shadow.getNextStartedActivityForResult().intent;
        assertEquals(com.branobex.yop.activities.MapActivity.class.getName(), map.getComponent().getClassName());
        // The map result carries latitude, longitude and a display text. The text is shown in the
        // place field at once, before any save.
        shadow.receiveResult(map, Activity.RESULT_OK, new android.content.Intent().putExtra("extra_latitude", -8.0089)
                .putExtra("extra_longitude", -34.8553).putExtra("extra_location", "Olinda, PE"));
        assertEquals("Olinda, PE", text(edit, R.id.txt_edit_profile_place));

        edit.findViewById(R.id.btn_save_profile).performClick();
        waitFor(edit::isFinishing);
        JSONObject stored = server.store.users.get(ana);
        // Save uploads exactly one image. The stored profile photo ends with that image's key.
        assertEquals(1, server.store.images.size());
        assertTrue(stored.getString("profile_photo"), stored.getString("profile_photo").endsWith(server.store.images.keySet().iterator().next()));
        assertEquals(-8.0089, stored.getJSONObject("coordinates").getDouble("lat"), 1e-9);
        // The stored location is the place record's name, not the display text the map returned.
        assertEquals("Olinda", stored.getString("location"));
    }

    @Test
    public void findFriendsListsFacebookFriendsFollowsOneAndInvitesOthers() throws Exception {
        int ana = signIn("ana");
        int caio = server.store.addUser("caio", "caio@mail.example", "secret1");
        int dora = server.store.addUser("dora", "dora@mail.example", "secret1");
        // Two users with Facebook ids, but the identity's friend list holds only one of them, so
        // only that user should be listed.
        server.store.users.get(caio).put("facebook_id", "fb-2");
        server.store.users.get(dora).put("facebook_id", "fb-3");
        server.store.socialIdentities.put("fb-token-ana", new JSONObject().put("provider", "facebook").put("id", "fb-1")
                .put("email", "ana@mail.example").put("name", "Ana Lima").put("friends", new org.json.JSONArray().put("fb-2")));
        declareFacebookActivity();

        Activity home = launch(startIntent("yop://recommended"));
        waitFor(() -> home.findViewById(R.id.lyt_find_facebook_friends) != null);
        home.findViewById(R.id.lyt_find_facebook_friends).performClick();
        facebookLogsIn(home, "fb-token-ana");

        // The Facebook friend is matched through the friends list, while the other Facebook user
        // stays hidden.
        until(home, () -> texts(home).contains("caio"));
        assertFalse(texts(home).contains("dora"));
        android.support.v7.widget.RecyclerView list = home.findViewById(R.id.lst_personal_friends);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains("caio")) row = list.getChildAt(i);
        }
        row.findViewById(R.id.btn_item_user_follow).performClick();
        waitFor(() -> server.store.setOf(server.store.follows, ana).contains(caio));

        // The invite entry opens the share screen. Its button starts a chooser that wraps a
        // plain-text send intent.
        home.findViewById(R.id.lyt_invite_friends).performClick();
        Activity invite = follow(home, 2000);
        assertEquals(com.branobex.yop.activities.MgmShareActivity.class, invite.getClass());
        invite.findViewById(R.id.btn_mgm_share).performClick();
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(invite).getNextStartedActivity();
        // The send intent is the chooser's EXTRA_INTENT. Its text must contain the invite link.
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT), share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("https://store.example/invite"));
    }
}
