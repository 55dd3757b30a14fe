/*
 * Asks for an email address during a Facebook login and sends it, together with the Facebook
 * token, a reference string and the last known location, through SocialLoginTask. newInstance
 * stores those three values as fragment arguments, and onCreate reads them back into fields. The
 * task reports through ApiTaskCallback. On success it requests a user and stats sync and tells the
 * host's LoginListener to load more. On error it may clear the Facebook access token and show an
 * error dialog. The host activity must implement LoginFragment.LoginListener.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;

public class FacebookEmailFragment extends Fragment implements ApiTaskCallback {
    /**
     * Argument keys shared by newInstance and onCreate; onCreate spells the first two as string
     * literals, which must stay equal to these values.
     */
    private static final String FB_TOKEN = "fb_token";
    private static final String REF_STRING = "ref_string";
    private static final String LAST_LOCATION = "last_location";

    private String fbToken;
    private String refString;
    private Location lastLocation;
    private LoginFragment.LoginListener loginListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param fbToken Facebook token.
     * @param refCode Reference string.
     * @return A new instance of fragment FacebookEmailFragment.
     */
    public static FacebookEmailFragment newInstance(String fbToken, String refCode, Location lastLocation) {

        Bundle args = new Bundle();
        args.putString(FB_TOKEN, fbToken);
        args.putString(REF_STRING, refCode);
        args.putParcelable(LAST_LOCATION, lastLocation);

        FacebookEmailFragment fragment = new FacebookEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments the fields stay null, and SocialLoginTask then receives a null token,
        // reference and location.
        if (args != null) {
            fbToken = args.getString("fb_token");
            refString = args.getString("ref_string");
            lastLocation = args.getParcelable(LAST_LOCATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fb_login_email, container, false);

        final TextInputLayout emailLayout = rootView.findViewById(R.id.txtLytEmail);
        final EditText emailEditText =  rootView.findViewById(R.id.etxt_email);
        Button acceptButton =  rootView.findViewById(R.id.btn_accept);

        // The title is cleared on the host's toolbar if one exists; getActivity() is used
        // directly, so the fragment must be attached while its view is created.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailEditText.getText().toString();

                // Empty and malformed input get separate messages; only an address that passes
                // AppUtils.isValidEmail clears the error and starts the request.
                if (email.isEmpty()) {
                    emailLayout.setError(getString(R.string.error_input_email_empty));
                    emailLayout.setErrorEnabled(true);
                } else if (!AppUtils.isValidEmail(email)) {
                    emailLayout.setError(getString(R.string.error_invalid_email_format));
                    emailLayout.setErrorEnabled(true);
                } else {
                    emailLayout.setError("");
                    emailLayout.setErrorEnabled(false);
                    // Passing FacebookEmailFragment.this as the callback routes the task's result
                    // to onSuccess or onError below.
                    new SocialLoginTask(FacebookEmailFragment.this, getActivity(), email, fbToken, refString, lastLocation)
                            .runRequest();
                    Analytics.trackEvent(getActivity(), "Click", "ManualFacebookConnect");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "FacebookNeedsEmail");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LoginFragment.LoginListener) {
            loginListener = (LoginFragment.LoginListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    @Override
    public void onSuccess(int actionId, Bundle bundle) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Sync is requested only while an activity is still available; the two true flags go
            // to YopSyncAdapter unchanged.
            YopSyncAdapter.requestUserAndStatsSync(activity, true, true);
        }

        if (loginListener != null) {
            // Skipped when the fragment was detached before the task finished.
            loginListener.loadMore();
        }
    }

    @Override
    public void onError(int actionId, String errorMessage) {
        Analytics.trackEvent(getActivity(), "Manual", "FacebookConnectError");
        // For action id 6 only the message "409" gets a response: the Facebook token is cleared
        // and the email-exists dialog is shown; any other message for that id is only tracked.
        if (actionId == 6) {
            if ("409".equalsIgnoreCase(errorMessage)) {
                AccessToken.setCurrentAccessToken(null);
                AppUpdateHelper.buildErrorDialog(getActivity(), getString(R.string.login_email_exists)).show();
            }
        } else {
            // For every other action id the token is cleared and the raw error message is
            // formatted into the social-login error string.
            AccessToken.setCurrentAccessToken(null);
            AppUpdateHelper.buildErrorDialog(getActivity(), String.format(getString(R.string.error_ws_social_login), errorMessage)).show();
        }
    }
}
