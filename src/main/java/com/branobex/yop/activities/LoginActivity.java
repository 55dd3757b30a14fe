package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.DialogManager;
import unnamed.EmailLoginFragment;
import unnamed.LoginFragment;

/**
 * Sign-up and login host. LoginFragment is put in the container with the tag "SignUp" (the
 * register, email and Facebook-email steps look it up by that tag); the other steps replace it
 * on the back stack. Started with the extra "popup_expire" (the server ended the session), it
 * first tells the user that the session expired.
 *
 * A completed login finishes with RESULT_OK. When DialogManager holds a request that waited for
 * the login, the screen that made it is still below this one and the request runs now; otherwise
 * the user goes to a fresh Home. Leaving without a login drops the waiting request.
 */
public class LoginActivity extends BaseActivity implements LoginFragment.LoginListener {

    private static final String TAG_SIGN_UP = "SignUp";
    private static final String TAG_EMAIL_LOGIN = "EmailLoginFragment";

    private boolean loggedIn = false;

    @Override
    protected String getScreenName() {
        return "Login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBarTitle(R.string.title_activity_item_login);

        // After recreation the fragment manager restores the fragments and the dialog is not
        // shown a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, LoginFragment.newInstance(), TAG_SIGN_UP)
                    .commit();

            if (getIntent().getBooleanExtra("popup_expire", false)) {
                showSessionExpired();
            }
        }
    }

    private void showSessionExpired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.session_expired);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Used by the login steps to name the current step in the toolbar.
     */
    public void setToolbarTitle(String title) {
        setActionBarTitle(title);
    }

    /**
     * Called by LoginFragment and FacebookEmailFragment once the user is logged in.
     */
    @Override
    public void loadMore() {
        loggedIn = true;
        setResult(RESULT_OK);
        if (DialogManager.getInstance().hasPendingRequest()) {
            DialogManager.getInstance().onLoginFinished(true);
        } else {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            // Home starts over in a fresh task, as it does after HomeActivity.loadMore.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        }
        finish();
    }

    /**
     * Smart Lock resolutions are started for this activity (request code 3), so their result is
     * handed to the email login step that asked for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_EMAIL_LOGIN);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * On the password page of the email login, Back returns to the email page.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof EmailLoginFragment && ((EmailLoginFragment) current).getPageCount() > 1) {
            ((EmailLoginFragment) current).goToPreviousPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the screen without logging in (Back, Up) cancels the action that waited for it.
        if (isFinishing() && !loggedIn) {
            DialogManager.getInstance().onLoginFinished(false);
        }
        super.onDestroy();
    }
}
