package com.branobex.yop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.branobex.yop.activities.CameraActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.SellActivity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import com.branobex.yop.activities.ShipmentActivity;
import com.branobex.yop.stub.SellRoutes;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import unnamed.AddressFragment;
import unnamed.ApiTask;
import unnamed.AppPreferences;
import unnamed.DataContract;
import unnamed.ListingStatusTask;
import unnamed.LocationTask;
import unnamed.MyListingsFragment;
import unnamed.PaymentObject;
import unnamed.ApiTaskCallback;
import unnamed.UriPostTask;
import unnamed.ZipCodeLookupTask;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import unnamed.PreferenceStore;
import unnamed.R;
import unnamed.SellFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selling: a new listing with photos, the draft, editing, sold/unlist, location, my listings and the postal code. */
public class SellTest extends AppHost {

    /**
     * The same Application instance that the activities use, so its cache dir, permissions and
     * content resolver are the ones the app sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A picture file as the camera or the gallery hands it back. */
    private Uri picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(app.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** A picture as the camera screen hands it back: its file shared through the app's FileProvider. */
    private Uri cameraPicture(String name, int color) throws Exception {
        // Copies the picture into the file that the app's own createImageFile makes, then returns
        // the provider Uri for it, so the form gets the same kind of Uri the camera screen
        // returns.
        File shot = unnamed.AppUtils.createImageFile(app);
        // REPLACE_EXISTING lets the copy succeed if createImageFile has already created the target
        // file. Files.copy fails on an existing target without it.
        java.nio.file.Files.copy(new File(picture(name, color).getPath()).toPath(), shot.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return unnamed.AppUtils.getUriForFile(app, shot);
    }

    private static SellFragment form(Activity sell) {
        // The sell form is found by its fragment tag; the cast fails if the activity is not a
        // FragmentActivity.
        return (SellFragment) ((FragmentActivity) sell).getSupportFragmentManager().findFragmentByTag("sell_fragment");
    }

    /** waitFor for work that stores a page of 30 listings, which takes longer here. */
    private void waitLong(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1200 times. Each round advances the main looper 50 ms and sleeps 50 ms of
        // real time, so background work gets about 60 s before waitFor is asked last.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Any condition still false after the loop is left for waitFor to judge.
        waitFor(condition);
    }

    /** Whether a dialog showing the text is open. */
    private static boolean showing(String text) {
        // Looks through every dialog shown so far but counts only those still open, so a dismissed
        // dialog with the same text does not match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /** The open alert dialog with the message. */
    private static android.app.AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only an android.app.AlertDialog that is open and shows the message counts; the first
            // match in show order is returned.
            if (d.isShowing() && d instanceof android.app.AlertDialog && visibleTexts(d.getWindow().getDecorView()).contains(message)) {
                return (android.app.AlertDialog) d;
            }
        }
        // A missing dialog fails the test here rather than giving null to the caller.
        throw new AssertionError("no dialog says " + message);
    }

    /** The last dialog shown that holds the view. */
    private static Dialog shown(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so when several open dialogs hold the view, the most
        // recent one wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) return dialogs.get(i);
        }
        throw new AssertionError("no dialog with " + viewId + " among " + dialogs.size());
    }

    /** A user signed in who may sell: location granted, CPF confirmed, a category synced. */
    private int seller(String name) throws Exception {
        // Grants fine location and camera, sets the secure minimum to 10.0 and stores the same CPF
        // locally and on the server user. The cpf test in SignInTest shows that posting without a
        // stored CPF opens the CPF screen first; here it does not.
        int id = signIn(name);
        // Prices under this minimum bring up the posting_min_price warning before anything is
        // sent, as the minimum-price test shows.
        PreferenceStore.setSecureMinAmount(app, 10.0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        PreferenceStore.setMyCpf(app, "12345678909");
        // The server's user record carries the same identification_number as the local preference.
        server.store.users.get(id).put("identification_number", "12345678909");
        return id;
    }

    @Test
    public void newListingFromTheSellLinkIsPostedWithItsPhotoAndShownInMyListings() throws Exception {
        // The returned id is checked against the posted item's user_id at the end.
        int me = seller("sara");
        server.store.addCategory("Fashion");
        // The sell link opens SellActivity, and the photo-source dialog is already open for the
        // first slot.
        Activity sell = launch(startIntent("yop://sell"));
        assertEquals(SellActivity.class, sell.getClass());

        // The photo-source dialog is open for the first slot: the camera hands back a picture.
        Dialog source = shown(R.id.txt_camera);
        source.findViewById(R.id.txt_camera).performClick();
        // The camera screen is started for a result; its intent is needed to send the picture back
        // through receiveResult.
        Intent camera = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The picture comes back under the INTENT_EXTRA_MEDIA_URI extra, as a provider Uri made by
        // cameraPicture.
        shadowOf(sell).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_EXTRA_MEDIA_URI", cameraPicture("shot", Color.RED)));
        // Clears the camera intent left in the started-activities queue so it is not taken for the
        // screen that posting opens.
        shadowOf(app).clearNextStartedActivities();

        // The form fields are looked up under the container view.
        View root = sell.findViewById(R.id.container);
        ((EditText) root.findViewById(R.id.txt_sell_title)).setText("Blue jacket");
        ((EditText) root.findViewById(R.id.etxt_sell_details_description)).setText("Worn twice");
        ((EditText) root.findViewById(R.id.etxt_sell_price)).setText("12000");
        // The categories arrive after launch. Waiting for more than one entry means at least one
        // synced category stands after position 0, so setSelection(1) picks Fashion.
        waitFor(() -> ((Spinner) root.findViewById(R.id.spinner_sell_categories)).getCount() > 1);
        ((Spinner) root.findViewById(R.id.spinner_sell_categories)).setSelection(1);
        ((Spinner) root.findViewById(R.id.spinner_sell_condition)).setSelection(2);
        // Runs the pending main-thread work so the spinner selections reach the form before the
        // post button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ((ViewGroup) sell.findViewById(R.id.lyt_buttons)).getChildAt(0).performClick();
        // The first child of lyt_buttons is the post button; the item appears in server.store only
        // after the upload finishes.
        waitFor(() -> !server.store.items.isEmpty());
        // After posting, the sell screen hands over to home; up to 5000 ms is allowed.
        Activity home = follow(sell, 5000);

        JSONObject item = server.store.items.values().iterator().next();
        assertEquals("Blue jacket", item.getString("title"));
        assertEquals(me, item.getInt("user_id"));
        // Condition position 2 is sent as "USED".
        assertEquals("USED", item.getString("condition"));
        // The typed price is read as centavos: 12000 becomes an amount of 120.0, shown as R$
        // 120,00 on home.
        assertEquals(120.0, item.getJSONObject("original_price").getDouble("amount"), 0.001);
        assertEquals(1, item.getJSONArray("images").length());
        // The one photo is uploaded once and linked once from the item.
        assertTrue(server.store.images.size() == 1);
        assertEquals(HomeActivity.class, home.getClass());
        // The new listing appears on home with the price formatted in reais.
        waitFor(() -> visibleTexts(home.getWindow().getDecorView()).contains("R$ 120,00"));
    }
    @Test
    public void missingTitleShowsItsErrorAndNothingIsSent() throws Exception {
        // A seller is set up, but the title is left empty on purpose.
        seller("sam");
        server.store.addCategory("Fashion");
        Activity sell = launch(startIntent("yop://sell"));
        // Closes the photo-source dialog that opens at launch; setPhoto then fills slot 0 directly
        // without going through the camera.
        shown(R.id.txt_gallery).dismiss();
        form(sell).setPhoto(0, picture("one", Color.BLUE));
        ((EditText) sell.findViewById(R.id.etxt_sell_details_description)).setText("No title given");
        ((EditText) sell.findViewById(R.id.etxt_sell_price)).setText("5000");

        ((ViewGroup) sell.findViewById(R.id.lyt_buttons)).getChildAt(0).performClick();
        // Runs the validation so its error dialog is open before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(showing(sell.getString(R.string.error_sell_title)));
        // Gives any send that was started 300 ms to reach the server; without the wait, an empty
        // store could just mean the request had not arrived yet.
        Thread.sleep(300);
        assertTrue(server.store.items.isEmpty());
        assertTrue(server.store.images.isEmpty());
    }

    @Test
    public void priceBelowTheSecureMinimumAsksFirstAndRejectedListingShowsTheSellError() throws Exception {
        seller("ian");
        server.store.addCategory("Home");
        Activity sell = launch(startIntent("yop://sell"));
        shown(R.id.txt_gallery).dismiss();
        SellFragment form = form(sell);
        // The photo goes straight into slot 0, so only the minimum-price rule stands between the
        // form and the send.
        form.setPhoto(0, picture("cheap", Color.GREEN));
        ((EditText) sell.findViewById(R.id.txt_sell_title)).setText("Mug");
        ((EditText) sell.findViewById(R.id.etxt_sell_details_description)).setText("Chipped");
        ((EditText) sell.findViewById(R.id.etxt_sell_price)).setText("500");
        waitFor(() -> ((Spinner) sell.findViewById(R.id.spinner_sell_categories)).getCount() > 1);
        ((Spinner) sell.findViewById(R.id.spinner_sell_categories)).setSelection(1);
        ((Spinner) sell.findViewById(R.id.spinner_sell_condition)).setSelection(1);
        // Lets the spinner selections settle before posting.
        shadowOf(Looper.getMainLooper()).idle();

        // R$ 5,00 is below the secure-payment minimum (R$ 10): the user is warned and may edit.
        ((ViewGroup) sell.findViewById(R.id.lyt_buttons)).getChildAt(0).performClick();
        // The warning must be open right after the click; alert fails the test otherwise.
        android.app.AlertDialog warning = alert(sell.getString(R.string.posting_min_price));
        // The negative answer sends the user back to edit, and no item is saved.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        assertTrue(server.store.items.isEmpty());

        // Sold anyway while the session has expired on the server: the save fails and says so.
        server.store.tokens.clear();
        ((ViewGroup) sell.findViewById(R.id.lyt_buttons)).getChildAt(0).performClick();
        // The positive answer on the same warning goes on with the send at the low price.
        alert(sell.getString(R.string.posting_min_price)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused save shows error_selling, and no item is stored.
        waitFor(() -> showing(sell.getString(R.string.error_selling)));
        assertTrue(server.store.items.isEmpty());
    }

    @Test
    public void leavingANewListingKeepsADraftThatTheNextSellResumes() throws Exception {
        seller("dora");
        // The draft test needs no category: only the title and description are typed before
        // leaving.
        Activity sell = launch(startIntent("yop://sell"));
        shown(R.id.txt_gallery).dismiss();
        ((EditText) sell.findViewById(R.id.txt_sell_title)).setText("Lamp");
        ((EditText) sell.findViewById(R.id.etxt_sell_details_description)).setText("Brass, works");
        // Leaving the new listing keeps a draft: it sets the pending-publish flag and writes a
        // local item row.
        sell.onBackPressed();

        assertTrue(AppPreferences.isPendingPublish(app));
        // The draft row sits under the fixed id this query uses; only its title is checked here.
        try (Cursor draft = app.getContentResolver().query(DataContract.Items.uriForId(2147483633),
                new String[]{"title", "description"}, null, null, null)) {
            assertTrue(draft.moveToFirst());
            assertEquals("Lamp", draft.getString(0));
        }

        // Opening the sell link again while a draft is pending first asks whether to resume it, in
        // a dialog with both btn_ok and btn_not_ok.
        Activity home = launch(startIntent("yop://sell"));
        // Only checks that the refusing answer is on offer; shown fails the test if it is not.
        shown(R.id.btn_not_ok);
        shown(R.id.btn_ok).findViewById(R.id.btn_ok).performClick();
        // Accepting resumes into a SellActivity, which fills its fields from the draft after it
        // starts, so the title is awaited.
        Activity resumed = follow(home, 3000);
        assertEquals(SellActivity.class, resumed.getClass());
        waitFor(() -> "Lamp".equals(((EditText) resumed.findViewById(R.id.txt_sell_title)).getText().toString()));
        assertEquals("Brass, works", ((EditText) resumed.findViewById(R.id.etxt_sell_details_description)).getText().toString());
    }

    @Test
    public void galleryPictureIsAttachedAndRemovingAPhotoMovesTheRestUp() throws Exception {
        seller("gil");
        Activity sell = launch(startIntent("yop://sell"));
        // The form is kept so the slot Uris can be read back after each step.
        SellFragment form = form(sell);

        // Slot 1 from the gallery: no crop app on this device, so the picture is attached as it is.
        shown(R.id.txt_gallery).findViewById(R.id.txt_gallery).performClick();
        // The gallery pick is wrapped in a chooser intent.
        Intent pick = shadowOf(sell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri first = picture("first", Color.YELLOW);
        // The picked picture comes back as the result's data Uri.
        shadowOf(sell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(first));
        // Slot 2 from the camera.
        sell.findViewById(R.id.img_sell_photo2).performClick();
        // Tapping the empty second slot opens the source dialog again, this time for that slot.
        shown(R.id.txt_camera).findViewById(R.id.txt_camera).performClick();
        Intent camera = shadowOf(sell).getNextStartedActivityForResult().intent;
        Uri second = picture("second", Color.CYAN);
        shadowOf(sell).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("INTENT_EXTRA_MEDIA_URI", second));
        // Each result lands in the slot that opened the dialog: gallery in index 0, camera in
        // index 1.
        assertEquals(first, form.getPhotoUris()[0]);
        assertEquals(second, form.getPhotoUris()[1]);

        // The filled first slot offers the trash: the second photo moves up to it.
        sell.findViewById(R.id.img_sell_photo1).performClick();
        Dialog source = shown(R.id.txt_trash);
        assertEquals(View.VISIBLE, source.findViewById(R.id.txt_trash).getVisibility());
        // Trash on slot 1 removes its photo and moves the later one up, leaving index 1 null.
        source.findViewById(R.id.txt_trash).performClick();
        assertEquals(second, form.getPhotoUris()[0]);
        assertNull(form.getPhotoUris()[1]);
    }

    @Test
    public void cameraScreenCyclesTheFlashAndDismissingReturnsNoPicture() throws Exception {
        // Registers a back-facing camera with orientation 90 at index 0, so the camera screen has
        // a device to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // With the flash feature reported, the flash button is made visible.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The camera screen is built directly, not from a link, and taken through its setup.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();

        // The first child of camera_preview is the SurfaceView, which also acts as its own holder
        // callback.
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        Button flash = camera.findViewById(R.id.btnFlash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // Each press toggles the flash and relabels the button: first to flash_camera_off, then
        // back to flash_camera_on.
        camera.onClickActiveFlash(flash);
        assertEquals(camera.getString(R.string.flash_camera_off), flash.getText().toString());
        camera.onClickActiveFlash(flash);
        assertEquals(camera.getString(R.string.flash_camera_on), flash.getText().toString());

        // Back finishes the screen with RESULT_CANCELED, so the caller receives no picture.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void editLinkFillsTheFormFromTheItemAndSavesTheChangeWithPut() throws Exception {
        int me = seller("eva");
        // A listing already on the server at 80.0 with status ACTIVE, owned by the signed-in user.
        JSONObject item = SellRoutes.addItem(server.store, me, "Old chair", 80.0, "ACTIVE");
        int id = item.getInt("id");

        // The edit link carries the item id and opens the same SellActivity in edit mode.
        Activity sell = launch(startIntent("yop://edit/" + id));
        assertEquals(SellActivity.class, sell.getClass());
        EditText title = sell.findViewById(R.id.txt_sell_title);
        // The form is filled from the server item after launch, so the title is awaited.
        waitFor(() -> "Old chair".equals(title.getText().toString()));
        // Edit mode shows btn_save, and the existing image is loaded into slot 0.
        assertEquals(View.VISIBLE, sell.findViewById(R.id.btn_save).getVisibility());
        assertTrue(form(sell).hasPhoto(0));

        title.setText("Old chair, repainted");
        sell.findViewById(R.id.btn_save).performClick();
        // The saved change is sent as a PUT, and the screen finishes when the call returns.
        waitFor(sell::isFinishing);

        assertEquals("Old chair, repainted", server.store.items.get(id).getString("title"));
        // The untouched price comes back unchanged, 80.0 in and 80.0 out, and the single image is
        // kept.
        assertEquals(80.0, server.store.items.get(id).getJSONObject("original_price").getDouble("amount"), 0.001);
        assertEquals(1, server.store.items.get(id).getJSONArray("images").length());
        // The local copy of the item picks up the new title too, after the server update.
        waitFor(() -> "Old chair, repainted".equals(localTitle(id)));
    }

    @Test
    public void markingSoldAndUnlistingChangeTheListingOnTheServer() throws Exception {
        int me = seller("max");
        // Two listings are made: one to mark sold and one to unlist.
        int soldId = SellRoutes.addItem(server.store, me, "Bike", 300.0, "ACTIVE").getInt("id");
        int unlistedId = SellRoutes.addItem(server.store, me, "Helmet", 40.0, "ACTIVE").getInt("id");

        Activity sell = launch(startIntent("yop://edit/" + soldId));
        waitFor(() -> "Bike".equals(((EditText) sell.findViewById(R.id.txt_sell_title)).getText().toString()));
        sell.findViewById(R.id.btn_mark_sold).performClick();
        // Mark-as-sold asks first; the positive answer sets the server status to SOLD and then
        // moves to home.
        alert(sell.getString(R.string.item_mark_as_sold)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "SOLD".equals(server.store.items.get(soldId).optString("status")));
        Activity home = follow(sell, 3000);
        assertEquals(HomeActivity.class, home.getClass());
        // The SOLD status is also written to the local item row.
        waitFor(() -> "SOLD".equals(localStatus(soldId)));

        Activity other = launch(startIntent("yop://edit/" + unlistedId));
        waitFor(() -> "Helmet".equals(((EditText) other.findViewById(R.id.txt_sell_title)).getText().toString()));
        ((ViewGroup) other.findViewById(R.id.lyt_sell_edit_item)).getChildAt(1).performClick();
        waitFor(() -> "ENDED".equals(server.store.items.get(unlistedId).optString("status")));
        waitFor(() -> showing(other.getString(R.string.item_removed_from_listings)));

        // Another user's listing cannot be changed: the error is shown and the listing stays as it was.
        int stranger = server.store.addUser("zed", "z@mail.example", "secret1");
        int foreign = SellRoutes.addItem(server.store, stranger, "Lamp", 30.0, "ACTIVE").getInt("id");
        Outcome refused = new Outcome();
        // The task is run directly for an item the signed-in user does not own; its outcome string
        // starts with "error 20" and the status stays ACTIVE.
        run(new ListingStatusTask(refused, null, app, foreign, "unlist"));
        assertTrue(refused.result.startsWith("error 20"));
        assertEquals("ACTIVE", server.store.items.get(foreign).getString("status"));
    }

    @Test
    public void locationLookupNamesTheNearestPlaceAndTheUserLocationIsStored() throws Exception {
        int me = seller("leo");
        // A place tree: country 1 at the root (parent 0), states 2 and 3 under it, and one city
        // with coordinates under each state.
        server.store.places.add(new JSONObject().put("id", 1).put("name", "Brasil").put("parent_id", 0));
        server.store.places.add(new JSONObject().put("id", 2).put("name", "SP").put("parent_id", 1));
        server.store.places.add(new JSONObject().put("id", 21).put("name", "São Paulo").put("parent_id", 2).put("lat", -23.55).put("lon", -46.63));
        server.store.places.add(new JSONObject().put("id", 3).put("name", "RJ").put("parent_id", 1));
        server.store.places.add(new JSONObject().put("id", 31).put("name", "Rio de Janeiro").put("parent_id", 3).put("lat", -22.91).put("lon", -43.17));
        Activity sell = launch(startIntent("yop://sell"));
        shown(R.id.txt_gallery).dismiss();
        // The point (-22.95, -43.2) is about 0.04 and 0.03 degrees from Rio de Janeiro but about
        // 0.6 and 3.4 from São Paulo, so Rio is the nearest place.
        Location here = new Location("gps");
        here.setLatitude(-22.95);
        here.setLongitude(-43.2);

        run(new LocationTask(form(sell), sell, here));
        // The label names the matched city, then its parent state, then that state's parent
        // country, by following parent_id: 31 to 3 to 1.
        assertEquals("Rio de Janeiro, RJ, Brasil", ((TextView) sell.findViewById(R.id.txt_location)).getText().toString());

        // The posted coordinates are stored on the signed-in user's server record.
        run(new UriPostTask(null, app, new JSONObject().put("coordinates", new JSONObject().put("lat", -22.95).put("lon", -43.2))));
        assertEquals(-22.95, server.store.users.get(me).getJSONObject("coordinates").getDouble("lat"), 0.0001);
    }

    @Test
    public void myListingsShowTheListedAndSoldTabsPagedAndRefreshed() throws Exception {
        int me = seller("nina");
        // Listings show their price: book i costs R$ i,00 (i = 1..31), the sold phone R$ 200,00, another's R$ 99,00.
        for (int i = 1; i <= 31; i++) SellRoutes.addItem(server.store, me, "Book " + i, i, "ACTIVE");
        SellRoutes.addItem(server.store, me, "Old phone", 200.0, "SOLD");
        // Another user's active listing, which must not appear in this user's tabs.
        SellRoutes.addItem(server.store, server.store.addUser("other", "o@mail.example", "secret1"), "Not mine", 99.0, "ACTIVE");

        HomeActivity home = (HomeActivity) launch(startIntent("yop://home"));
        // My listings is opened from the navigation drawer entry.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.drawer_my_listing));
        View root = home.getWindow().getDecorView();
        // The listed tab's fragment and view exist only after my listings has created its pager
        // children.
        waitFor(() -> hasListedTab(home));
        RecyclerView grid = activeGrid(home);
        // Newest comes first, so the first page holds books 31 down to 2. R$ 31,00 shows, while R$
        // 1,00 is on the second page.
        waitLong(() -> visibleTexts(grid).contains("R$ 31,00"));
        assertTrue(visibleTexts(root).contains(home.getString(R.string.my_listing_listed)));
        // Only the signed-in user's listings are listed; the other user's R$ 99,00 is absent.
        assertTrue(!visibleTexts(root).contains("R$ 99,00"));

        // Scrolling to the end of the first page (30 items) brings the next one.
        waitFor(() -> grid.getAdapter().getItemCount() >= 30);
        // Scrolling far past the end of the first 30 items asks for the next page, which brings in
        // book 1.
        grid.scrollBy(0, 100000);
        waitLong(() -> grid.getAdapter().getItemCount() >= 31);
        // Scrolls again once the item is there, so its row is bound and its price text becomes
        // visible.
        grid.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(grid).contains("R$ 1,00"));

        // The sold tab.
        ViewPager pager = home.findViewById(R.id.pager);
        // Page 1 of the pager is the sold tab, where the sold phone's R$ 200,00 shows.
        pager.setCurrentItem(1);
        waitFor(() -> visibleTexts(pager).contains("R$ 200,00"));

        // Pull to refresh on the listed tab shows a listing put up meanwhile.
        pager.setCurrentItem(0);
        SellRoutes.addItem(server.store, me, "Book 32", 32.0, "ACTIVE");
        ((SwipeRefreshLayout.OnRefreshListener) activeFragment(home)).onRefresh();
        // Newest first puts book 32 at the top, so the grid is scrolled back to position 0 to show
        // it.
        grid.scrollToPosition(0);
        waitFor(() -> visibleTexts(grid).contains("R$ 32,00"));
    }

    @Test
    public void mySalesLinkOpensTheOpenAndCompletedSalesTabs() throws Exception {
        seller("olga");
        // The myDeals link opens home on a two-tab pager for open and completed sales.
        Activity home = launch(startIntent("yop://myDeals"));
        assertEquals(HomeActivity.class, home.getClass());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // The tabs are built after launch, so the count is awaited; the tabs != null test also
        // covers a lookup that found no view.
        waitFor(() -> tabs != null && tabs.getTabCount() == 2);
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(visibleTexts(tabs).size() == 2);
    }

    @Test
    public void eightDigitPostalCodeGivesTheEstimateAndAnUnknownOneSaysSo() throws Exception {
        int me = seller("paula");
        int seller = server.store.addUser("vendor", "v@mail.example", "secret1");
        int itemId = SellRoutes.addItem(server.store, seller, "Desk", 150.0, "ACTIVE").getInt("id");
        SellRoutes.addZipCode(server.store, "01310100", "Avenida Paulista", "Bela Vista", "São Paulo", "SP");

        // The shipment screen gets the item through a PaymentObject extra, with the buyer not yet
        // set (0).
        Intent intent = new Intent(app, ShipmentActivity.class).putExtra("payment_object", new PaymentObject(0, itemId));
        ShipmentActivity shipment = Robolectric.buildActivity(ShipmentActivity.class, intent).setup().get();
        waitFor(() -> shipment.findViewById(R.id.edit_cep) != null);
        EditText cep = shipment.findViewById(R.id.edit_cep);
        Button enter = shipment.findViewById(R.id.btn_enter_cep);

        // Seven digits keep btn_enter_cep disabled; the button is enabled only at eight.
        cep.setText("0131010");
        assertTrue(!enter.isEnabled());
        // Eight digits with no record on the server end in the cep_not_found dialog.
        cep.setText("99999999");
        assertTrue(enter.isEnabled());
        enter.performClick();
        waitFor(() -> showing(shipment.getString(R.string.cep_not_found)));

        cep.setText("01310100");
        enter.performClick();
        // A known code moves the screen on to AddressFragment and stores the looked-up street as
        // the shipping address.
        waitFor(() -> shipment.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddressFragment);
        assertEquals(List.of("Avenida Paulista"), strings(DataContract.ShippingAddress.contentUri, "street"));
        // The lookup leaves the signed-in user id unchanged.
        assertEquals(me, PreferenceStore.getUserId(app));
    }

    @Test
    public void zipLookupStoresTheAddressAndAnUnknownCodeKeepsOnlyTheCode() throws Exception {
        seller("rui");
        SellRoutes.addZipCode(server.store, "20040020", "Rua da Assembleia", "Centro", "Rio de Janeiro", "RJ");

        Outcome known = new Outcome();
        // A direct lookup for a known code stores that code's address locally; the outcome reads
        // "ok 29".
        run(new ZipCodeLookupTask(known, app, "20040020"));
        assertEquals("ok 29", known.result);
        assertEquals(List.of("Rio de Janeiro"), strings(DataContract.ShippingAddress.contentUri, "city"));

        Outcome unknown = new Outcome();
        // An unknown code also ends "ok 29" and still stores a row, holding only the code.
        run(new ZipCodeLookupTask(unknown, app, "11111111"));
        assertEquals("ok 29", unknown.result);
        assertEquals(List.of("11111111"), strings(DataContract.ShippingAddress.contentUri, "cep"));
        // Maps null to "" so that a missing street and an empty one both pass.
        assertEquals(List.of(""), strings(DataContract.ShippingAddress.contentUri, "street").stream()
                .map(v -> v == null ? "" : v).collect(java.util.stream.Collectors.toList()));
    }

    // --- helpers ---

    private String localTitle(int id) {
        // Reads the title column of the local item row; null when no row exists.
        List<String> titles = strings(DataContract.Items.uriForId(id), "title");
        return titles.isEmpty() ? null : titles.get(0);
    }

    private String localStatus(int id) {
        // The status column is asked for with its table prefix, "items.status".
        List<String> values = strings(DataContract.Items.uriForId(id), "items.status");
        return values.isEmpty() ? null : values.get(0);
    }

    private static android.support.v4.app.Fragment activeFragment(HomeActivity home) {
        // If more than one MyListingsFragment is attached, the last one listed is used.
        MyListingsFragment listings = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyListingsFragment) listings = (MyListingsFragment) f;
        }
        if (listings == null) throw new AssertionError("no my listings");
        for (android.support.v4.app.Fragment f : listings.getChildFragmentManager().getFragments()) {
            // The listed tab is the child fragment whose "type" argument is "type_active".
            if ("type_active".equals(f.getArguments().getString("type"))) return f;
        }
        throw new AssertionError("no listed tab");
    }

    private static boolean hasListedTab(HomeActivity home) {
        try {
            // Any failure, including the AssertionErrors from activeFragment, reads as false, so
            // waitFor can poll before the tabs exist.
            return activeFragment(home).getView() != null;
        } catch (RuntimeException | AssertionError e) {
            return false;
        }
    }

    private static RecyclerView activeGrid(HomeActivity home) {
        // Needs the listed tab's view to exist; call it only after hasListedTab is true.
        return activeFragment(home).getView().findViewById(R.id.gridview_items);
    }
}
