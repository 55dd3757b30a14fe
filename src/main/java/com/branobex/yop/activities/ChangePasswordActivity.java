/*
 * Lets the signed-in user replace their password. Three text fields are read and checked locally,
 * and if they pass, they are sent as a JSON body to the user's change-password endpoint through
 * RequestTask. The new-password field also shows an inline length hint when it loses focus, but
 * only submitChange decides whether a request goes out. The activity is its own ApiTaskCallback,
 * so the result comes back to onSuccess or onError. onSuccess closes the screen once its dialog is
 * dismissed; onError keeps the screen open for another try.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.RequestTask;
import unnamed.ApiTaskCallback;

/**
 * Change password activity class
 */
public class ChangePasswordActivity extends BaseActivity implements ApiTaskCallback {
    // Ui references.
    private EditText oldPassword;
    private EditText newPassword;
    private EditText newPasswordAgain;
    private TextInputLayout newPasswordLayout;

    @Override
    protected String getScreenName() {
        return "ChangePassword";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setActionBarTitle(R.string.change_password);

        // Setup params
        oldPassword = (EditText) findViewById(R.id.etxt_change_pass_old);
        newPassword = (EditText) findViewById(R.id.etxt_change_pass_new);
        newPasswordAgain = (EditText) findViewById(R.id.etxt_change_pass_new_again);
        newPasswordLayout = (TextInputLayout) findViewById(R.id.txt_lyt_pass_new);

        // Check that the new password has length >= 6 once the field loses focus
        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus leaves the field. submitChange checks for empty fields,
                // length and a match.
                if (!hasFocus) {
                    // The same six-character minimum is checked again in submitChange, so this
                    // hint does not block anything. For example, a five-character entry shows the
                    // error here and is still rejected there.
                    if (newPassword.getText().length() < 6) {
                        newPasswordLayout.setError(getString(R.string.error_password_length));
                        newPasswordLayout.setErrorEnabled(true);
                    } else {
                        newPasswordLayout.setError("");
                        newPasswordLayout.setErrorEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done action submits; every other item falls through to the base class handling.
        if (item.getItemId() == R.id.action_done) {
            submitChange();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void submitChange() {
        // Reset errors.
        int errorMessageId = -1;

        // Store values at the time of the change attempt.
        String oldPwd = oldPassword.getText().toString();
        String newPwd = newPassword.getText().toString();
        String newPwdAgain = newPasswordAgain.getText().toString();

        // Checks run in order and the first failure wins: empty fields, then mismatch, then
        // length. For example, old "abc" with new and repeated both "12345" passes the first two
        // checks and stops at the length check.
        if (oldPwd.length() == 0 || newPwd.length() == 0 || newPwdAgain.length() == 0) {
            errorMessageId = R.string.error_incomplete_fields;
        } else if (!newPwd.equals(newPwdAgain)) {
            errorMessageId = R.string.error_password_not_match;
        } else if (newPwd.length() < 6) {
            errorMessageId = R.string.error_password_length;
        }

        // On a validation failure only a dialog is shown and no request is sent.
        if (errorMessageId > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(errorMessageId);
            dialogBuilder.setNegativeButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();

        } else {
            // The endpoint is built from the stored user id, and the change-password segment is
            // appended unescaped by appendEncodedPath.
            Uri.Builder uri = ApiUrls.userIdUrl(AppPreferences.getUserId(this));
            uri.appendEncodedPath("change-password");

            JSONObject data = new JSONObject();
            try {
                data.put("current_password", oldPwd);
                data.put("new_password", newPwd);
            } catch (JSONException ignored) {
            }

            // This activity is passed as both context and callback, so the outcome arrives in
            // onSuccess or onError below.
            new RequestTask(this, this, uri, data).execute();
        }
    }

    /**
     * Opens the forgot-password screen on top of this one, which stays in the back stack.
     */
    public void onClickForgotPass(View view) {
        Intent forgotPass = new Intent(this, ForgotPasswordActivity.class);
        startActivity(forgotPass);
    }

    @Override
    public void onSuccess(int requestCode, Bundle extras) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.password_change_success);
        dialogBuilder.setNegativeButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // finish runs only after the user acknowledges the success dialog, so the screen
                // stays up until then.
                finish();
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onError(int requestCode, String error) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Every failure is reported as a wrong current password; the error text passed in is not
        // shown.
        dialogBuilder.setMessage(R.string.error_wrong_password);
        dialogBuilder.setNegativeButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }
}
