/*
 * Runs the sign-up screen and turns Facebook and Google sign-ins into a server login. Two buttons
 * swap the host container to the registration or email sign-in fragment. The disclaimer text
 * carries two tappable links. A Facebook login ends in onItemClick with type 1. A Google login
 * goes from the 9001 sign-in result through GoogleTokenTask and ends in onItemClick with type 2.
 * onItemClick starts a SocialLoginTask with the token, the stored install reference and the last
 * known location. The credentials client is connected in onStart and disconnected in onStop.
 * lastLocation is filled in the background during onStart.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.base.activities.WebActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sign-up screen offering register, email sign-in, Facebook and Google login. The host activity
 * must implement LoginListener, and server login results come back through the ApiTaskCallback
 * methods.
 */
public class LoginFragment extends Fragment implements ApiTaskCallback {

	/**
	 * Shown while a Google token is being fetched and hidden again in onItemClick, just before the
	 * server login starts.
	 */
	private ProgressBar progressBar;

	/**
	 * email and password are set only through setCredentials and are read by
	 * requestSmartLockCredential after a successful server login; until then they are null.
	 */
	private String email;
	private String password;
	/**
	 * Token from the last successful Facebook login, kept so onError can hand it to
	 * FacebookEmailFragment.
	 */
	private String accessToken;
	/**
	 * Receives Facebook login results; onActivityResult must forward every result to it for the
	 * registered callback to run.
	 */
	private CallbackManager callbackManager;
	/**
	 * Credentials API client used only to save a Smart Lock credential; requestSmartLockCredential
	 * does nothing unless this client is connected.
	 */
	private GoogleApiClient credentialsClient;
	/**
	 * Client for the Google sign-in intent; signInWithGoogle skips sign-in when it is null.
	 */
	private GoogleApiClient signInClient;
	/**
	 * Account name of the last Google sign-in, used to fetch the token again after recovery.
	 */
	private String googleAccountName;
	/**
	 * Stays null until a location task succeeds, and the task can succeed with a null result; it
	 * is passed as-is to SocialLoginTask and FacebookEmailFragment.
	 */
	private Location lastLocation;
	private FusedLocationProviderClient locationClient;

	private LoginListener listener;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	public LoginFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onCreateView registers the Facebook callback against it.
		callbackManager = CallbackManager.Factory.create();
		credentialsClient = new GoogleApiClient.Builder(getActivity()).addApi(Auth.CREDENTIALS_API).build();
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		// A new sign-in client is built only when none exists or the existing one is not
		// connected.
		if (signInClient == null || !signInClient.isConnected()) {
			signInClient = new GoogleApiClient.Builder(getActivity()).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here because onStart uses it, and onActivityCreated runs before onStart.
		locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.fragment_login, container, false);

		final Button register = (Button) v.findViewById(R.id.btn_register_login);
		final TextView signin = (TextView) v.findViewById(R.id.btn_sign_login);

		underlineText(signin);

		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adding to the back stack lets Back return to this screen from registration.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new RegisterFragment()).addToBackStack((String) null).commit();
			}
		});

		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new EmailLoginFragment(), "EmailLoginFragment")
						.addToBackStack((String) null)
						.commit();
			}
		});

		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.title_activity_item_login);
		}

		final LoginButton facebookBtn = (LoginButton) v.findViewById(R.id.btn_welcome_facebook);
		final Button gPlusBtn = (Button) v.findViewById(R.id.btn_login_gplus_button);

		TextView disclaimer = (TextView) v.findViewById(R.id.txt_terms_privacy);

		facebookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackEvent(getActivity(), "Click", "Facebook");
			}
		});

		// Makes the Facebook SDK start its login screen from this fragment, so the result arrives
		// in this fragment's onActivityResult.
		facebookBtn.setFragment(LoginFragment.this);
		facebookBtn.setReadPermissions(Arrays.asList("public_profile", "user_birthday", "email", "user_friends"));

        facebookBtn.setTextSize(14.0f);
		facebookBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				LoginFragment.this.accessToken = loginResult.getAccessToken().getToken();
				// Type 1 marks a Facebook login; the Google path uses 2.
				onItemClick(1, accessToken);
			}

			// Cancel and error are ignored; the Facebook path never shows the progress bar, so
			// there is nothing to hide.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		});

		gPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signInWithGoogle();
			}
		});

        // The four disclaimer parts are joined with single spaces; parts 2 and 4 become the links
        // set up below.
        Spannable span = new SpannableString(getString(R.string.txt_sign_up_disclaimer_1) + " " +
                getString(R.string.txt_sign_up_disclaimer_2) + " " +
                getString(R.string.txt_sign_up_disclaimer_3) + " " +
                getString(R.string.txt_sign_up_disclaimer_4));

        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                webIntent.putExtra("url", "https://help.example");
                startActivity(webIntent);
            }
        };

        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                webIntent.putExtra("url", "https://help.example");
                startActivity(webIntent);
            }
        };

        // With part lengths 10, 5, 3 and 7, the terms span is [11,16) and the privacy span is
        // [21,28), ending at the total length of 28.
        int startTerms = getString(R.string.txt_sign_up_disclaimer_1).length() + 1;
        // These offsets assume exactly one space between parts, as in the concatenation above, so
        // both must change together.
        int endTerms = startTerms + getString(R.string.txt_sign_up_disclaimer_2).length();

        // Skips the space after part 2, then part 3 and the space after it.
        int startPrivacy = endTerms + 1 + getString(R.string.txt_sign_up_disclaimer_3).length() + 1;
        int endPrivacy = startPrivacy + getString(R.string.txt_sign_up_disclaimer_4).length();

        // Each link range gets a clickable span, a bold style and a colour, one span per call.
        span.setSpan(
                terms,
                startTerms,
                endTerms,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        span.setSpan(
                new StyleSpan(Typeface.BOLD),
                startTerms,
                endTerms,
                0
        );
        span.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.swipe_refresh_color2)),
                startTerms,
                endTerms,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        span.setSpan(
                privacy,
                startPrivacy,
                endPrivacy,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        span.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.swipe_refresh_color2)),
                startPrivacy,
                endPrivacy,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        span.setSpan(
                new StyleSpan(Typeface.BOLD),
                startPrivacy,
                endPrivacy,
                0
        );
        disclaimer.setText(span);
        // Without LinkMovementMethod, taps never reach the ClickableSpan handlers.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

		AppUtils.setupView(getActivity(), v);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar2);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackScreen(this, "SignUp");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connected on every start and disconnected in onStop, so a credential can be saved only
		// while the fragment is started.
		if (credentialsClient != null) {
			credentialsClient.connect();
		}

		// The location lookup runs only when fine location permission is granted; otherwise
		// lastLocation keeps its earlier value.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					if (task.isSuccessful()) {
						// The result can be null when the device has no known location.
						lastLocation = task.getResult();
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		// Each client is disconnected only if it is connected.
		if (signInClient != null && signInClient.isConnected()) {
			signInClient.disconnect();
		}
		if (credentialsClient != null && credentialsClient.isConnected()) {
			credentialsClient.disconnect();
		}
		super.onStop();

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach time if the host lacks LoginListener, rather than later when loadMore is
		// needed.
		if (context instanceof LoginListener) {
			listener = (LoginListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement LoginListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a late server result never calls into a detached activity; onSuccess checks
		// for null.
		listener = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 4 is passed on, to whatever fragment currently fills the container;
		// all other codes are dropped.
		switch (requestCode) {
			case 4:
				Fragment lFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
				if (lFragment != null) {
					lFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded before any checks, whatever the request or result code, so Facebook results
		// always reach their callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result is ignored, so the progress bar stays hidden.
		if (resultCode == Activity.RESULT_OK) {
			// 9001 serves the sign-in intent and 9002 the recovery intent from GoogleTokenTask, so
			// both results end up here.
			if (requestCode == 9001) {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if (result != null && result.isSuccess()) {
					GoogleSignInAccount account = result.getSignInAccount();
					if (account != null) {
						progressBar.setVisibility(View.VISIBLE);
						// Kept so a 9002 recovery result can fetch the token again for the same
						// account.
						googleAccountName = account.getEmail();
						new GoogleTokenTask().execute(new String[]{account.getEmail()});
					}
				}
			} else if (requestCode == 9002 && googleAccountName != null) {
				progressBar.setVisibility(View.VISIBLE);
				new GoogleTokenTask().execute(new String[]{googleAccountName});
			}
		}
	}


	/**
	 * Fetches a Google OAuth token in doInBackground on a worker thread, then hands it to
	 * onItemClick on the main thread through onPostExecute.
	 */
	class GoogleTokenTask extends AsyncTask {
		private GoogleTokenTask() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return fetchGoogleToken((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			onTokenFetched((String) o);
		}

		protected String fetchGoogleToken(String... params) {
			Account account = new Account(params[0], "com.google");
			// GoogleAuthUtil expects "oauth2:" followed by space-separated scopes.
			String scopes = "oauth2:profile email";

			String googleToken = null;
			try {
				googleToken = GoogleAuthUtil.getToken(getActivity().getApplicationContext(), account, scopes);
			} catch (IOException ex) {
			} catch (UserRecoverableAuthException ex) {
				// The recovery screen reports back with 9002, which starts a new GoogleTokenTask.
				// This task still returns null.
				startActivityForResult(ex.getIntent(), 9002);
			} catch (GoogleAuthException authEx) {
			}
			return googleToken;
		}

		protected void onTokenFetched(String googleToken) {
			super.onPostExecute(googleToken);
			// Type 2 marks a Google login.
			onItemClick(2, googleToken);
		}
	}


	private void onItemClick(int loginType, String token) {
		FragmentActivity activity = getActivity();
		// A fetch can finish after the fragment has detached; with no activity, no login is
		// started.
		if (activity != null) {
			progressBar.setVisibility(View.GONE);
			// The install reference may be missing, in which case null is passed on.
			String ref = getActivity().getSharedPreferences("yopInstallRef", Context.MODE_PRIVATE)
					.getString("refString", null);
			new SocialLoginTask(this, activity, loginType, token, ref, lastLocation).runRequest();
		}
	}

	@Override
	public void onSuccess(int callbackType, Bundle data) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Asks for a sync of user data and stats once the login has been accepted.
			YopSyncAdapter.requestUserAndStatsSync(activity, true, true);

			EventTracker.EventBuilder eventBuilder = new EventTracker.EventBuilder(getActivity())
					.setAction("Success").putProperty("From", 1);

			// Callback type 2 is tagged SignUp and type 1 Login, and both try to save a Smart Lock
			// credential. Any other type sends the event with no category and saves nothing.
			if (callbackType == 2) {
				requestSmartLockCredential();
				eventBuilder.setCategory("SignUp");
			} else if (callbackType == 1) {
				eventBuilder.setCategory("Login");
				requestSmartLockCredential();
			}

			eventBuilder.send();

			// loadMore tells the host that the login has finished.
			if (listener != null) {
				listener.loadMore();
			}
		}
	}

	@Override
	public void onError(int callbackType, String errorMessage) {
		FragmentActivity activity = getActivity();
		if (activity != null) {

			if (callbackType == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setNegativeButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// Duplicate and invalid usernames share one message; any code not listed gets the
				// generic registration error.
				switch (errorMessage) {
					case "DUPLICATE_EMAIL":
						builder.setMessage(getString(R.string.error_duplicate_email));
						break;
					case "DUPLICATE_USERNAME":
					case "INVALID_USERNAME":
						builder.setMessage(getString(R.string.error_duplicate_username));
						break;
					case "INVALID_EMAIL":
						builder.setMessage(getString(R.string.error_invalid_email_format));
						break;
					default:
						builder.setMessage(getString(R.string.error_ws_register));
						break;
				}
				builder.show();
			} else if (callbackType == 6) {
				// For type 6, the message "418" opens FacebookEmailFragment with the stored
				// Facebook token. Any other message clears the SDK's current token and shows the
				// message inside a social-login alert.
				if ("418".equalsIgnoreCase(errorMessage)) {
					// No fragment transaction is committed while the activity is finishing.
					if(!activity.isFinishing()) {
						String ref = activity.getSharedPreferences("yopInstallRef", Context.MODE_PRIVATE)
								.getString("refString", null);
						FacebookEmailFragment emailFragment = FacebookEmailFragment.newInstance(accessToken, ref, lastLocation);
						activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, emailFragment).addToBackStack((String) null).commit();
					}
				} else {
					AccessToken.setCurrentAccessToken(null);
					AppUpdateHelper.makeAlert(activity, String.format(getString(R.string.error_ws_social_login), errorMessage)).show();
				}
			} else {
				// Every other callback type gets the generic login error.
				AppUpdateHelper.makeAlert(activity, getString(R.string.error_ws_login)).show();
			}
		}
	}

	private void signInWithGoogle() {
		new EventTracker.EventBuilder(getActivity()).setCategory("Click").setAction("Google").send();
		if (signInClient != null) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
			// The result comes back to onActivityResult under 9001.
			startActivityForResult(signInIntent, 9001);
		}
	}


	public interface LoginListener {
		void loadMore();
	}

	/**
	 * Must be called before a successful login, or the Smart Lock credential is built from null
	 * values.
	 */
	public void setCredentials(String email, String password) {
		this.email = email;
		this.password = password;
	}

	private void requestSmartLockCredential() {
		// Nothing is saved when the client is not connected.
		if (credentialsClient.isConnected()) {
			Credential credential = new Credential.Builder(email)
					.setPassword(password)
					.build();

			Analytics.trackEvent(getActivity(), "PopUp", "SmartLock");
			Auth.CredentialsApi
					.save(credentialsClient, credential)
					.setResultCallback(new ResolvingResultCallbacks(getActivity(), 1) {

						@Override
						public void onSuccess(Result result) {
							onCredentialSaved((Status) result);
						}

						public void onCredentialSaved(Status status) {
						}

						@Override
						public void onUnresolvableFailure(Status status) {
						}
					});
		}
	}

	private void underlineText(TextView text) {
		Spannable content = new SpannableString(text.getText());
		// Underlines the whole text, from 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		text.setText(content);
	}

}
