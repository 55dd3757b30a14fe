/*
 * Provides the email page of the login pager, checking the typed address and reporting it to the
 * EmailLoginFragment found by tag. Each text change runs AppUtils.isValidEmail, stores a valid
 * address in the parent's fields and turns the parent's continue button on or off. fillCredentials
 * lets the parent push a saved email and password in.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;

public class LoginEmailStepFragment extends Fragment {

    private EditText emailField;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_login_step_1, container, false);
        emailField = (EditText) root.findViewById(R.id.etxt_login_email);
        final ImageView checkIcon = (ImageView) root.findViewById(R.id.img_check_login_email);

        emailField.addTextChangedListener(new TextWatcher() {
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
                // Looked up on every change; when the parent is not found the icons still update
                // but nothing is reported.
                EmailLoginFragment emailFragment = (EmailLoginFragment)
                        getActivity().getSupportFragmentManager().findFragmentByTag("EmailLoginFragment");

                if (TextUtils.isEmpty(emailField.getText())) {
                    emailField.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_email_gray), null, null, null);
                    checkIcon.setVisibility(View.GONE);
                    if (emailFragment != null) {
                        emailFragment.setContinueEnabled(false);
                    }
                } else {
                    // Three states: empty shows the gray email icon and disables continue; valid
                    // stores the address and enables continue; invalid disables continue. An
                    // invalid address is not stored, so the parent keeps the last valid one.
                    if (AppUtils.isValidEmail(emailField.getText().toString())) {
                        emailField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        checkIcon.setVisibility(View.VISIBLE);
                        if (emailFragment != null) {
                            emailFragment.setField("email", emailField.getText().toString());
                            emailFragment.setContinueEnabled(true);
                        }
                    } else {
                        checkIcon.setVisibility(View.GONE);
                        emailField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (emailFragment != null) {
                            emailFragment.setContinueEnabled(false);
                        }
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Reports the screen each time the pager makes this page visible.
            Analytics.trackScreen(this, "LoginManualEmail");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Needs the view to exist, since it writes emailField. Setting the text fires the watcher,
     * which stores a valid email again and enables continue; setReadyToSubmit(true) then makes the
     * next continue click submit.
     */
    public void fillCredentials(String email, String password) {
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof EmailLoginFragment) {
                EmailLoginFragment loginFragment = (EmailLoginFragment) fragment;
                loginFragment.setField("email", email);
                loginFragment.setField("password", password);
                emailField.setText(email);
                loginFragment.setContinueEnabled(true);
                loginFragment.setReadyToSubmit(true);
                break;
            }
        }
    }

}
