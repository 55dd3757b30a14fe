/*
 * Provides the password page of the login pager and reports the typed password to the
 * EmailLoginFragment found by tag. Any non-empty text is stored under "password" and enables the
 * parent's continue button, while empty text disables it. When the page becomes visible it sets
 * its title from the parent's isExistingUser and brings the button back in line with the field.
 * The forgot-password link opens ForgotPasswordActivity and passes the parent's email.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branobex.yop.activities.ForgotPasswordActivity;

public class LoginPasswordStepFragment extends Fragment {

    private TextInputEditText passwordField;
    private TextView passwordTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_login_step_2, container, false);

        final TextInputLayout passwordWrapper = (TextInputLayout) root.findViewById(R.id.txt_lyt_login_passwd);
        passwordField = (TextInputEditText) root.findViewById(R.id.etxt_login_passwd);
        final ImageView checkIcon = (ImageView) root.findViewById(R.id.img_check_passwd);
        passwordTitle = (TextView) root.findViewById(R.id.txt_passwd_title);

        passwordWrapper.setPasswordVisibilityToggleEnabled(true);

        root.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* empty */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* empty */
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Found by tag on each change; when it is absent only the icons change.
                EmailLoginFragment emailFragment = (EmailLoginFragment)
                        getActivity().getSupportFragmentManager().findFragmentByTag("EmailLoginFragment");

                // Empty text shows the gray password icon and hides the check with INVISIBLE,
                // which keeps its space. Emptying the field does not remove the stored password
                // from the parent.
                if (TextUtils.isEmpty(passwordField.getText())) {
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_password_gray),
                            null, null, null);
                    checkIcon.setVisibility(View.INVISIBLE);

                    if (emailFragment != null) {
                        emailFragment.setContinueEnabled(false);
                    }

                } else {
                    checkIcon.setVisibility(View.VISIBLE);
                    checkIcon.setImageResource(R.drawable.ic_validate_email);
                    passwordWrapper.setError("");

                    if (emailFragment != null) {
                        // Any non-empty text is accepted, with no length or format rule.
                        emailFragment.setField("password", passwordField.getText().toString());
                        emailFragment.setContinueEnabled(true);
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Analytics.trackScreen(this, "LoginManualPassword");
            EmailLoginFragment emailFragment = (EmailLoginFragment)
                    getActivity().getSupportFragmentManager().findFragmentByTag("EmailLoginFragment");

            if (emailFragment != null) {
                // The view fields stay null until onCreateView runs, so both are checked.
                if (passwordTitle != null) {
                    if (emailFragment.isExistingUser()) {
                        passwordTitle.setText(getString(R.string.exist_user_email));
                    } else {
                        passwordTitle.setText(getString(R.string.email_login_step_1_msj));
                    }
                }

                // Brings the button back in line with the field on arrival, since the email page
                // may have left it enabled; a single character is enough to enable it.
                emailFragment.setContinueEnabled(passwordField != null && passwordField.getText().toString().length() >= 1);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void openForgotPassword() {
        Intent forgotPasswordIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
        EmailLoginFragment emailFragment = (EmailLoginFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag("EmailLoginFragment");
        // Without the parent the activity is started with no email extra.
        if (emailFragment != null)
            forgotPasswordIntent.putExtra("email", emailFragment.getEmail());

        startActivity(forgotPasswordIntent);
    }
}
