/*
 * Lets the user request a password reset by email. onCreate pre-fills the field from the "email"
 * extra when present. The reset handler checks the address format locally and shows an alert if it
 * is invalid; otherwise it posts the address to the user API's "reset-password-request" path. The
 * request's callbacks show either a success dialog whose button closes the screen or a generic
 * error dialog.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUpdateHelper;
import unnamed.ApiUrls;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.AppUtils;
import unnamed.RequestTask;
import unnamed.ApiTaskCallback;

public class ForgotPasswordActivity extends BaseActivity implements ApiTaskCallback {

    /**
     * Holds the address that is validated and sent, possibly pre-filled from the intent.
     */
    private EditText emailField;

    @Override
    protected String getScreenName() {
        return "ForgotPassword";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        setActionBarTitle(R.string.title_activity_forgot_password);

        String email = getIntent().getStringExtra("email");
        emailField = (EditText) findViewById(R.id.etxt_forgot_email);
        if (email != null) {
            emailField.setText(email);
        }

    }

    public void onClickResetPassword(View v) {
        Editable email = emailField.getText();
        // An invalid format only shows a dismissible alert, and no request is sent.
        if (!AppUtils.isValidEmail(email.toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.error_invalid_email_format));
            builder.setNegativeButton(getString(R.string.error_default_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            Uri.Builder builder = ApiUrls.userUrl();
            // Appended as an already-encoded path segment under the user API URL.
            builder.appendEncodedPath("reset-password-request");

            JSONObject params = new JSONObject();
            try {
                params.put("email", email);
            } catch (JSONException e) {
                /* unreachable */
            }
            // This activity is also the callback, so the outcome arrives in onSuccess or onError.
            RequestTask task = new RequestTask(
                    this, this, builder, params);
            task.execute();
        }
    }

    @Override
    public void onSuccess(int requestId, Bundle response) {
        // The check avoids showing a dialog on an activity that is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
            builder.setMessage(getString(R.string.success_reset_pass_request));
            builder.setNegativeButton(getString(R.string.error_default_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Pressing the button both closes the dialog and leaves the screen.
                            finish();
                        }
                    });
            builder.show();
        }
    }

    @Override
    public void onError(int requestId, String error) {
        if (!isFinishing()) {
            // Shows a fixed message, ignoring requestId and the error text passed in.
            AppUpdateHelper.buildErrorDialog(this, getString(R.string.error_ws_location_nearest)).show();
        }
    }

}
