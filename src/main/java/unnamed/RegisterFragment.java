/*
 * Email sign-up form that collects an email, a password and a gender from a spinner, then sends a
 * JSON body through UserRegistrationTask after a confirmation dialog. Fields are validated when
 * they lose focus and again on submit. The email is prefilled from the first device account whose
 * name matches Patterns.EMAIL_ADDRESS. When fine location permission is granted, onStart fetches
 * the last known location, which is added as coordinates if present at submit time. Results go to
 * the LoginFragment tagged "SignUp", which also receives the credentials, so that fragment must
 * already be in the host's fragment manager.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    /**
     * Assigned just before a request runs and set back to null as soon as runRequest returns.
     */
    private UserRegistrationTask registrationTask;
    private EditText emailInput;
    private TextInputEditText passwordInput;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    /**
     * Stays null until the spinner reports position 1 or 2; buildRegistrationJson refuses to build
     * a body while it is null.
     */
    private String gender = null;
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    private Spinner genderSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_register, container, false);

        // Update toolbar title
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_mail_login_tab_sign_up);
        }

        // Find views and register-necessary events
        emailInput = rootView.findViewById(R.id.etxt_mail);
        passwordInput = rootView.findViewById(R.id.etxt_password);
        Button submitRegister = rootView.findViewById(R.id.btn_done_registration);
        emailLayout = rootView.findViewById(R.id.txt_lyt_signup_mail);
        passwordLayout = rootView.findViewById(R.id.txt_lyt_signup_password);
        genderSpinner = rootView.findViewById(R.id.spinner_gender);

        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.gender_types_array,
                R.layout.spinner_bank_account);

        // The wrapper adds a nothing-selected row in front of the gender entries, which matches
        // the position checks in the listener below.
        final WrappedSpinnerAdapter spinnerAdapter = new WrappedSpinnerAdapter(genderAdapter,
                R.layout.gender_spinner_row_nothing_selected, getActivity());

        //Set adapter to spinner
        genderSpinner.setAdapter(spinnerAdapter);
        genderSpinner.setPrompt(getString(R.string.gender));
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 gives "M" and position 2 "F". Position 0 is the prompt row, which the
                // spinner reports at layout; it leaves gender null so the form still asks for it.
                if (genderSpinner.getSelectedItemPosition() == 1) {
                    gender = "M";
                } else if (position == 2) {
                    gender = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Must run after the fields are looked up, since every listener it installs uses
        // emailInput, passwordInput and their layouts.
        setupValidation();

        // Fill in the email
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        // Only the first matching account is used; with none, the field is left empty for the user
        // to fill in.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                emailInput.setText(possibleEmail);
                break;
            }
        }

        submitRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        // Keeps the keyboard open and resizes the window so the form stays visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here so it exists before onStart, the only method that queries it.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without fine location permission no lookup is made, lastLocation stays null and the body
        // gets no coordinates.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation()
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A failed task or a null result leaves lastLocation as it was.
                            if(task.isSuccessful() && task.getResult() != null) {
                                lastLocation = task.getResult();
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "SignUpManual");
    }

    private void setupValidation() {
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // On losing focus an empty field shows the mail icon and the empty error, an
                    // invalid address shows the format error, and a valid one disables the error.
                    if (TextUtils.isEmpty(emailInput.getText())) {
                        emailInput.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),R.drawable.icn_login_mail), null, null, null);
                        emailLayout.setError(getString(R.string.error_input_email_empty));
                        emailLayout.setErrorEnabled(true);
                    } else if (!AppUtils.isValidEmail(emailInput.getText().toString())) {
                        emailLayout.setError(getString(R.string.error_invalid_email_format));
                        emailLayout.setErrorEnabled(true);
                    } else {
                        emailLayout.setErrorEnabled(false);
                    }
                } else {

                    // Gaining focus removes the icon so it does not sit beside the text being
                    // typed.
                    emailInput.setCompoundDrawables(null, null, null, null);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(passwordInput.getText())) {
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),R.drawable.icn_login_passwd), null, null, null);
                    } else if(passwordInput.getText().length() < 6){
                        passwordLayout.setError(getString(R.string.error_password_length));
                        passwordLayout.setErrorEnabled(true);
                    } else{
                        passwordLayout.setError("");
                        passwordLayout.setErrorEnabled(false);
                    }
                } else {
                    passwordInput.setCompoundDrawables(null, null, null, null);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Only an Enter key-down submits, and only that event is reported as
                        // consumed; other keys keep their default handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            submitRegistration();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void submitRegistration() {
        final JSONObject body = buildRegistrationJson();

        // buildRegistrationJson returns null after showing its own error dialog, so no
        // confirmation is shown in that case.
        if (body != null) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage(String.format(getString(R.string.txt_dialog_confirm_mail), emailInput.getText().toString()));

            // On confirmation the LoginFragment tagged "SignUp" is looked up; it becomes the
            // task's callback and receives the typed email and password before the request starts.
            builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Analytics.trackEvent(getActivity(), "Click", "SignUpSubmit");
                    LoginFragment fragment = (LoginFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SignUp");
                    registrationTask = new UserRegistrationTask(fragment, getActivity(), body);
                    fragment.setCredentials(emailInput.getText().toString(), passwordInput.getText().toString());
                    registrationTask.runRequest();
                    // Set back to null as soon as runRequest returns.
                    registrationTask = null;
                }
            });
            builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining only closes the dialog, so the user can correct the address and
                    // submit again.
                    dialog.cancel();
                }
            });

            builder.show();
        }

    }

    private JSONObject buildRegistrationJson() {
        String password = passwordInput.getText().toString();
        String email = emailInput.getText().toString();
        JSONObject body = null;

        // Checks run in the order gender, password length, email format, and only the first
        // failure is shown; for example, a missing gender with a 3-character password reports only
        // the gender.
        if (gender == null) {
            AppUpdateHelper.buildErrorDialog(getActivity(), getString(R.string.error_input_gender)).show();
        } else if(password.length() < 6) {
            AppUpdateHelper.buildErrorDialog(getActivity(), getString(R.string.error_password_length)).show();
        } else if (!AppUtils.isValidEmail(email)) {
            AppUpdateHelper.buildErrorDialog(getActivity(), getString(R.string.error_invalid_email_format)).show();
        } else {
            body = new JSONObject();
            // The values put here are non-null strings and a boolean, so the ignored JSONException
            // does not drop any field.
            try {
                body.put("password", password);
                body.put("email", email);
                body.put("gender", gender);
                body.put("pre_register", true);
            } catch (JSONException ignore) { }

            // Coordinates are nested as an object with lat and lon keys, for example {"lat":
            // -23.5, "lon": -46.6}, and are added only when a location was found.
            if(lastLocation != null) {
                try {
                    JSONObject coordinates = new JSONObject();
                    coordinates.put("lat", lastLocation.getLatitude());
                    coordinates.put("lon", lastLocation.getLongitude());
                    body.put("coordinates", coordinates);
                } catch (JSONException ignore) {
                }
            }
        }

        return body;
    }
}
