/*
 * Hosts the screen for creating or editing a listing: a SellFragment tagged "sell_fragment" holds
 * the form and photo slots, and this activity handles photo capture, cropping, submission and
 * listing status changes around it. The user first picks a photo slot, whose index is kept in
 * selectedPhotoIndex; a later camera, gallery or crop result is then written back into that slot.
 * Submitting passes through a dialog launch, an optional CPF confirmation and a minimum-price
 * check before ItemSaveTask posts the listing. Task results come back through onSuccess and
 * onError, keyed by task id, and end in finishing, going home or showing a dialog. The
 * request-code extra read in onCreate fixes edit versus new-listing mode for the activity's whole
 * life.
 */
package com.branobex.yop.activities;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branobex.yop.base.activities.WebActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.AppUpdateHelper;
import unnamed.Analytics;
import unnamed.BaseActivity;
import unnamed.DialogManager;
import unnamed.HomeItemsTask;
import unnamed.ItemSaveTask;
import unnamed.ItemViewTask;
import unnamed.ListingStatusTask;
import unnamed.AppUtils;
import unnamed.PreferenceStore;
import unnamed.ApiTaskCallback;
import unnamed.SellFragment;
import unnamed.UriPostTask;
import android.support.v4.app.FragmentTransaction;

/**
 * Acts as three callback targets: task results arrive in onSuccess and onError, fragment events in
 * onItemSold, and dialog actions in onAction.
 */
public class SellActivity extends BaseActivity implements ApiTaskCallback, SellFragment.SellFragmentListener, DialogManager.ActivityLaunchCallback {

    /**
     * Request code for the runtime camera permission prompt; the app-settings screen is also
     * started with it when the permission stays denied.
     */
    private static final int REQ_CAMERA_RESULT = 1;
    /**
     * Extra key read by HomeActivity; it is true only after a new listing is published
     * (finishOrGoHome) and false after a delete or a mark-as-sold.
     */
    private static final String PARAM_SHOW_RATE = "PARAM_SHOW_RATE_APP";
    /**
     * One crop handler entry: the label and icon shown in the chooser row, plus an explicit intent
     * aimed at that handler's activity.
     */
    static class CropOption {
        private final CharSequence label;
        private final Drawable icon;
        private final Intent intent;

        private CropOption(CharSequence text, Drawable icon, Intent intent) {
            this.label = text;
            this.icon = icon;
            this.intent = intent;
        }
    }

    /**
     * Feeds CropOption rows to the chooser dialog, using the same list it passes to the superclass
     * so that positions match.
     */
    static class CropOptionAdapter extends ArrayAdapter<CropOption> {
        private final ArrayList<CropOption> items;
        private final LayoutInflater inflater;

        private CropOptionAdapter(Context context, ArrayList<CropOption> items) {
            super(context, R.layout.crop_selector, items);
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered; a recycled row just gets its
            // icon and label overwritten.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.crop_selector, parent, false);
            }

            CropOption item = items.get(position);

            ((ImageView) convertView.findViewById(R.id.iv_icon))
                    .setImageDrawable(item.icon);
            ((TextView) convertView.findViewById(R.id.tv_name))
                    .setText(item.label);

            return convertView;
        }
    }

    /**
     * Set by onItemSold; once true, back press finishes at once without the edit prompt or the
     * draft save.
     */
    private boolean sold;
    private boolean editing;
    /**
     * Stays -1 when the intent has no item id; onSuccess replaces it with the id returned by the
     * save.
     */
    private int itemId;
    /**
     * Slot chosen by selectPhoto; later photo results are stored here and the trash action clears
     * this slot.
     */
    private int selectedPhotoIndex = 0;
    /**
     * Output file for the crop step; it is kept in instance state because the crop result (request
     * 10) reads it after the crop app returns.
     */
    private File photoFile;
    /**
     * Kept so that onActivityResult can dismiss the source dialog once any successful result
     * arrives.
     */
    private Dialog photoSourceDialog;
    /**
     * Last JSON built by submitListing; the below-minimum confirm button reads it at click time.
     */
    private JSONObject listing;
    private String sourceId;
    /**
     * True only on a fresh new-listing launch; onResume uses it to open the photo picker for slot
     * 0 once.
     */
    private boolean pendingLoad;
    private View markSoldButton;

    @Override
    protected String getScreenName() {
        return this.editing ? "EditItem" : "Sell";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sell);
        Intent intent = this.getIntent();
        // Edit mode only when the extra equals 4; a missing extra gives -1 and so a new listing.
        this.editing = intent.getIntExtra("INTENT_EXTRA_REQUEST_CODE", -1) == 4;
        this.itemId = intent.getIntExtra("item_id", -1);
        this.sourceId = intent.getStringExtra("source_id");
        Button publishButton = (Button) this.findViewById(R.id.btn_save);
        View buttonsLayout = this.findViewById(R.id.lyt_buttons);
        if(this.editing) {
            this.setActionBarTitle(R.string.edit);
            publishButton.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        } else {
            this.setActionBarTitle(R.string.sell);
            publishButton.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
        this.findViewById(R.id.lyt_sell_edit_item).setVisibility(editing ? View.VISIBLE : View.GONE);
        this.markSoldButton = this.findViewById(R.id.btn_mark_sold);
        // Added only on first creation; after recreation the FragmentManager restores the tagged
        // fragment, and adding another would stack two forms in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, SellFragment.newInstance(editing, itemId), "sell_fragment");
            transaction.commit();
        }
        this.pendingLoad = !this.editing && savedInstanceState == null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * buildJson serves only as a gate here: a null result stops the submit, and the JSON is thrown
     * away because submitListing builds it again. The launch with action 4 leads to onAction,
     * which continues with ensureCpfThenSubmit.
     */
    public void onClickSell(View button) {
        SellFragment fragment = (SellFragment) getSupportFragmentManager().findFragmentByTag("sell_fragment");
        if (fragment != null) {
            JSONObject json = fragment.buildJson();
            if (json != null) {
                DialogManager.getInstance().launch(this, this, 4);
            }
        }
    }

    /**
     * In new-listing mode the form is saved before finishing; in edit mode the user must confirm
     * leaving; after a sale it finishes directly.
     */
    public void onBackPressed() {
        if(!this.sold) {
            if(this.editing) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.cancel_editing_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SellActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancell_sell, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                this.discardDraft();
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Sets the pending-publish flag and has the fragment save the current form through the content
     * resolver. The flag is cleared only by a successful save in new-listing mode (onSuccess, task
     * 3).
     */
    private void discardDraft() {
        AppPreferences.setPendingPublish(this, true);
        SellFragment fragment = (SellFragment) this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
        if(fragment != null) {
            fragment.saveItem(this.getContentResolver());
        }
    }

    private void ensureCpfThenSubmit() {
        SellFragment fragment = (SellFragment) this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
        if(fragment != null) {
            // When secure payment is on and no CPF is stored, ConfirmCpfActivity runs first; its
            // RESULT_OK under request 19 re-enters submitListing from onActivityResult.
            if(AppPreferences.isSecurePayment(this) && TextUtils.isEmpty(PreferenceStore.getMyCpf(this))) {
                Intent cpfIntent = new Intent(this, ConfirmCpfActivity.class);
                this.startActivityForResult(cpfIntent, 19);
            } else {
                this.submitListing();
            }
        }
    }

    /**
     * Rebuilds the JSON and checks the price against the secure minimum before posting. The user
     * can go back to edit, or post anyway.
     */
    private void submitListing() {
        SellFragment sellFragment =  (SellFragment) this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
        if(sellFragment != null) {
            final JSONObject json = sellFragment.buildJson();
            this.listing = json;
            if (json != null ) {
                final Location location = sellFragment.getLocation();
                final Uri[] photos = sellFragment.getPhotoUris();
                // optInt yields 0 when price is absent. For example, a price of 15 against a
                // minimum of 20.0 shows the dialog, while 20 posts directly.
                int price = json.optInt("price");
                double minPrice = PreferenceStore.getSecureMinAmount(this);
                if(price < minPrice) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.posting_min_price);
                    builder.setNegativeButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.sell), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Uses the listing field rather than the local json, so it posts
                            // whatever submitListing stored last.
                            postListing(listing, photos, location);
                        }
                    });
                    builder.show();
                } else {
                    this.postListing(json, photos, location);
                }
            }
        }
    }

    /**
     * Starts the item save and, when a location exists, a separate coordinate post; neither waits
     * for the other.
     */
    private void postListing(JSONObject json, Uri[] photos, Location location) {
        // Now send request
        try {
            // If putting the source fails, the JSONException is swallowed and the item is still
            // saved without it.
            if (this.sourceId != null) {
                json.put("source", this.sourceId);
            }
        } catch (JSONException e) {
            // NOOP
        }
        new ItemSaveTask(this, this, json, photos, this.itemId).execute();
        // The coordinates are nested as {"coordinates":{"lat":…,"lon":…}} and sent in a second
        // task, independent of the save's outcome.
        if (location != null) {
            JSONObject obj = new JSONObject();
            JSONObject coord = new JSONObject();
            try {
                coord.put("lat", location.getLatitude());
                coord.put("lon", location.getLongitude());
                obj.put("coordinates", coord);
            } catch (JSONException e) {
                // NOOP
            }
            new UriPostTask(null, this, obj).execute();
        }
    }

    protected void onResume() {
        super.onResume();
        // Clearing the flag keeps later resumes, such as the return from the camera or gallery,
        // from opening the picker again.
        if(this.pendingLoad) {
            selectPhoto(0);
            pendingLoad = false;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreation while the crop app is open would leave photoFile null when
        // the request-10 result arrives.
        outState.putSerializable("CURRENT_PHOTO_FILE", photoFile);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFile = (File) savedInstanceState.getSerializable("CURRENT_PHOTO_FILE");
    }

    /**
     * Builds a new dialog on each call and stores it in the field so that onActivityResult can
     * dismiss it. The trash option appears only for a slot that already has a photo.
     */
    private void showPhotoSourceDialog(boolean photoFilled) {
        photoSourceDialog = new Dialog(this);
        photoSourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoSourceDialog.setContentView(R.layout.dialog_app_sell_img_source);

        TextView txtCamera = (TextView) photoSourceDialog.findViewById(R.id.txt_camera);
        TextView txtGallery = (TextView) photoSourceDialog.findViewById(R.id.txt_gallery);
        TextView txtTrash = (TextView) photoSourceDialog.findViewById(R.id.txt_trash);
        TextView titleView = (TextView) photoSourceDialog.findViewById(R.id.txt_title_source);

        if(photoFilled) {
            txtCamera.setVisibility(View.VISIBLE);
            txtGallery.setVisibility(View.VISIBLE);
            txtTrash.setVisibility(View.VISIBLE);
            titleView.setText(R.string.camera_choose_photo);
        }
        else {
            txtCamera.setVisibility(View.VISIBLE);
            txtGallery.setVisibility(View.VISIBLE);
            txtTrash.setVisibility(View.GONE);
            titleView.setText(R.string.dialog_use_picture_from);
        }

        txtCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        txtGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // The gallery pick uses request code 1, which onActivityResult handles by offering
                // crop handlers.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.camera_choose_photo)), 1);
            }
        });

        txtTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SellFragment fragment = (SellFragment) SellActivity.this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
                // Clears the slot recorded by the last selectPhoto call.
                fragment.removePhoto(selectedPhotoIndex);
                photoSourceDialog.dismiss();
            }

        });
        photoSourceDialog.show();
    }
    public void onClickPhoto(View button) {
        // The clicked view's tag must hold an Integer slot index; anything else fails on this
        // cast.
        int index = (int) button.getTag();
        this.selectPhoto(index);
    }

    /**
     * Records the slot first, because attachPhoto and the trash action read selectedPhotoIndex
     * later, then asks the fragment whether the slot is filled.
     */
    private void selectPhoto(int index) {
        selectedPhotoIndex = index;

        // Get the photo status in list
        SellFragment fragment = (SellFragment) this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
        boolean photoFilled = fragment.hasPhoto(selectedPhotoIndex);

        // Show appropriate dialog
        this.showPhotoSourceDialog(photoFilled);
    }

    private void openCamera() {
        // With the permission granted, CameraActivity opens under request 11; otherwise an
        // explanation dialog comes first, and its accept button triggers the system prompt.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, CameraActivity.class);
            startActivityForResult(intent, 11);
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_camera_permissions);
            TextView message = (TextView)dialog.findViewById(R.id.txt_camera_permission_message);
            message.setText(R.string.camera_permission_alert_sell);
            dialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The answer arrives in onRequestPermissionsResult, which calls openCamera
                    // again if the permission was granted.
                    ActivityCompat.requestPermissions(SellActivity.this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_RESULT);
                }
            });

            dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled or failed results, including those meant for the
        // fragment, are dropped.
        if (resultCode == RESULT_OK) {
            if(photoSourceDialog != null)
                photoSourceDialog.dismiss();
            if(requestCode == 11) {
                // CameraActivity returns the captured image's URI in this extra, and it is
                // attached without cropping.
                Uri fileUri = data.getParcelableExtra("INTENT_EXTRA_MEDIA_URI");
                this.attachPhoto(fileUri);
            } else if(requestCode == 10) {
                // The crop handler wrote its output to photoFile, set when the crop intent was
                // built or restored from saved state.
                Uri uri = Uri.fromFile(this.photoFile);
                this.attachPhoto(uri);
                this.trackIntendedPhoto();
            } else if(requestCode == 1) {
                // A gallery pick: the chosen image is offered to the crop handlers found on the
                // device.
                Uri mImageCaptureUri = data.getData();
                final ArrayList<CropOption> cropOptions = new ArrayList<>();
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setType("image/*");

                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

                int size = list.size();
                // The local variable shadows the field; the field is set only once a crop is
                // actually prepared.
                File photoFile = null;
                try {
                    photoFile = AppUtils.createImageFile(this);
                } catch (IOException e) {
                    // NOOP
                }

                // If no handler exists or the output file cannot be created, cropOptions stays
                // empty and the picked image is attached uncropped.
                if (size > 0 && photoFile != null) {
                    intent.setDataAndType(mImageCaptureUri, "image/*");
                    // Asks for a square 1024×1024 crop written to photoFile, with no bitmap
                    // returned in the result data.
                    intent.putExtra("outputX", 1024);
                    intent.putExtra("outputY", 1024);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    intent.putExtra("return-data", false);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ResolveInfo info = null;
                    this.photoFile = photoFile;
                    for (ResolveInfo res : list) {
                        // A handler from this one package is held back and used only when it is
                        // the only handler found.
                        if (res.activityInfo.packageName
                                .equals("com.google.android.apps.plus")) {
                            info = res;
                        } else {
                            CharSequence label =
                                    getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                            Drawable icon =
                                    getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                            Intent i = new Intent(intent);
                            i.setComponent(new ComponentName(
                                    res.activityInfo.packageName, res.activityInfo.name));
                            cropOptions.add(new CropOption(label, icon, i));
                        }
                    }
                    if (cropOptions.size() == 0 && info != null) {
                        CharSequence title = getPackageManager().getApplicationLabel(info.activityInfo.applicationInfo);
                        Drawable icon = getPackageManager().getApplicationIcon(info.activityInfo.applicationInfo);
                        Intent i = new Intent(intent);
                        i.setComponent(new ComponentName(
                                info.activityInfo.packageName, info.activityInfo.name));
                        cropOptions.add(new CropOption(title, icon, i));
                    }
                }

                /**
                 * If the CropOptions Size is ZERO i.e. the Crop Options are not available on the device
                 * I've load the Image "as it is" in the list
                 */

                if (cropOptions.size() == 0) {
                    // Attaches the gallery URI directly and still records the photo event, as
                    // after a crop.
                    this.attachPhoto(mImageCaptureUri);
                    this.trackIntendedPhoto();
                } else if (cropOptions.size() == 1) {
                    // With exactly one handler, the crop starts at once and skips the chooser.
                    Intent i = cropOptions.get(0).intent;
                    startActivityForResult(i, 10);
                } else {

                    // With several handlers, a chooser lists them; tapping one starts its crop
                    // under request 10.
                    CropOptionAdapter adapter =
                            new CropOptionAdapter(getApplicationContext(), cropOptions);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.choose_crop_app);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Intent i = cropOptions.get(item).intent;
                            startActivityForResult(i, 10);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if(requestCode == 19) {
                // The CPF was confirmed, so submission resumes from the price check.
                this.submitListing();
            }else {
                // Any other request code goes to the fragment in the container, which handles its
                // own results.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if(fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void attachPhoto(Uri fileUri) {
        SellFragment fragment = (SellFragment) this.getSupportFragmentManager().findFragmentByTag("sell_fragment");
        if(fragment != null) {
            // Writes into the slot from the last selectPhoto call.
            fragment.setPhoto(this.selectedPhotoIndex, fileUri);
        }
    }

    private void trackIntendedPhoto() {
        Analytics.trackEvent(this, "Listing", "IntendedPhoto");
    }

    public void onClickProhibited(View v) {
        Intent i = new Intent(this, WebActivity.class);
        // The title is passed as a string resource id, not as text.
        i.putExtra("title", R.string.title_prohibited_items);
        i.putExtra("url", this.getResources().getString(R.string.url_prohibited_items));
        i.putExtra("analytics_tag", "ProhibitedItemsDetails");
        this.startActivity(i);
    }

    private void goHome(boolean showRate) {
        Intent i = new Intent(this, HomeActivity.class);
        // Starts HomeActivity in a new task with the old task cleared, so the sell screen and
        // everything beneath it close.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra(PARAM_SHOW_RATE, showRate);
        i.putExtra("GO_TO_LISTING", true);

        this.startActivity(i);
    }

    public void onClickDeleteListing(View button) {
        // Sends the "unlist" status for the current item; the result comes back through onSuccess
        // or onError.
        ListingStatusTask task = new ListingStatusTask(this, this.getAppDependencies(), this, this.itemId, "unlist");
        task.execute();
    }

    public void onClickMarkAsSold(View button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.mark_as_sold));
        builder.setMessage(this.getString(R.string.item_mark_as_sold));
        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(this.getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sold status request starts only after the user confirms in this dialog.
                ListingStatusTask task = new ListingStatusTask(SellActivity.this, SellActivity.this.getAppDependencies(), SellActivity.this, SellActivity.this.itemId, "sold");
                task.execute();
                dialog.cancel();
            }
        });
        if(!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * The item_id and item_status in the data Bundle are read only for task 3; task 20 shows the
     * removal dialog before going home, and task 24 goes home directly.
     */
    public void onSuccess(int taskId, Bundle data) {
        if(taskId == 3) {
            // The saved item's id replaces the intent's value, so a new listing gains its server
            // id here.
            this.itemId = data.getInt("item_id");
            String status = data.getString("item_status");
            if (this.editing) {
                // Edit mode refreshes the edited item; new-listing mode clears the pending-publish
                // flag set by discardDraft and reloads the user's items.
                new ItemViewTask(this, this.itemId, false).execute();
            } else {
                AppPreferences.setPendingPublish(this, false);
                new HomeItemsTask(this, null, AppPreferences.getUserId(SellActivity.this), null, false, false, true, true).execute();
            }
            // A status of "PENDING", in any case, shows a review notice before leaving; any other
            // status leaves at once.
            if("PENDING".equalsIgnoreCase(status)) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pending_review);

                Button button = (Button) dialog.findViewById(R.id.btn_ok);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finishOrGoHome();
                    }
                });
                // Dismissing the dialog with back proceeds the same way as OK, so the screen never
                // stays open behind a closed notice.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        dialog.dismiss();
                        finishOrGoHome();
                    }
                });
                if(!this.isFinishing()) {
                    dialog.show();
                }
            } else {
                this.finishOrGoHome();
            }
        } else if(taskId == 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.delete_listing));
            builder.setMessage(this.getString(R.string.item_removed_from_listings));
            builder.setNegativeButton(this.getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    SellActivity.this.goHome(false);
                }
            });
            // The dialog is skipped when the activity is finishing; in that case goHome is never
            // reached.
            if(!this.isFinishing()) {
                builder.show();
            }
        } else if(taskId == 24) {
            this.goHome(false);
            this.markSoldButton.setVisibility(View.GONE);
        }
    }

    /**
     * After an edit the user returns to the caller; after a new listing, home opens with the rate
     * prompt flag set.
     */
    private void finishOrGoHome() {
        if(this.editing) {
            this.finish();
        } else {
            this.goHome(true);
        }
    }
    @Override
    public void onError(int taskId, String error) {
        // A CONNECTION_TIMEOUT error shows nothing. The error must not be null, since equals is
        // called on it.
        if(!error.equals("CONNECTION_TIMEOUT")) {
            AlertDialog.Builder builder = null;
            if (taskId == 20) {
                builder = AppUpdateHelper.buildErrorDialog(this, this.getString(R.string.error_item_delete));
            } else if (taskId == 24) {
                // The mark-sold button is shown again so the user can retry after a failed sold
                // request.
                this.markSoldButton.setVisibility(View.VISIBLE);
                builder = AppUpdateHelper.buildErrorDialog(this, this.getString(R.string.error_ws_error_connection));
            } else if (taskId == 3) {
                builder = AppUpdateHelper.buildErrorDialog(this, this.getString(R.string.error_selling));
            }

            // Task ids other than 20, 24 and 3 leave builder null, and no dialog is shown.
            if (!this.isFinishing() && builder != null) {
                builder.show();
            }
        }
    }

    @Override
    public void onItemSold() {
        // Sets the flag that lets onBackPressed finish directly and hides the mark-sold button.
        this.sold = true;
        this.markSoldButton.setVisibility(View.GONE);
    }

    @Override
    public void onAction(int action, Bundle extras) {
        // Action 4 comes from the launch in onClickSell; every other action is ignored.
        if(action == 4) {
            this.ensureCpfThenSubmit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the prompt is interrupted, is ignored.
        if(grantResults.length > 0) {
            if (requestCode == REQ_CAMERA_RESULT) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openCamera();
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    // With the permission denied and no rationale to show, the first such answer
                    // only records the rejection; a later one opens the app's settings screen so
                    // the user can grant the permission there.
                    if (!showRationale) {
                        if (PreferenceStore.isCameraPermRejected(this)) {
                            // Start app settings so that user can set the permission
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.branobex.yop"));
                            // Both the category and the new-task flag are set on the settings
                            // intent before it starts under REQ_CAMERA_RESULT.
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, REQ_CAMERA_RESULT);
                        } else {
                            PreferenceStore.setCameraPermRejected(this);
                        }
                    }
                }
            } else {
                // Permission results for other request codes go to the fragment in the container.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

}
