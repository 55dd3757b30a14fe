/*
 * Edits the signed-in user's profile. A CursorLoader reads one user row, populateProfile fills the
 * form, the Facebook status, the about section and both images, and onClickSaveChanges validates
 * the fields and hands a JSON body plus any newly picked image URIs to ProfileSaveTask. Results of
 * that task and of the social-connect and logout tasks come back through onSuccess and onError,
 * keyed by request code. Photo picking is shared between the avatar and the cover: every caller of
 * showPhotoOptions sets editingCover first, and openCamera, onActivityResult, onImageSelected and
 * displayImage all read that flag, so it must not change while a picker or the camera is open.
 * Child screens report back through onActivityResult with request codes 7 (map), 1 (gallery) and 2
 * (camera).
 */
package com.branobex.yop.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.ImageUrlBuilder;
import unnamed.PreferenceStore;
import unnamed.AppUtils;
import unnamed.ApiTaskCallback;
import unnamed.YopSyncAdapter;
import unnamed.WrappedSpinnerAdapter;
import unnamed.NoUnderlineClickableSpan;
import unnamed.ProfileSaveTask;
import unnamed.LogoutTask;
import unnamed.SocialConnectTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Represents the edit profile screen. Uses the Drawee Fresco's
 * library to manage images.
 *
 */

public class EditProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ApiTaskCallback {

    /**
     * Column order is a contract with populateProfile, which reads by index (0 = users.first
     * through 14 = users.cover_image); inserting or reordering a column shifts every later read.
     */
    private static final String[] PROFILE_COLUMNS = {"users.first", "users.last",
            "users.location", "users.photo", "users.gender", "users.username", "users.email",
            "users.mobile", "users.lat", "users.lon", "users.verified_fb", "users.accuracy", "users.identification_number",
            "users.about", "users.cover_image"};

    /**
     * Local URIs of images picked or shot on this screen; they stay null until the user picks one
     * and are passed to ProfileSaveTask next to the JSON body on save.
     */
    private Uri profileImageUri, coverImageUri;

    /**
     * profilePhotoUrl and coverImageUrl hold the stored URLs read from the row and are echoed back
     * in the save request; username keeps the loaded value so onSuccess can tell whether it
     * changed; about holds the last accepted about text, not the live field contents.
     */
    private String username, profilePhotoUrl, coverImageUrl, gender, about;

    private EditText usernameField, firstNameField, lastNameField, emailField, cpfField, aboutField;

    private TextView locationText, mobileText, facebookButtonText, editAboutButton, acceptAboutButton, cancelAboutButton;

    private SimpleDraweeView profilePhotoView;

    private ImageView backgroundImageView;

    private Spinner genderSpinner;

    private View facebookCheckImage, facebookVerifiedButton, aboutContainer;

    private TextInputLayout usernameLayout, nameLayout, lastNameLayout, emailLayout, cpfLayout, aboutInputLayout;

    /**
     * facebookVerified and accuracy come from the row, and accuracy also becomes true after a map
     * pick; editingCover decides whether a photo result goes to the avatar or to the cover.
     */
    private boolean facebookVerified, editingCover, accuracy;

    /**
     * Loaded from the row, replaced by the map result in onActivityResult, and sent as the
     * coordinates object on every save.
     */
    private double latitude, longitude;

    /**
     * Created anew on each loginWithFacebook call and null before the first one; onActivityResult
     * forwards unmatched results to it.
     */
    private CallbackManager callbackManager;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getScreenName() {
        return "EditProfile";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        // Pan mode scrolls the window so the focused field stays above the soft keyboard instead
        // of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View changePasswordBtn = findViewById(R.id.lyt_change_password);
        View locationBtn = findViewById(R.id.lyt_location);

        TextView legalYop = (TextView) findViewById(R.id.legal_yop_contact_profile);

        usernameField = (EditText) findViewById(R.id.etxt_edit_profile_username);
        firstNameField = (EditText) findViewById(R.id.etxt_edit_profile_first);
        lastNameField = (EditText) findViewById(R.id.etxt_edit_profile_last);

        locationText = (TextView) findViewById(R.id.txt_edit_profile_place);
        mobileText = (TextView) findViewById(R.id.txt_edit_profile_mobile);
        profilePhotoView = (SimpleDraweeView) findViewById(R.id.img_edit_profile_photo);
        emailField = (EditText) findViewById(R.id.etxt_edit_profile_email);
        facebookVerifiedButton = findViewById(R.id.fb_verified_button);
        facebookButtonText = (TextView) findViewById(R.id.fb_button_text);
        facebookCheckImage = findViewById(R.id.fb_check_image);
        emailLayout = (TextInputLayout) findViewById(R.id.txt_lyt_profile_email);
        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);
        cpfField = (EditText) findViewById(R.id.etxt_edit_profile_cpf);
        usernameLayout = (TextInputLayout) findViewById(R.id.txt_lyt_profile_username);
        nameLayout = (TextInputLayout) findViewById(R.id.txt_lyt_profile_name);
        lastNameLayout = (TextInputLayout) findViewById(R.id.txt_lyt_profile_last_name);
        cpfLayout = (TextInputLayout) findViewById(R.id.txt_lyt_profile_cpf);
        View secureContainer = findViewById(R.id.lyt_container_cpf);
        aboutInputLayout = (TextInputLayout) findViewById(R.id.txt_lyt_about);
        aboutField = (EditText) findViewById(R.id.etxt_about);
        editAboutButton = (TextView) findViewById(R.id.txt_edit_about);
        acceptAboutButton = (TextView) findViewById(R.id.txt_accept_about);
        cancelAboutButton = (TextView) findViewById(R.id.txt_cancel_about);
        aboutContainer = findViewById(R.id.lyt_about);
        backgroundImageView = (ImageView) findViewById(R.id.background_profile);


        // The identification-number block is shown only when secure payment is on;
        // onClickSaveChanges checks the same flag before validating or sending that number.
        if (AppPreferences.isSecurePayment(this))
            secureContainer.setVisibility(View.VISIBLE);
        else
            secureContainer.setVisibility(View.GONE);

        // Change cover image
        TextView changeCoverImageLink = (TextView) findViewById(R.id.txt_edit_cover);
        changeCoverImageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover flag has to be set before the options dialog opens, because the camera
                // and gallery results are routed by it later.
                editingCover = true;
                showPhotoOptions();
            }
        });

        ArrayAdapter<CharSequence> adapterGender = ArrayAdapter.createFromResource(this, R.array.gender_types_array, R.layout.spinner_item_condition);
        genderSpinner.setAdapter(new WrappedSpinnerAdapter(adapterGender, R.layout.gender_spinner_row_nothing_selected, this));
        // Position 0 is the nothing-selected row and leaves gender as it was; position 1 stores
        // the male string and 2 the female string, which save later maps to "M" or "F".
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    gender = getString(R.string.male);
                } else if (position == 2) {
                    gender = getString(R.string.female);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Facebook
        facebookVerifiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already linked: confirm, then unlink by passing a null token. Not linked: start
                // the login flow, whose success sends the new token to link the account.
                if (facebookVerified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setMessage(R.string.are_you_sure_to_disassociate_account);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateFacebookAccount(null);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    loginWithFacebook();
                }
            }
        });

        // Stays disabled until handleCursorLoaded has read users.verified_fb, otherwise a click
        // would branch on the default false and offer linking to an account that is already
        // linked.
        facebookVerifiedButton.setClickable(false);

        // Save changes
        Button saveButton = (Button) findViewById(R.id.btn_save_profile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveChanges();
            }
        });

        profilePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingCover = false;
                showPhotoOptions();
            }
        });

        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangePassword();
            }
        });

        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen is seeded with the current coordinates, accuracy flag and label;
                // request code 7 makes onActivityResult read its result back into the same fields.
                Intent locationIntent = new Intent(EditProfileActivity.this, MapActivity.class);
                locationIntent.putExtra("extra_latitude", latitude);
                locationIntent.putExtra("extra_longitude", longitude);
                locationIntent.putExtra("extra_accuracy", accuracy);
                locationIntent.putExtra("extra_location", locationText.getText());
                startActivityForResult(locationIntent, 7);
            }
        });

        mobileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, ValidatePhoneActivity.class);
                EditProfileActivity.this.startActivity(intent);
            }
        });

        // Validates only when focus leaves the field: empty shows the empty-email error, a bad
        // format shows the format error, and a valid address turns the error off.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(emailField.getText())) {
                        emailLayout.setError(getString(R.string.error_empty_email_profile));
                        emailLayout.setErrorEnabled(true);
                    } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                        emailLayout.setError(getString(R.string.error_invalid_email_format));
                        emailLayout.setErrorEnabled(true);
                    } else {
                        emailLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Username, first name and last name below share one focus-loss pattern: an empty field
        // shows its own error, otherwise the message is cleared and the error area disabled.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(usernameField.getText())) {
                        usernameLayout.setError(getString(R.string.error_empty_username_profile));
                        usernameLayout.setErrorEnabled(true);
                    } else {
                        usernameLayout.setError("");
                        usernameLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(firstNameField.getText())) {
                        nameLayout.setError(getString(R.string.error_empty_name_profile));
                        nameLayout.setErrorEnabled(true);
                    } else {
                        nameLayout.setError("");
                        nameLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(lastNameField.getText())) {
                        lastNameLayout.setError(getString(R.string.error_empty_last_name_profile));
                        lastNameLayout.setErrorEnabled(true);
                    } else {
                        lastNameLayout.setError("");
                        lastNameLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // The identification number is judged only by AppUtils.isValidCpf here, whereas save
        // checks it only when the field is non-empty.
        cpfField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!AppUtils.isValidCpf(cpfField.getText().toString())) {
                        cpfLayout.setError(getString(R.string.error_empty_CPF_profile));
                        cpfLayout.setErrorEnabled(true);
                    } else {
                        cpfLayout.setError("");
                        cpfLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // The legal text resource must hold one '{' before one '}' marking the link. Example:
        // "Write to {us} now" gives start 9 and until 12; with both braces removed the text is
        // "Write to us now" and the span runs from 9 to 11 exclusive, exactly "us", because
        // dropping '{' shifts the closing position left by one.
        String legalText = legalYop.getText().toString();
        int start = legalText.indexOf("{");
        int until = legalText.indexOf("}");

        String readyLegalText = legalYop.getText().toString().replace("{", "");
        readyLegalText = readyLegalText.replace("}", "");

        Spannable spannable = new SpannableString(readyLegalText);

        // A clickable span only receives taps once the LinkMovementMethod set below is installed
        // on the TextView.
        spannable.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendLegalEmail();
            }
        }, start, until - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour span covers the same range as the clickable span, so the link text is the
        // only tinted part.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.btn_light_green)), start, until - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        legalYop.setText(spannable);
        legalYop.setMovementMethod(LinkMovementMethod.getInstance());

        setActionBarTitle(R.string.edit_profile);

        // Loader id 0 is the only id onCreateLoader and handleCursorLoaded respond to; the row
        // arrives later, asynchronously, in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Sends an email whenever the user has clicked in the 'contact us' text.
     * The username will be shown in the mail body.
     */
    private void sendLegalEmail() {
        // The body is built from the text_legal_person_email format with the loaded username; if
        // the row has not loaded yet, String.format renders the null username as "null". The
        // chooser lets the user pick the mail app.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_legal_person_email));
        email.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.text_legal_person_email), username));
        startActivity(Intent.createChooser(email, getString(R.string.send_email)));
    }

    /**
     * Links or unlinks the user's account with Facebook.
     *
     * @param token Token to link the account with Facebook.
     *              Pass null if you want to unlink.
     */
    private void updateFacebookAccount(String token) {
        // Clearing the SDK's current token first means an unlink also drops the local Facebook
        // session before the task receives null as the token.
        if (token == null) {
            AccessToken.setCurrentAccessToken(null);
        }

        // This activity is passed in as the callback target, so failures come back through
        // onError.
        SocialConnectTask socialConnect = new SocialConnectTask(this, this, 1, token);
        socialConnect.runRequest();
    }

    /**
     * Refreshes the status of the account associated with
     * the user down in the Facebook button.
     */
    private void refreshFacebookStatus() {
        // Reads facebookVerified as set by populateProfile and switches both the label and the
        // check mark to match.
        if (facebookVerified) {
            facebookButtonText.setText(R.string.fb_connected);
            facebookCheckImage.setVisibility(View.VISIBLE);
        } else {
            facebookButtonText.setText(R.string.fb_not_connected);
            facebookCheckImage.setVisibility(View.GONE);
        }
    }

    /**
     * Initiates the Facebook's login procedure.
     */
    private void loginWithFacebook() {
        // A new CallbackManager per attempt; the SDK reports the login outcome only after
        // onActivityResult forwards it to this manager, so the field must be set before
        // logInWithReadPermissions opens the login screen.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On success the SDK has already installed the new current access token,
                        // whose string is then sent to link the account.
                        String token = AccessToken.getCurrentAccessToken().getToken();
                        updateFacebookAccount(token);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error give the same toast, so the user cannot tell the two
                        // apart.
                        showFacebookError();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        showFacebookError();
                    }
                });

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_birthday", "email", "user_friends"));
    }

    /**
     * Shows an error message if anything goes wrong
     * during Facebook's login.
     */
    private void showFacebookError() {
        Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.error_ws_social_login), "Facebook"), Toast.LENGTH_SHORT).show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single user row for the id stored in preferences, limited to
        // PROFILE_COLUMNS; any other loader id yields null.
        if (id == 0) {
            return new CursorLoader(this, DataContract.Users.uriForId(AppPreferences.getUserId(this)), PROFILE_COLUMNS, null, null, null);
        }
        return null;
    }

    /**
     * Logic to execute after a cursor load has finished.
     *
     * @param loader The loader.
     * @param c The cursor, or null.
     */
    public void handleCursorLoaded(Loader<Cursor> loader, Cursor c) {
        // Every delivery from the loader repopulates the whole form and enables the Facebook
        // button; a null or empty cursor leaves the form untouched.
        if (loader.getId() == 0) {
            if (c != null) {
                if (c.moveToFirst()) {
                    populateProfile(c);
                    facebookVerifiedButton.setClickable(true);
                    refreshFacebookStatus();
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw-typed LoaderCallbacks hand data over as Object, so it is cast to the Cursor that
        // onCreateLoader's CursorLoader produces.
        handleCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Loads user data into the UI form.
     *
     * @param c The cursor.
     */
    private void populateProfile(Cursor c) {
        // Reads by position, so each index must match PROFILE_COLUMNS; verified_fb (10) and
        // accuracy (11) are read out of order, but each by its own index.
        String first = c.getString(0); // users.first
        String last = c.getString(1); // users.last
        String location = c.getString(2); // users.location
        profilePhotoUrl = c.getString(3); // users.photo
        String genderString = c.getString(4); // users.gender
        username = c.getString(5); // users.username
        String userEmail = c.getString(6); // users.email
        String userMobile = c.getString(7); // users.mobile
        latitude = c.getDouble(8); // users.lat
        longitude = c.getDouble(9); // users.lon
        // Integer flags: any positive value counts as true, 0 or a negative value as false.
        accuracy = c.getInt(11) > 0; // users.accuracy
        facebookVerified = c.getInt(10) > 0; // users.verified_fb
        String cpfString = c.getString(12); // users.identification_number
        about = c.getString(13); // users.about
        coverImageUrl = c.getString(14); // users.cover_image

        // An identification number already on the account is shown read-only, so it cannot be
        // changed on this screen.
        if (!TextUtils.isEmpty(cpfString)) {
            cpfField.setText(cpfString);
            cpfField.setEnabled(false);
        }

        if (username != null) {
            usernameField.setText(username);
        }

        if (first != null) {
            firstNameField.setText(first);
        }

        if (last != null) {
            lastNameField.setText(last);
        }

        // The pin icon and 20-pixel padding are added only when a location exists, so an unset
        // location keeps the layout's own text.
        if (location != null) {
            locationText.setText(location);
            locationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_green, 0, 0, 0);
            locationText.setCompoundDrawablePadding(20);
        }

        // The avatar loads through Drawee from the list-sized URI, while the cover is decoded
        // separately by ProfilePhotoTask on the thread pool from the full URL.
        profilePhotoView.setImageURI(new ImageUrlBuilder(this).listUri(profilePhotoUrl));

        String coverImageBkgUri = new ImageUrlBuilder(this).fullUrl(coverImageUrl);
        new ProfilePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{coverImageBkgUri});

        // "M" selects position 1 and any other non-empty value position 2; the spinner listener
        // then stores the matching string in gender. An empty value leaves the placeholder row and
        // gender null, so save omits the key.
        if (!TextUtils.isEmpty(genderString)) {
            if (genderString.equals("M")) {
                genderSpinner.setSelection(1);
            } else {
                genderSpinner.setSelection(2);
            }
        }

        if (userEmail != null) {
            emailField.setText(userEmail);
        }
        // An empty stored mobile keeps the TextView's existing text.
        if (!TextUtils.isEmpty(userMobile)) {
            mobileText.setText(userMobile);
        }

        // Configure about
        if (about != null) {
            aboutField.setText(about);
        }

        // The about section always starts read-only with the counter hidden; the edit, accept and
        // cancel buttons below switch between that and the editable state.
        aboutField.setEnabled(false);
        aboutInputLayout.setCounterEnabled(false);
        editAboutButton.setVisibility(View.VISIBLE);
        acceptAboutButton.setVisibility(View.GONE);
        cancelAboutButton.setVisibility(View.GONE);
        aboutContainer.setVisibility(View.VISIBLE);

        // Set action on click to edit
        editAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enables the field and counter, opens the keyboard and puts the cursor after the
                // existing text so typing appends.
                aboutField.setEnabled(true);
                aboutInputLayout.setCounterEnabled(true);
                AppUtils.showKeyboard(EditProfileActivity.this, aboutField);
                aboutField.setSelection(aboutField.getText().length());
                editAboutButton.setVisibility(View.GONE);
                acceptAboutButton.setVisibility(View.VISIBLE);
                cancelAboutButton.setVisibility(View.VISIBLE);
            }
        });

        // Set action on click to accept
        acceptAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept copies the field into about, which is what save sends; text typed without
                // pressing accept is not sent.
                about = aboutField.getText().toString();
                acceptAboutButton.setVisibility(View.GONE);
                cancelAboutButton.setVisibility(View.GONE);
                editAboutButton.setVisibility(View.VISIBLE);
                aboutField.setEnabled(false);
                aboutInputLayout.setCounterEnabled(false);
                AppUtils.hideKeyboard(EditProfileActivity.this, aboutField);
            }
        });

        // Set action on click to cancel
        cancelAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel restores the last accepted text and returns to the read-only state.
                aboutField.setText(about);
                acceptAboutButton.setVisibility(View.GONE);
                cancelAboutButton.setVisibility(View.GONE);
                editAboutButton.setVisibility(View.VISIBLE);
                aboutField.setEnabled(false);
                aboutInputLayout.setCounterEnabled(false);
                AppUtils.hideKeyboard(EditProfileActivity.this, aboutField);
            }
        });
    }

    /**
     * A bitmap decoding task for the cover image profile. It shows the
     * image the user has chosen as cover image.
     */
    class CoverImageTask extends AsyncTask {

        /**
         * Decodes a newly picked cover image off the UI thread; the context is handed to Fresco as
         * the caller context of the fetch.
         */
        private final Context context;

        private CoverImageTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on a background thread; onPostExecute then shows the result on the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] uriToDecode) {
            return decodeImage((Uri[]) uriToDecode);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }

        protected Bitmap decodeImage(Uri... croppedUri) {
            // Only the first URI is used; the request auto-rotates from the image's orientation
            // data and asks the pipeline to resize toward 1024x1024.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(croppedUri[0])
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setResizeOptions(new ResizeOptions(1024, 1024))
                    .build();

            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);

            Bitmap bitmap = null;
            try {
                // Polls until the data source finishes; this runs on the task's background thread,
                // not the UI thread.
                while (!dataSource.isFinished()) {

                }
                // The result is null when the fetch failed, in which case bitmap stays null and
                // showBitmap does nothing.
                CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                if (imageReference != null) {
                    try {
                        CloseableImage refinedImage = imageReference.get();
                        if (refinedImage instanceof CloseableBitmap) {
                            CloseableBitmap closeableBitmap = (CloseableBitmap) refinedImage;
                            Bitmap toScaleBmap = closeableBitmap.getUnderlyingBitmap();
                            // The bitmap is taken from the underlying bitmap while the reference
                            // is still open; the finally blocks then close the reference and the
                            // data source on every path.
                            bitmap = Bitmap.createScaledBitmap(toScaleBmap, toScaleBmap.getWidth(), toScaleBmap.getHeight(), false);
                        }
                    } finally {
                        CloseableReference.closeSafely(imageReference);
                    }
                }
            } finally {
                dataSource.close();
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null bitmap or missing view leaves the current background as it is.
            if (bitmap != null && backgroundImageView != null) {
                backgroundImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Decodes the saved cover image from its URL and shows it
     * as the profile background.
     */
    class ProfilePhotoTask extends AsyncTask {
        /**
         * Decodes the stored cover from its full URL via AppUtils.decodeBitmap on a background
         * thread and shows it as the background.
         */
        private ProfilePhotoTask() {
        }

        @Override
        protected Object doInBackground(Object[] uriToDecode) {
            return decodeFile((String[]) uriToDecode);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }

        protected Bitmap decodeFile(String... fileName) {
            // Only the first string is decoded; populateProfile passes the full cover URL here.
            return AppUtils.decodeBitmap(fileName[0]);
        }

        protected void showBitmap(Bitmap bitmap) {
            // Unlike CoverImageTask, a null result is still set, which clears the background.
            if (backgroundImageView != null) {
                backgroundImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Verifies that the fields are valid and well formatted
     * and then, saves the changes in the user profile.
     */
    private void onClickSaveChanges() {
        // -1 means no error; resource ids are positive, so error > 0 marks a failed check. Checks
        // run in order and only the first failure is shown: for username "me@x" with an empty
        // email the user sees the username error, not incomplete fields.
        int error = -1;
        boolean isSecureYop = AppPreferences.isSecurePayment(this);
        String mailString = emailField.getText().toString();
        String locationString = locationText.getText().toString();
        String usernameString = usernameField.getText().toString();
        String cpfString = cpfField.getText().toString();

        // Check fields
        if (usernameString.contains("@")) {
            error = R.string.error_input_username;
        } else if (usernameString.length() > 20) {
            // Length over 20 fails: 21 characters is rejected, 20 passes.
            error = R.string.error_input_username_lenght;
        } else if (mailString.length() == 0 || usernameString.length() == 0) {
            error = R.string.error_incomplete_fields;
        } else if (!AppUtils.isValidEmail(mailString)) {
            error = R.string.error_invalid_email_format;
        } else if (locationString.length() == 0) {
            error = R.string.error_invalid_email_location;
        } else if (isSecureYop && !cpfString.isEmpty() && !AppUtils.isValidCpf(cpfString)) {
            // The identification number is validated only with secure payment on and a non-empty
            // field, so leaving it blank never blocks the save.
            error = R.string.invalid_cpf;
        }

        if (error > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(error));
            builder.setPositiveButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // Names and mobile are sent as shown; save does not validate them, only the focus
            // listeners flag empty names.
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String mobileNumber = mobileText.getText().toString();
            JSONObject requestJson = new JSONObject();

            try {
                requestJson.put("username", usernameString);
                requestJson.put("email", mailString);
                requestJson.put("first_name", firstName);
                requestJson.put("last_name", lastName);
                requestJson.put("mobile_phone", mobileNumber);

                // Uses the same condition as its validation, so the number and its legal person
                // type are sent together or not at all.
                if (isSecureYop && !cpfString.isEmpty()) {
                    requestJson.put("legal_person_type", "PHYSICAL");
                    requestJson.put("identification_number", cpfString);
                }

                // Stored URLs are sent only when the row had them; newly chosen images travel
                // separately as URIs to the task.
                if (profilePhotoUrl != null) {
                    requestJson.put("profile_photo", profilePhotoUrl);
                }

                if (coverImageUrl != null) {
                    requestJson.put("cover_image", coverImageUrl);
                }

                // gender stays null until row 1 or 2 is selected (not the placeholder row), and
                // until then the key is omitted. It is compared with the same string resource the
                // spinner listener stored.
                if (gender != null) {
                    if (gender.equals(getString(R.string.male))) {
                        requestJson.put("gender", "M");
                    } else {
                        requestJson.put("gender", "F");
                    }
                }

                if (about != null) {
                    requestJson.put("about", about);
                }

                // Coordinates are always sent, with the loaded or map-picked values.
                JSONObject coordinatesJson = new JSONObject();
                coordinatesJson.put("lat", latitude);
                coordinatesJson.put("lon", longitude);
                requestJson.put("coordinates", coordinatesJson);
            } catch (JSONException jsonException) {
            }

            // ProfileSaveTask reports back through onSuccess and onError, where code 4 is handled
            // as the profile save.
            ProfileSaveTask task = new ProfileSaveTask(this, this, requestJson, profileImageUri, coverImageUri);
            task.execute();
        }
    }

    @Override
    public void onSuccess(int requestCode, Bundle result) {
        // Profile saved: if the username is unchanged, a user and stats sync is requested and the
        // screen closes; a changed username starts LogoutTask instead.
        if (requestCode == 4) {
            Toast.makeText(this, R.string.profile_updated_successful, Toast.LENGTH_LONG).show();
            if (usernameField.getText().toString().equals(username)) {
                YopSyncAdapter.requestUserAndStatsSync(this, false, true);
                finish();
            } else {
                LogoutTask task = new LogoutTask(this, this);
                task.execute();
            }
        }
        // Code 21 opens HomeActivity on a cleared task, so the back stack starts fresh from it.
        if (requestCode == 21) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onError(int requestCode, String errCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Code 4 (profile save) matches DUPLICATE_EMAIL ignoring case; code 7 gets Facebook
        // messages with "409" matched exactly; every other code falls back to the generic message
        // below.
        if (requestCode == 4) {
            if (errCode.equalsIgnoreCase("DUPLICATE_EMAIL")) {
                builder.setMessage(getString(R.string.email_duplicated));
            } else {
                builder.setMessage(getString(R.string.error_ws_update_profile));
            }
        } else if (requestCode == 7) {
            if (errCode.equals("409")) {
                builder.setMessage(R.string.facebook_this_account_already_associated);
            } else {
                builder.setMessage(String.format(getString(R.string.error_ws_social_login), "Facebook"));
            }
        } else {
            builder.setMessage(getString(R.string.error_ws_location_nearest));
        }

        builder.setPositiveButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog is shown only while the activity is not finishing, since by then its window
        // may already be gone.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Opens the current user's change password screen.*/
    private void openChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Before taking a photo, just shows an alert to
     * choose either to take a picture or select an
     * existing one from the gallery.
     */
    private void showPhotoOptions() {
        // The chosen option is matched by its label text rather than its index, so the three
        // labels must stay distinct strings.
        final CharSequence[] options = {getString(R.string.camera_take_photo), getString(R.string.camera_choose_library), getString(R.string.camera_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
        builder.setTitle(getString(R.string.camera_change_avatar));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.camera_take_photo))) {
                    openCamera();
                } else if (options[item].equals(getString(R.string.camera_choose_library))) {
                    Intent galleryIntent = new Intent();
                    galleryIntent.setType("image/*");
                    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                    // The gallery result arrives with request code 1 and carries the chosen
                    // content URI in its data.
                    startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.camera_choose_photo)), 1);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Actually starts the camera to take a profile photo.
     */
    private void openCamera() {
        // With the camera permission granted, a file is created and the camera is launched
        // straight away; otherwise an explanation dialog comes first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = AppUtils.createImageFile(this);
            } catch (IOException ex) {
                Toast.makeText(this, R.string.error_ws_location_nearest, Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {
                // The file's URI is stored in the avatar or cover field before launch, because the
                // camera writes to EXTRA_OUTPUT and onActivityResult (code 2) reads the stored URI
                // rather than the result intent.
                if (!editingCover) {
                    profileImageUri = AppUtils.getUriForFile(EditProfileActivity.this, photoFile);
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, profileImageUri);
                } else {
                    coverImageUri = AppUtils.getUriForFile(EditProfileActivity.this, photoFile);
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, coverImageUri);
                }
                pictureIntent.putExtra("return-data", true);
                startActivityForResult(pictureIntent, 2);
            }


        } else {

            // Only the accept button of this explanation dialog issues the system request, with
            // code 4, which onRequestPermissionsResult handles; closing it does nothing further.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_camera_permissions);

            TextView permissionMessage = (TextView) dialog.findViewById(R.id.txt_camera_permission_message);
            permissionMessage.setText(R.string.camera_permission_alert);

            dialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 4);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 is the camera request; an empty grantResults array is ignored.
        if (requestCode == 4) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: retries openCamera, which now passes its permission check and uses
                    // the same editingCover value as before.
                    openCamera();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Denied with no rationale to show: the first such denial only records it in
                    // PreferenceStore; on a later one, with the flag already set, the app's system
                    // settings page is opened so the user can grant the permission there.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        //permission denied forever
                        if (PreferenceStore.isCameraPermRejected(this)) {
                            //go to settings
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + "com.branobex.yop"));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 1);

                        } else {
                            PreferenceStore.setCameraPermRejected(this);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled camera, picker or map leaves the
        // current values in place.
        if (resultCode == RESULT_OK) {

            if (requestCode == 7) {
                // Missing extras default the coordinates to 0.0, and accuracy is set true for any
                // map result.
                locationText.setText(data.getStringExtra("extra_location"));
                latitude = data.getDoubleExtra("extra_latitude", 0.0);
                longitude = data.getDoubleExtra("extra_longitude", 0.0);
                accuracy = true;
            } else if (requestCode == 1) {
                onImageSelected(data.getData());
            } else if (requestCode == 2) {
                // Camera result: the URI stored in openCamera is used, chosen by the same
                // editingCover flag that was set when it was stored.
                if (!editingCover) {
                    onImageSelected(profileImageUri);
                } else {
                    onImageSelected(coverImageUri);
                }
            } else if (callbackManager != null) {
                // Any other code goes to the Facebook callbackManager once a login has started;
                // only RESULT_OK results reach it.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Prepares the just-taken-photo or chosen-photo to be shown.
     * Depending if is the cover image or the profile photo,
     * the logic differs.
     *
     * @param imageUri The image Uri.
     */
    private void onImageSelected(Uri imageUri) {
        // Avatar: shown now and its returned URI stored for upload. Cover: stored and decoded off
        // the UI thread by CoverImageTask.
        if (!editingCover) {
            profileImageUri = displayImage(profilePhotoView, imageUri);
        } else {
            coverImageUri = imageUri;
            new CoverImageTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{coverImageUri});
        }
    }

    /**
     * Displays an image with the given configuration depending if the image
     * is the cover photo or the profile photo
     *
     * @param imageView The image view where to show the image.
     * @param uri The Uri.
     * @return Uri The displayed Uri.
     */
    private Uri displayImage(SimpleDraweeView imageView, Uri uri) {
        if (uri != null) {
            // Measured size is 0 before layout, so the fallback is 400x400 for the avatar or
            // 1024x1024 for the cover; e.g. an avatar view measured at 300x300 is resized to
            // 300x300, an unmeasured one to 400x400.
            int width = imageView.getMeasuredWidth();
            int height = imageView.getMeasuredHeight();
            if (width == 0 || height == 0) {
                if (!editingCover) {
                    width = 400;
                    height = 400;
                } else {
                    width = 1024;
                    height = 1024;
                }
            }
            ImageRequest request =
                    ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height))
                            .setRotationOptions(RotationOptions.autoRotate()).build();
            // setOldController lets Fresco reuse the view's existing controller instead of
            // building one from scratch.
            DraweeController controller = Fresco
                    .newDraweeControllerBuilder().setOldController(imageView.getController()).setImageRequest(request)
                    .build();
            imageView.setController(controller);
        } else {
            imageView.setImageURI("");
        }
        // The input comes back unchanged, so a null URI is stored as null by the caller.
        return uri;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks one of two menu resources depending on whether the device runs API level 21 or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getMenuInflater().inflate(R.menu.change_cover_profile_image, menu);
        } else {
            getMenuInflater().inflate(R.menu.edit_bkg_cover, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // Menu actions set editingCover just as the on-screen cover link and avatar tap do.
        if (id == R.id.action_cover) {
            editingCover = true;
            showPhotoOptions();
        } else if (id == R.id.action_profile) {
            editingCover = false;
            showPhotoOptions();
        } else if (id == android.R.id.home) {
            // The Up button goes through the same discard confirmation as Back.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back always asks first: yes finishes without saving, no dismisses the dialog and keeps
        // the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.edit_profile_discard_change);
        builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
