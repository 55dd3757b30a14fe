/*
 * Runs a two-page email and password login and submits the collected credentials. onCreate
 * prefills the email and username from the first device account whose name matches the email
 * pattern, and it builds a GoogleApiClient for saved credentials. onStart connects and, unless a
 * resolution is pending, requests a credential, which is pushed into LoginEmailStepFragment. The
 * step pages write into fieldValues through setField and toggle the continue button. Its handler
 * advances the pager and, on the last page or after setReadyToSubmit(true), passes
 * "email:password" to OAuthTask with the fragment tagged "SignUp".
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.base.util.CirclePageIndicator;
import com.branobex.yop.util.CustomViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class EmailLoginFragment extends Fragment {

    /**
     * Pages are created fresh by position: 0 is the email step and 1 is the password step;
     * getCount keeps positions to these two.
     */
    static class LoginPagerAdapter extends FragmentStatePagerAdapter {

        private LoginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment current;

            switch (position) {
                case 0:
                    current = new LoginEmailStepFragment();
                    break;
                case 1:
                    current = new LoginPasswordStepFragment();
                    break;
                default:
                    current = new Fragment();
                    break;
            }

            return current;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private CustomViewPager pager;
    private LoginPagerAdapter pagerAdapter;

    private GoogleApiClient apiClient;
    /**
     * Holds "email", "password" and "username", written through setField by this class and by the
     * step pages, and read on submit and by getEmail.
     */
    private final HashMap<String, String> fieldValues = new HashMap<>();
    private String lastKeyName;
    private Button continueButton;
    private boolean signUpRequested;
    /**
     * True from a successful startResolutionForResult until onActivityResult; saved under
     * "is_resolving" so a recreated fragment does not request again.
     */
    private boolean isResolving;
    private final boolean allowSmartLock = false;

    public EmailLoginFragment() {
        isResolving = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            isResolving = savedInstanceState.getBoolean("is_resolving", false);
        }

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.CREDENTIALS_API)
                .build();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        // Only the first matching account is used; the username is the part before '@', which the
        // pattern match guarantees is present.
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String email = account.name;
                setField("email", email);
                setField("username", email.substring(0, email.indexOf("@")));
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_resolving", isResolving);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
        // While a resolution is pending no new request is made; onActivityResult clears the flag.
        if (isResolving) {
            // wait
        } else {
            requestSmartLock();
        }
    }

    @Override
    public void onStop() {
        if (apiClient != null) {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_login, container, false);
        if (isLoginActivity()) {
            ((LoginActivity) getActivity()).setToolbarTitle(getString(R.string.title_mail_login_tab_login));
        }

        signUpRequested = false;
        continueButton = (Button) root.findViewById(R.id.btn_continue);
        // Stays disabled until a step page reports a valid value.
        continueButton.setEnabled(false);

        pager = (CustomViewPager) root.findViewById(R.id.pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) root.findViewById(R.id.titles);

        // The pages are added to the activity's fragment manager, where they find this fragment by
        // the tag "EmailLoginFragment", so it must be added under that tag.
        pagerAdapter = new LoginPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        pager.setPagingEnabled(false);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 a click moves to page 1; on page 1 it sets signUpRequested. The flag
                // is checked afterwards, so if setReadyToSubmit(true) already set it, a click on
                // page 0 both moves to page 1 and submits.
                if (pager.getCurrentItem() + 1 < pagerAdapter.getCount()) {
                    if (pager.getCurrentItem() + 1 == 1) {
                    }

                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    signUpRequested = true;
                }

                if (signUpRequested) {
                    LoginFragment fragment = (LoginFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SignUp");
                    String credentials = fieldValues.get("email") + ":" +
                            fieldValues.get("password");
                    ((LoginFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SignUp"))
                            .setCredentials(fieldValues.get("email"),
                                    fieldValues.get("password"));
                    new OAuthTask(fragment, getActivity(), credentials).execute();
                }
            }
        });

        return root;
    }

    public void setField(String key, String value) {
        // Both branches leave key mapped to value; only a key different from the previous one
        // updates lastKeyName.
        if (fieldValues.size() > 0 && key.equals(lastKeyName)) {
            fieldValues.remove(key);
            fieldValues.put(key, value);
        } else {
            lastKeyName = key;
            fieldValues.put(key, value);
        }
    }

    public void setContinueEnabled(boolean enabled) {
        continueButton.setEnabled(enabled);
    }

    /**
     * True marks the form for submission on the next click and enables the button; false clears
     * the mark but leaves the button as it is.
     */
    public void setReadyToSubmit(boolean enabled) {
        signUpRequested = enabled;
        if (signUpRequested) {
            continueButton.setEnabled(true);
        }
    }

    public void goToPreviousPage() {
        if (pager.getCurrentItem() + 1 > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            setContinueEnabled(true);
        }
    }

    /**
     * Returns the 1-based number of the current page: index 1 gives 2.
     */
    public int getPageCount() {
        return pager.getCurrentItem() + 1;
    }

    /**
     * Always false, so LoginPasswordStepFragment always shows its new-user title.
     */
    public boolean isExistingUser() {
        return false;
    }

    public String getEmail() {
        return fieldValues.get("email");
    }

    private boolean isLoginActivity() {
        return getActivity() != null && (getActivity() instanceof LoginActivity);
    }

    /* Smart lock */

    private void requestSmartLock() {
        CredentialRequest.Builder builder = new CredentialRequest.Builder();
        builder.setPasswordLoginSupported(true);
        CredentialRequest request = builder.build();
        // The callback acts only on success, filling the email step, or on status code 6,
        // launching a resolution with request code 3, which onActivityResult matches; other
        // failures are ignored.
        Auth.CredentialsApi.request(apiClient, request).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult credentialRequestResult) {
                Status status = credentialRequestResult.getStatus();
                if (status.isSuccess()) {
                    fillFromCredential(credentialRequestResult.getCredential());
                    Analytics.trackEvent(getActivity(), "Login", "RetrievedSmartLockCredential");
                } else {
                    if (status.getStatusCode() == 6) {
                        startResolution(status, 3);
                    }
                }
            }
        });
    }

    private void fillFromCredential(Credential credential) {
        if (credential != null) {
            // Stops at the first LoginEmailStepFragment and skips null entries; a null credential
            // does nothing.
            List<Fragment> fragments = getFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof LoginEmailStepFragment) {
                    ((LoginEmailStepFragment)fragment).fillCredentials(credential.getId(), credential.getPassword());
                    break;
                }
            }
        }
    }
    
    private void startResolution(Status status, int requestCode) {
        // The flag blocks a second launch and is set only once the intent has started; if sending
        // fails it stays false, so the next onStart requests again.
        if (!isResolving) {
            if (status.hasResolution()) {
                try {
                    status.startResolutionForResult(getActivity(), requestCode);
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // Null data gives a null credential, which fillFromCredential ignores; every
                // request code clears isResolving.
                Credential credential = data != null
                        ? (Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential")
                        : null;
                fillFromCredential(credential);
                isResolving = false;
                break;
            default:
                isResolving = false;
                break;
        }
    }
}
