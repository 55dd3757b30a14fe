/*
 * Builds the shipping-address and contact form that feeds a payment flow. The form is pre-filled
 * from a locally stored shipping-address row, and every field that already holds a stored value is
 * locked and greyed. When the stored state is empty, the state and city text fields are swapped
 * for spinners. Those spinners are filled through LocationTask results that arrive in onSuccess
 * with request code 10: the state list is requested with -1, then the city list for the chosen
 * state. Continue validates the fields, builds a JSON object and runs SendAddressTask. A
 * request-code-30 result selects the returned address on the PaymentObject and starts the activity
 * that the PaymentObject builds.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public class AddressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ApiTaskCallback {

    /**
     * onLoadFinished reads the cursor by position, so this order is a contract: 0 cep, 1 city, 2
     * neighbourhood, 3 state, 4 street, 5 number, 6 full_name, 7 email, 8 phone_contact.
     * Reordering or inserting a column shifts every read.
     */
    private static final String[] columns = {
            "cep",
            "city",
            "neighbourhood",
            "state",
            "street",
            "number",
            "full_name",
            "email",
            "phone_contact"
    };
    private EditText streetInput, cepInput, neighbourhoodInput, complementInput, stateInput, cityInput, numberInput;
    private EditText nameInput, emailInput, phoneInput;
    private Spinner stateSpinner, citySpinner;
    /**
     * A negative id means no row filter, so the loader matches every row and only the first one is
     * used. The same id is also passed to SendAddressTask.
     */
    private int addressId;
    /**
     * Resolved in onCreateView and applied to fields that were pre-filled and locked, which tells
     * them apart from editable ones.
     */
    private int grayColor;
    private PaymentObject paymentObject;

    /**
     * The arguments go into the Bundle so that a fragment recreated by the system gets them back
     * in onCreate.
     */
    public static AddressFragment newInstance(PaymentObject paymentObject, int addressId) {
        AddressFragment fragment = new AddressFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("payment_object", paymentObject);
        bundle.putInt("address_id", addressId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity; any other host fails this cast.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setActionBarTitle(R.string.enter_address);
        paymentObject = getArguments().getParcelable("payment_object");
        addressId = getArguments().getInt("address_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 is the only id that onCreateLoader builds a loader for.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_address, container, false);
        grayColor = ContextCompat.getColor(getActivity(), R.color.gray_606060);

        final TextInputLayout streetLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_street);
        final TextInputLayout numberLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_number);
        final TextInputLayout neighbourhoodLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_neighborhood);

        final TextInputLayout nameLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_name);
        final TextInputLayout emailLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_email);
        final TextInputLayout phoneLayout = (TextInputLayout) rootView.findViewById(R.id.txt_lyt_phone);

        streetInput = (EditText) rootView.findViewById(R.id.edit_street);
        numberInput = (EditText) rootView.findViewById(R.id.edit_number);
        complementInput = (EditText) rootView.findViewById(R.id.edit_additional_info);
        cepInput = (EditText) rootView.findViewById(R.id.edit_cep);
        neighbourhoodInput = (EditText) rootView.findViewById(R.id.edit_neighborhood);
        stateInput = (EditText) rootView.findViewById(R.id.edit_state);
        cityInput = (EditText) rootView.findViewById(R.id.edit_city);

        nameInput = (EditText) rootView.findViewById(R.id.edit_name);
        emailInput = (EditText) rootView.findViewById(R.id.edit_email);
        phoneInput = (EditText) rootView.findViewById(R.id.edit_phone);

        stateSpinner = (Spinner) rootView.findViewById(R.id.spinner_state);
        citySpinner = (Spinner) rootView.findViewById(R.id.spinner_city);

        // A state selection triggers the city request, with the adapter's item id used as the
        // state id. The call is made only when a row view is passed.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    loadCities(id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // This watcher and the two after it clear a field's error as soon as it has text. Emptying
        // the field again does not bring the error back; only Continue sets it again.
        streetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    streetLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    numberLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        neighbourhoodInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    neighbourhoodLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Email is checked when focus leaves the field. An empty field and a badly formatted
        // address get different messages, and a valid address clears the error.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(emailInput.getText())) {
                        emailLayout.setError(getString(R.string.error_empty_email_profile));
                        emailLayout.setErrorEnabled(true);
                    } else if (!AppUtils.isValidEmail((CharSequence) emailInput.getText().toString())) {
                        emailLayout.setError(getString(R.string.error_invalid_email_format));
                        emailLayout.setErrorEnabled(true);
                    } else {
                        emailLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        rootView.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each required field is checked without stopping at the first failure, so every
                // empty field shows its error in one pass. Here only emptiness is checked for
                // email, since format is handled on focus loss.
                boolean hasErrors = false;
                if (TextUtils.isEmpty(streetInput.getText())) {
                    streetLayout.setError(getString(R.string.required_field));
                    streetLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(numberInput.getText())) {
                    numberLayout.setError(getString(R.string.required_field));
                    numberLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(neighbourhoodInput.getText())) {
                    neighbourhoodLayout.setError(getString(R.string.required_field));
                    neighbourhoodLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(nameInput.getText())) {
                    nameLayout.setError(getString(R.string.required_field));
                    nameLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(emailInput.getText())) {
                    emailLayout.setError(getString(R.string.required_field));
                    emailLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                if (TextUtils.isEmpty(phoneInput.getText())) {
                    phoneLayout.setError(getString(R.string.required_field));
                    phoneLayout.setErrorEnabled(true);
                    hasErrors = true;
                }

                // A spinner adapter exists only in spinner mode. The selected state and city are
                // then copied into the hidden text inputs, so the JSON below reads one source in
                // both modes.
                if (stateSpinner.getAdapter() != null) {
                    stateInput.setText((String) stateSpinner.getSelectedItem());
                    cityInput.setText((String) citySpinner.getSelectedItem());
                }

                if (!hasErrors) {
                    // The JSON keys differ from the store columns, for example the complement goes
                    // under "comments" and the contact fields use the "_contact" suffix. The
                    // complement is not required.
                    final JSONObject addressObject = new JSONObject();
                    try {
                        addressObject.put("street", streetInput.getText().toString());
                        addressObject.put("number", numberInput.getText().toString());
                        addressObject.put("cep", cepInput.getText().toString());
                        addressObject.put("neighbourhood", neighbourhoodInput.getText().toString());
                        addressObject.put("state", stateInput.getText().toString());
                        addressObject.put("city", cityInput.getText().toString());
                        addressObject.put("comments", complementInput.getText().toString());
                        addressObject.put("name_contact", nameInput.getText().toString());
                        addressObject.put("email_contact", emailInput.getText().toString());
                        addressObject.put("phone_contact", phoneInput.getText().toString());

                        // The fragment passes itself as the callback, so the task's outcome comes
                        // back through onSuccess or onError.
                        SendAddressTask task = new SendAddressTask(AddressFragment.this, getActivity(), addressObject, addressId);
                        task.execute();
                    } catch (JSONException e) {
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query is re-run on every resume, so the form is refilled and re-locked from the
        // current stored row.
        getLoaderManager().restartLoader(0, null, this);
        Analytics.trackScreen(this, "AddressSent");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is built by string concatenation from the int. For example, addressId 7
        // gives "_id = 7", and -1 gives a null selection that matches all rows.
        final String selection = addressId >= 0 ? "_id = " + addressId : null;
        Loader<Cursor> loader = null;
        // Any other loader id yields null.
        if (id == 0) {
            loader = new CursorLoader(getActivity(), DataContract.ShippingAddress.contentUri, columns, selection, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Only the first row is used; an empty cursor leaves the form as the user left it.
        if (data != null && data.moveToFirst()) {
            if (cursorLoader.getId() == 0) {
                // Number is pre-filled only when street is too. A stored number without a street
                // leaves both fields editable.
                final String street = data.getString(4);
                final String number = data.getString(5);
                if (!TextUtils.isEmpty(street)) {
                    streetInput.setText(street);
                    streetInput.setEnabled(false);
                    streetInput.setTextColor(grayColor);
                    if (!TextUtils.isEmpty(number)) {
                        numberInput.setText(number);
                        numberInput.setEnabled(false);
                        numberInput.setTextColor(grayColor);
                    }
                }

                // Unlike the other fields, CEP is written and disabled whatever its stored value
                // is, even an empty one.
                cepInput.setText(data.getString(0));
                cepInput.setEnabled(false);

                final String neighbourhood = data.getString(2);
                if (!TextUtils.isEmpty(neighbourhood)) {
                    neighbourhoodInput.setText(neighbourhood);
                    neighbourhoodInput.setEnabled(false);
                    neighbourhoodInput.setTextColor(grayColor);
                }

                // An empty state switches to spinner mode. The state list is requested only while
                // the spinner has no adapter, so the re-query on each resume does not refetch it.
                final String state = data.getString(3);
                if (TextUtils.isEmpty(state)) {
                    if (stateSpinner.getAdapter() == null) {
                        final LocationTask locationTask = new LocationTask(this, getActivity(), -1);
                        locationTask.execute();
                    }
                    stateInput.setVisibility(View.GONE);
                    cityInput.setVisibility(View.GONE);
                    citySpinner.setVisibility(View.VISIBLE);
                    stateSpinner.setVisibility(View.VISIBLE);
                } else {
                    stateInput.setText(state);
                    stateInput.setTextColor(grayColor);
                    final String city = data.getString(1);
                    if (!TextUtils.isEmpty(city)) {
                        cityInput.setText(city);
                        cityInput.setTextColor(grayColor);
                    }
                    stateInput.setEnabled(false);
                    cityInput.setEnabled(false);
                }

                // Name, email and phone follow the same rule: a non-empty stored value is written,
                // locked and greyed, and an empty one leaves the field editable.
                final String fullName = data.getString(6);
                if (!TextUtils.isEmpty(fullName)) {
                    nameInput.setText(fullName);
                    nameInput.setEnabled(false);
                    nameInput.setTextColor(grayColor);
                }

                final String email = data.getString(7);
                if (!TextUtils.isEmpty(email)) {
                    emailInput.setText(email);
                    emailInput.setEnabled(false);
                    emailInput.setTextColor(grayColor);
                }
                final String phone_contact = data.getString(8);
                if (!TextUtils.isEmpty(phone_contact)) {
                    phoneInput.setText(phone_contact);
                    phoneInput.setEnabled(false);
                    phoneInput.setTextColor(grayColor);
                }

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        // Results that arrive after the fragment has left its activity are dropped.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (requestCode) {
                case 10:
                    final List<CodeLabel> locations = data.getParcelableArrayList("locations");
                    // A "state" value of -1 marks the state list, matching the -1 request in
                    // onLoadFinished. Any other value is the city list for that state.
                    if (data.getLong("state") == -1) {
                        final BankAccountAdapter bankAccountAdapter = new BankAccountAdapter(activity, locations, false);
                        bankAccountAdapter.setDropDownViewResource(R.layout.spinner_bank_account);
                        stateSpinner.setAdapter(bankAccountAdapter);
                        bankAccountAdapter.notifyDataSetChanged();
                        // Cities for the first state are loaded at once so the city spinner is not
                        // left empty. This relies on the list holding at least one location.
                        long selected_id = locations.get(0).getCode();
                        loadCities(selected_id);
                    } else {
                        final BankAccountAdapter bankAccountAdapter = new BankAccountAdapter(activity, locations, false);
                        bankAccountAdapter.setDropDownViewResource(R.layout.spinner_bank_account);
                        citySpinner.setAdapter(bankAccountAdapter);
                    }
                    break;
                case 30:
                    // Code 30 carries the saved address id. Selection on the PaymentObject is
                    // asynchronous, and the next screen is started only from onReady.
                    final int address_id = data.getInt("address_id");
                    paymentObject.selectShippingAddress(getActivity(), address_id, new PaymentObject.ItemShareCallback() {
                        @Override
                        public void onReady() {
                            startActivity(paymentObject.buildIntent(getActivity()));
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onError(int requestCode, String error) {

    }

    /**
     * Requests the locations for the given state id; the result returns to onSuccess under request
     * code 10.
     */
    private void loadCities(long id) {
        final LocationTask locationTask1 = new LocationTask(this, getActivity(), id);
        locationTask1.execute();
    }
}
