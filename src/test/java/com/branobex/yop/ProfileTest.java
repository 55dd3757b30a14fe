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

    private List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A rating as the feedback route stores it: to user `to` from user `from`, the rated user's role. */
    private void rating(int to, int from, String role, int value, String comment) throws Exception {
        server.store.ratings.add(new JSONObject().put("rating_id", server.store.newId()).put("bid_id", server.store.newId())
                .put("user_id", to).put("from_user_id", from).put("role", role).put("rating", value)
                .put("comment", comment).put("date", "2026-12-01T10:00:00.000Z"));
    }

    private void confirmLatestDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deepLinkShowsAnotherUsersProfileWithCountsAndReputation() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        server.store.users.get(bia).put("location", "Recife").put("about", "Vendo livros");
        server.store.setOf(server.store.follows, ana).add(bia);
        rating(bia, ana, "SELLER", 1, "Great seller");

        Activity profile = launch(startIntent("yop://user/" + bia));

        assertEquals(ProfileActivity.class, profile.getClass());
        waitFor(() -> text(profile, R.id.txt_username).equals("bia"));
        List<String> shown = texts(profile);
        assertTrue(shown.toString(), shown.containsAll(List.of("Recife", "Vendo livros", "1 followers", "0 following",
                "Following", "On sale", "Sold")));
        // One positive review: the top of the five reputation bars instead of the counts.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lyt_reputation).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.lyt_reviews).getVisibility());
    }

    @Test
    public void followAndUnfollowFromTheProfileReachTheServer() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        waitFor(() -> text(profile, R.id.btn_user_follow).equals("Follow"));

        profile.findViewById(R.id.btn_user_follow).performClick();
        waitFor(() -> text(profile, R.id.btn_view_followers).equals("1 followers"));
        assertTrue(server.store.setOf(server.store.follows, ana).contains(bia));
        assertEquals("Following", text(profile, R.id.btn_user_follow));

        profile.findViewById(R.id.btn_user_follow).performClick();
        DialogFragment dialog = (DialogFragment) profile.getFragmentManager().findFragmentByTag("Dialog");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().findViewById(R.id.txt_unfollow) != null);
        dialog.getDialog().findViewById(R.id.txt_unfollow).performClick();
        waitFor(() -> text(profile, R.id.btn_view_followers).equals("0 followers"));
        assertFalse(server.store.setOf(server.store.follows, ana).contains(bia));
    }

    @Test
    public void reportAndBlockFromTheProfileMenu() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        waitFor(() -> text(profile, R.id.txt_username).equals("bia"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        confirmLatestDialog();
        waitFor(() -> server.store.reports.size() == 1);
        assertEquals(bia, server.store.reports.get(0).getInt("user_id"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        confirmLatestDialog();
        waitFor(() -> server.store.setOf(server.store.blocked, ana).contains(bia));
    }

    @Test
    public void followIsGatedBySignIn() throws Exception {
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        Activity profile = launch(startIntent("yop://user/" + bia));
        waitFor(() -> text(profile, R.id.txt_username).equals("bia"));

        profile.findViewById(R.id.btn_user_follow).performClick();

        assertEquals(LoginActivity.class, follow(profile, 2000).getClass());
        assertTrue(server.store.follows.values().stream().allMatch(java.util.Set::isEmpty));
    }

    @Test
    public void followersListFollowsFromARowAndOpensTheProfile() throws Exception {
        int ana = signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        int caio = server.store.addUser("caio", "caio@mail.example", "secret1");
        server.store.setOf(server.store.follows, caio).add(bia);
        Activity profile = launch(startIntent("yop://user/" + bia));
        waitFor(() -> text(profile, R.id.btn_view_followers).equals("1 followers"));

        profile.findViewById(R.id.btn_view_followers).performClick();
        Activity list = follow(profile, 2000);
        assertEquals(UserListActivity.class, list.getClass());
        ListView rows = list.findViewById(R.id.lst_user);
        waitFor(() -> rows.getChildCount() == 1 && texts(list).contains("caio"));

        rows.getChildAt(0).findViewById(R.id.btn_item_user_follow).performClick();
        waitFor(() -> server.store.setOf(server.store.follows, ana).contains(caio));

        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Activity opened = follow(list, 2000);
        assertEquals(ProfileActivity.class, opened.getClass());
        waitFor(() -> text(opened, R.id.txt_username).equals("caio"));
    }

    @Test
    public void followingListPagesByThirty() throws Exception {
        signIn("ana");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        for (int i = 0; i < 35; i++) {
            server.store.setOf(server.store.follows, bia).add(server.store.addUser("user" + i, "u" + i + "@mail.example", "x"));
        }
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserListActivity.class)
                .putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_USER_ID", bia);
        Activity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.lst_user);
        waitFor(() -> rows.getAdapter().getCount() == 31);   // a page and the loading row

        rows.setSelection(30);
        waitFor(() -> rows.getAdapter().getCount() == 35);
    }

    @Test
    public void userSearchFindsByUsername() throws Exception {
        signIn("ana");
        server.store.addUser("bruna", "bruna@mail.example", "secret1");
        server.store.addUser("carla", "carla@mail.example", "secret1");
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserListActivity.class)
                .putExtra("EXTRA_TYPE", 3);
        Activity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().visible().get();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) list.findViewById(R.id.searchView_action_bar_user);
        search.setQuery("bru", true);
        ListView rows = list.findViewById(R.id.lst_user);
        waitFor(() -> rows.getAdapter().getCount() == 1 && texts(list).contains("bruna"));

        search.setQuery("nobody", true);
        waitFor(() -> texts(list).toString().contains("nobody"));
    }
}
