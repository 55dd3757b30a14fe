/*
 * Collects, masks and checks bank account details in a form, then sends them as JSON through
 * BankAccountTask. The intent extra edit_mode picks one of two paths. Editing runs cursor loader 0
 * over the stored bank row, fills the form and locks the holder and address fields. Creating runs
 * loader 1 over the last shipping address, and LocationTask fetches state and city lists that come
 * back in onSuccess as request 10. Picking a bank sets bank, agencyCounter and accountCounter,
 * which the watchers, validators and onClickSave read later; a save comes back as request 15.
 */
package com.branobex.yop.activities;
import android.support.v4.content.CursorLoader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BankAccountAdapter;
import unnamed.BankAccountTask;
import unnamed.BankCatalog;
import unnamed.BaseActivity;
import unnamed.ApiUrls;
import unnamed.CodeLabel;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import unnamed.LocationTask;
import android.support.v4.content.Loader;
import unnamed.AppUtils;
import unnamed.R;
import unnamed.ApiTaskCallback;
import unnamed.WrappedSpinnerAdapter;
import unnamed.DataContract;
import unnamed.ZipCodeLookupTask;

/**
 * Receives the two cursor loaders' results through LoaderCallbacks and the network tasks' results
 * through ApiTaskCallback.
 */
public class AddBankActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ApiTaskCallback {
    private TextView txtFormatBank;
    private TextView txtBankType;
    private TextView txtTypeEntity;
    private EditText etxtPhone, edit_state, etxtAddress,
            edit_city, etxtOperationNumber, etxtCep;
    private EditText etxtAgencyNumber, etxtAccountNumber;
    private TextView alertAgency;
    private TextView alertAccount;
    private TextInputLayout lytAgencyNumber, lytAccountNumber, lytTxtCnpj, lytTxtCpf, lytTxtCep, lytTxtOperationNumber;
    private TextView alertCnpj;
    private TextView alertCpf;
    private TextView alertOperation;
    private Spinner spinnerWithdrawBank, spinnerAccountType, spinnerWithdrawState, spinnerEntityType, spinnerCity;
    private EditText etxtHolderType, etxtWithdrawCpf, etxtWithdrawCnpj, etxtWithdways,
            etxtWithdrawComplement, etxtWithdrawNumber;

    private boolean fromEditBank;
    private ViewGroup lyt_cpf;
    private ViewGroup lyt_cnpj;
    private ViewGroup lyt_account_name;
    private ViewGroup lyt_company_name;
    private TextInputLayout lytAccountName;
    /**
     * Maximum lengths of the agency and account inputs, counting the dash the watchers insert.
     * These defaults apply until a bank is picked, and banks outside the switch keep whatever
     * values were set last.
     */
    private int agencyCounter = 6, accountCounter = 13;
    private ArrayAdapter<String> adapterBanks;
    /**
     * Name of the selected bank, empty until one is picked; the account watcher, the validators
     * and updateAccountFormat compare against it.
     */
    private String bank = "";
    /**
     * Spinner position of the last bank applied; -1 means none yet, so the first applied selection
     * (such as the edit-mode prefill) does not clear fields already filled.
     */
    private int lastPosition = -1;

    /*
     * Loader projections
     */
    private static final String[] BANK_PROJECTION = new String[]{
            "bank._id",
            "bank.bank_name",
            "bank.bank_account_number",
            "bank.type",
            "bank.address",
            "bank.bank_agency_number",
            "bank.business_document_number",
            "bank.company_name",
            "bank.location_city",
            "bank.location_state",
            "bank.person_name",
            "bank.person_type",
            "bank.personal_document_number",
            "bank.phone",
            "bank.zip_code"
    };
    /**
     * Column order is city, state, street; onLoadFinished reads them by index 0, 1 and 2.
     */
    private static final String[] LOCATION_PROJECTION = new String[]{
            "city",
            "state",
            "street"
    };
      /**
       * Supplies BaseActivity with a fixed identifier for this screen.
       */
      @Override
    protected String getScreenName() {
        return "AddBankAccount";
    }

    /**
     * Binds views, sets up the mode-specific loader, and attaches all spinner, mask, validation
     * and save listeners; the listeners read the shared bank and counter fields at event time, not
     * at setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank);
        // Deletes ShippingAddress rows through the content provider with no selection, before
        // either loader is started.
        getContentResolver().delete(DataContract.ShippingAddress.CONTENT_URI, null, null);

        /** Bind interface stuff **/
        fromEditBank = getIntent().getBooleanExtra("edit_mode", false);
        // The mode decides the title here; onBackPressed uses a different string for the create
        // case.
        final int title = (fromEditBank ? R.string.edit_account : R.string.new_account);
        setActionBarTitle(title);


        /** Bind interface views **/
        etxtCep = (EditText) findViewById(R.id.etxt_cep);
        etxtWithdrawNumber = (EditText) findViewById(R.id.etxt_withdraw_number);
        etxtOperationNumber = (EditText) findViewById(R.id.etxt_operation_number);
        etxtAccountNumber = (EditText) findViewById(R.id.etxt_withdraw_account_number);
        etxtAgencyNumber = (EditText) findViewById(R.id.etxt_withdraw_agency_number);
        spinnerWithdrawBank = (Spinner) findViewById(R.id.spinner_withdraw_bank);
        spinnerAccountType = (Spinner) findViewById(R.id.spinner_account_type);
        etxtPhone = (EditText) findViewById(R.id.etxt_withdraw_phone);
        spinnerWithdrawState = (Spinner) findViewById(R.id.spinner_withdraw_state);
        spinnerCity = (Spinner) findViewById(R.id.etxt_withdraw_city);
        spinnerEntityType = (Spinner) findViewById(R.id.spinner_entity_type);
        etxtAddress = (EditText) findViewById(R.id.etxt_withdraw_address);
        etxtWithdrawCpf = (EditText) findViewById(R.id.etxt_withdraw_cpf);
        etxtHolderType = (EditText) findViewById(R.id.etxt_withdraw_person_name);
        etxtWithdrawCnpj = (EditText) findViewById(R.id.etxt_withdraw_cnpj);
        etxtWithdways = (EditText) findViewById(R.id.etxt_withdraw_company_name);
        edit_state = (EditText) findViewById(R.id.edit_state);
        edit_city = (EditText) findViewById(R.id.edit_city);
        etxtWithdrawComplement = (EditText) findViewById(R.id.etxt_withdraw_complement);
        lytAgencyNumber = (TextInputLayout) findViewById(R.id.lyt_withdraw_agency_number);
        lytAccountNumber = (TextInputLayout) findViewById(R.id.lyt_txt_account_number);
        lytTxtOperationNumber = (TextInputLayout) findViewById(R.id.lyt_txt_operation_number);
        txtFormatBank = (TextView) findViewById(R.id.txt_helper_bank);
        txtBankType = (TextView) findViewById(R.id.txt_helper_account_type);
        txtTypeEntity = (TextView) findViewById(R.id.txt_helper_entity_type);
        alertAgency = (TextView) findViewById(R.id.txt_alert_agency);
        alertAccount = (TextView) findViewById(R.id.txt_alert_account);
        lytAccountName = (TextInputLayout) findViewById(R.id.lyt_txt_person_name);
        lytTxtCnpj = (TextInputLayout) findViewById(R.id.lyt_txt_withdraw_cnpj);
        alertCnpj = (TextView) findViewById(R.id.txt_alert_cnpj);
        lytTxtCpf = (TextInputLayout) findViewById(R.id.lyt_txt_withdraw_cpf);
        alertCpf = (TextView) findViewById(R.id.txt_alert_cpf);
        alertOperation = (TextView) findViewById(R.id.txt_alert_operation);
        lytTxtCep = (TextInputLayout) findViewById(R.id.lyt_etxt_cep);

        lyt_company_name = (ViewGroup) findViewById(R.id.lyt_account_company_name);
        lyt_cnpj = (ViewGroup) findViewById(R.id.lyt_account_cnpj);
        lyt_account_name = (ViewGroup) findViewById(R.id.lyt_person_name);
        lyt_cpf = (ViewGroup) findViewById(R.id.lyt_cpf);

        /** Disable views if editing bank **/
        if (fromEditBank) {
            // In edit mode the state and city spinners, street number and complement are hidden
            // and the stored city and state show as plain text. Holder and address fields are
            // locked because an edit save sends only type, number, agency and name.
            spinnerWithdrawState.setVisibility(View.GONE);
            spinnerCity.setVisibility(View.GONE);
            findViewById(R.id.lyt_txt_withdraw_number).setVisibility(View.GONE);
            findViewById(R.id.lyt_txt_withdraw_complement).setVisibility(View.GONE);
            spinnerEntityType.setEnabled(false);

            edit_city.setVisibility(View.VISIBLE);
            edit_state.setVisibility(View.VISIBLE);

            findViewById(R.id.divider_1).setVisibility(View.GONE);
            findViewById(R.id.divider_2).setVisibility(View.GONE);

            disableField(etxtPhone);
            disableField(etxtCep);
            disableField(etxtAddress);
            disableField(etxtHolderType);
            disableField(etxtWithdrawCnpj);
            disableField(etxtWithdways);
            disableField(etxtWithdrawCpf);
            disableField(edit_city);
            disableField(edit_state);
            // Loader 0 reads the stored bank row; onLoadFinished fills the form from it.
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            // Loader 1 reads the last shipping address, and a LocationTask with state -1 asks for
            // the state list, which onSuccess recognises by that same -1.
            getSupportLoaderManager().initLoader(1, null, this);
            new LocationTask(this, this, -1).execute();
            //Show the add bank account dialog.
            final Dialog popup = new Dialog(this);
            // Intro dialog shown only when creating; both its continue button and close icon just
            // dismiss it.
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popup.setContentView(R.layout.dialog_add_bank_account);
            Button btnSave = (Button) popup.findViewById(R.id.btn_continue);
            ImageView close = (ImageView) popup.findViewById(R.id.close);
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            popup.show();
        }

        // Each spinner is wrapped with a nothing-selected layout, and the code treats position 0
        // as that placeholder row, so adapter index n appears at spinner position n + 1.
        adapterBanks = new ArrayAdapter<>(this, R.layout.spinner_bank_account, BankCatalog.BANK_NAMES);
        adapterBanks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerWithdrawBank.setAdapter(
                new WrappedSpinnerAdapter(adapterBanks, R.layout.bank_type_nothing_selected, this));

        // Account type choices come from a resource array; onClickSave maps the chosen label to
        // SAVINGS or CHECKING.
        ArrayAdapter<CharSequence> adapterBankAccount = ArrayAdapter.createFromResource(this,
                R.array.array_account_type, R.layout.spinner_bank_account);

        spinnerAccountType.setAdapter(new WrappedSpinnerAdapter(adapterBankAccount, R.layout.bank_type_nothing_selected, this));
        spinnerAccountType.setPrompt(getString(R.string.type_account));

        // Entity type choices; the entity listener uses positions 1 and 2 to switch between the
        // individual and company field groups.
        ArrayAdapter<CharSequence> adapterUserEntity = ArrayAdapter.createFromResource(this,
                R.array.array_entity_type, R.layout.spinner_bank_account);
        spinnerEntityType.setAdapter(new WrappedSpinnerAdapter(adapterUserEntity, R.layout.bank_type_nothing_selected, this));
        spinnerEntityType.setPrompt(getString(R.string.type_entity));

        // Every real state pick in create mode asks for that state's cities, and onSuccess loads
        // them into spinnerCity.
        spinnerWithdrawState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null view is skipped, and so is edit mode, where the spinners are hidden.
                if (view != null && !fromEditBank) {
                    loadLocations(id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Applies the selected bank's input rules: agency and account lengths, hints, and whether
        // the operation field shows.
        spinnerWithdrawBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (view != null) {


                    // Position 0 is the placeholder, so any greater position is a real bank.
                    if (spinnerWithdrawBank.getSelectedItemPosition() > 0) {

                        // Re-selecting the same bank changes nothing, so typed values survive.
                        if (lastPosition != position) {
                            txtFormatBank.setVisibility(View.VISIBLE);
                            // Switching from one bank to another clears agency, account, operation
                            // and account type, because their formats differ between banks.
                            if (lastPosition != -1) {
                                etxtAgencyNumber.setText("");
                                txtBankType.setVisibility(View.GONE);
                                spinnerAccountType.setSelection(0);
                                etxtOperationNumber.setText("");
                                etxtAccountNumber.setText("");

                            }
                            lastPosition = position;

                            // bank has to be set before the switch, since updateAccountFormat
                            // checks it to choose the hint.
                            bank = (String) spinnerWithdrawBank.getSelectedItem();

                            // Each case sets the agency length (4 or 6) and the account length
                            // with a sample shown in the hint. Only Caixa Econômica shows the
                            // operation number, which onClickSave then requires and prepends to
                            // the account number.
                            switch (bank) {

                                case "Itaú":
                                    // Itaú: 4-character agency and a 7-character account such as
                                    // 99999-D, so the watcher puts the dash after the fifth digit.
                                    updateAgencyFormat(4);
                                    updateAccountFormat(7, "99999-D");
                                    lytTxtOperationNumber.setVisibility(View.GONE);
                                    break;
                                case "Banco do Brasil":
                                    updateAgencyFormat(6);
                                    updateAccountFormat(9, "999999999");
                                    lytTxtOperationNumber.setVisibility(View.GONE);
                                    break;
                                case "Santander":
                                    updateAgencyFormat(4);
                                    updateAccountFormat(10, "99999999-D");
                                    lytTxtOperationNumber.setVisibility(View.GONE);
                                    break;
                                case "Caixa Econômica":
                                    updateAgencyFormat(4);
                                    lytTxtOperationNumber.setVisibility(View.VISIBLE);
                                    updateAccountFormat(10, "99999999-D");
                                    break;
                                case "Bradesco":
                                    updateAgencyFormat(6);
                                    updateAccountFormat(9, "999999999");
                                    lytTxtOperationNumber.setVisibility(View.GONE);
                                    break;
                                case "HSBC":
                                    updateAgencyFormat(4);
                                    updateAccountFormat(8, "999999-D");
                                    lytTxtOperationNumber.setVisibility(View.GONE);
                                    break;
                                default:
                                    break;
                            }
                            // Setting the same text again runs the account watcher under the new
                            // limit; with Santander (limit 10), a stored 123456789 becomes
                            // 12345678-9.
                            etxtAccountNumber.setText(etxtAccountNumber.getText().toString());
                        }


                    } else {
                        ((TextView) view.findViewById(android.R.id.text1))
                                .setText(getString(R.string.bank));
                        txtFormatBank.setVisibility(View.GONE);
                        // The placeholder restores the generic hints and hides the operation
                        // field, but the counters keep their last values.
                        lytAccountNumber.setHint(String.format(ApiUrls.brazilLocale,
                                getString(R.string.format_account_digit), "99999999-D"));
                        lytAgencyNumber.setHint(getString(R.string.format_agency_digit));
                        lytTxtOperationNumber.setVisibility(View.GONE);
                    }

                    // The agency limit only takes effect here, after updateAgencyFormat has stored
                    // it. With a limit of 4 the filter stops input at four characters, so the
                    // agency watcher never adds its dash.
                    lytAgencyNumber.setCounterMaxLength(agencyCounter);
                    etxtAgencyNumber.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(agencyCounter)});


                    // Banco do Brasil gets no length limit and no counter. The account watcher
                    // also skips that bank, so no dash is inserted.
                    if (!("Banco do Brasil".equals(bank))) {
                        // Other banks get a counter and a length filter matching accountCounter;
                        // the alert loses its top padding because the counter row takes that
                        // space.
                        lytAccountNumber.setCounterMaxLength(accountCounter);
                        etxtAccountNumber.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(accountCounter)});
                        alertAccount.setPadding(0, 0, 0, 0);
                        lytAccountNumber.setCounterEnabled(true);
                    } else {
                        // An empty filter array removes any length limit left by an earlier bank.
                        etxtAccountNumber.setFilters(new InputFilter[0]);
                        lytAccountNumber.setCounterEnabled(false);
                        alertAccount.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_top_bank_alert), 0, 0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        /*
         * Mask of fields
         */



        etxtAgencyNumber.addTextChangedListener(new TextWatcher() {
            // setText inside afterTextChanged runs this watcher again; formatting makes that
            // nested call only reset the flag. deleting records whether the last edit removed
            // characters, so backspacing over the dash does not put it back.
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Dashes are stripped before the length check, so the mask is rebuilt from digits
                // alone, for example 12345 becomes 1234-5 under a 6-character limit.
                String str = s.toString().replaceAll("-", "");

                if (!formatting) {
                    if (!deleting) {

                        if (str.length() >= 5) {
                            formatting = true;
                            str = str.substring(0, 4) + "-" + str.substring(4);
                            etxtAgencyNumber.setText(str);
                            etxtAgencyNumber.setSelection(etxtAgencyNumber.getText().length());
                        }
                    }
                } else {
                    formatting = false;

                }
            }
        });

        // Checks the agency only when focus leaves. Failure shows an error and hides the alert
        // text; success clears the error and shows the alert.
        etxtAgencyNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (!(AppUtils.isValidAgency(bank,etxtAgencyNumber.getText().toString()))) {
                        lytAgencyNumber.setErrorEnabled(true);
                        lytAgencyNumber.setError(getString(R.string.error_format));
                        alertAgency.setVisibility(View.GONE);
                    } else {
                        lytAgencyNumber.setErrorEnabled(false);
                        lytAgencyNumber.setError("");
                        alertAgency.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The dash goes before the last digit: once the stripped text reaches accountCounter - 1
        // characters, it is split at accountCounter - 2. With the default 13, twelve digits
        // 123456789012 become 12345678901-2, exactly 13 characters.
        etxtAccountNumber.addTextChangedListener(new TextWatcher() {
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Banco do Brasil is left unmasked, which matches its missing length filter and
                // counter.
                if (!("Banco do Brasil".equals(bank))) {
                    String str = s.toString().replaceAll("-", "");
                    if (!formatting) {

                        if (!deleting) {
                            if (str.length() >= accountCounter - 1) {
                                formatting = true;
                                str = str.substring(0, accountCounter - 2) + "-" + str.substring(accountCounter - 2);
                                etxtAccountNumber.setText(str);
                                etxtAccountNumber.setSelection(etxtAccountNumber.getText().length());
                            }
                        }
                    } else {
                        formatting = false;

                    }
                }
            }
        });
        // Checks the account with the current bank when focus leaves; it shows an error or the
        // alert the same way as the agency check.
        etxtAccountNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!(AppUtils.isValidAccount(bank,etxtAccountNumber.getText().toString()))) {
                        lytAccountNumber.setErrorEnabled(true);
                        lytAccountNumber.setError(getString(R.string.error_format));
                        alertAccount.setVisibility(View.GONE);
                    } else {
                        lytAccountNumber.setErrorEnabled(false);
                        lytAccountNumber.setError("");
                        alertAccount.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // An empty operation passes here, and so does text that AppUtils.matchesPattern accepts
        // for [0-9]{3}; onClickSave separately requires the field for Caixa Econômica.
        etxtOperationNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!(etxtOperationNumber.getText().toString().length()>0) || AppUtils.matchesPattern("[0-9]{3}", etxtOperationNumber.getText().toString())) {
                        lytTxtOperationNumber.setErrorEnabled(false);
                        lytTxtOperationNumber.setError("");
                        alertOperation.setVisibility(View.VISIBLE);
                    } else {
                        lytTxtOperationNumber.setErrorEnabled(true);
                        lytTxtOperationNumber.setError(getString(R.string.error_format));
                        alertOperation.setVisibility(View.GONE);
                    }
                }
            }
        });


        // A real account type shows its helper; the placeholder hides it and rewrites the row text
        // to the prompt.
        spinnerAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (spinnerAccountType.getSelectedItemPosition() > 0) {
                    txtBankType.setVisibility(View.VISIBLE);
                } else {
                    txtBankType.setVisibility(View.GONE);
                    ((TextView) view.findViewById(android.R.id.text1))
                            .setText(getString(R.string.type_account));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });



        // The watcher subclasses PhoneNumberFormattingTextWatcher but overrides all three
        // callbacks without calling super, so only the masking below runs. Typing 11 gives (11) ,
        // then 119 gives (11) 9, and each non-deleting edit rewraps the first two digits while
        // there are 2 to 11 digits.
        etxtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString().replaceAll("[^\\d]", "");

                if (!formatting) {
                    if (!deleting) {

                        if (str.length() >= 2 && str.length() < (11 + 1)) {
                            formatting = true;

                            str = "(" + str.substring(0, 2) + ") " + str.substring(2);
                            etxtPhone.setText(str);
                            etxtPhone.setSelection(etxtPhone.getText().length());
                        }
                    }
                } else
                    formatting = false;
            }
        });


        // Position 1 shows only the person name and document fields, under a full-name hint.
        // Position 2 adds the company name and business document, under a responsible-person hint.
        // The placeholder only resets the row text and leaves the groups as they were.
        spinnerEntityType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (spinnerEntityType.getSelectedItemPosition() == 1) {
                    txtTypeEntity.setVisibility(View.VISIBLE);
                    lyt_company_name.setVisibility(View.GONE);
                    lyt_cnpj.setVisibility(View.GONE);
                    lyt_account_name.setVisibility(View.VISIBLE);
                    lyt_cpf.setVisibility(View.VISIBLE);
                    lytAccountName.setHint(getString(R.string.holder_fullname));
                } else if (spinnerEntityType.getSelectedItemPosition() == 2) {
                    txtTypeEntity.setVisibility(View.VISIBLE);
                    lyt_company_name.setVisibility(View.VISIBLE);
                    lyt_cnpj.setVisibility(View.VISIBLE);
                    lyt_account_name.setVisibility(View.VISIBLE);
                    lyt_cpf.setVisibility(View.VISIBLE);
                    lytAccountName.setHint(getString(R.string.full_name_responsible));
                } else {
                    txtTypeEntity.setVisibility(View.GONE);
                    ((TextView) view.findViewById(android.R.id.text1))
                            .setText(getString(R.string.type_entity));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Validates the text with its / and - separators still in place, unlike the CPF check,
        // which strips non-digits first.
        etxtWithdrawCnpj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!(AppUtils.isValidCnpj(etxtWithdrawCnpj.getText().toString()))) {

                        lytTxtCnpj.setError(getString(R.string.error_format));
                        lytTxtCnpj.setErrorEnabled(true);
                        alertCnpj.setVisibility(View.GONE);
                    } else {
                        lytTxtCnpj.setError("");
                        lytTxtCnpj.setErrorEnabled(false);
                        alertCnpj.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Unlike the other masks, this one keeps the separators already typed and works from raw
        // length. At 8 or 9 characters it inserts / after the eighth; at 13 or 14 it inserts -
        // after the thirteenth. For example, 11222333 becomes 11222333/, and after four more
        // digits 11222333/0001 becomes 11222333/0001-.
        etxtWithdrawCnpj.addTextChangedListener(new TextWatcher() {
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!formatting) {
                    if (!deleting) {


                        //insert the separators once 8 or more characters are typed
                        if (str.length() >= 8 && !deleting) {

                            if ((str.length() == 13 || str.length() == 14) && !deleting) {

                                formatting = true;

                                str = str.substring(0, 13) + "-" + str.substring(13);

                                etxtWithdrawCnpj.setText(str);
                                etxtWithdrawCnpj.setSelection(etxtWithdrawCnpj.getText().length());
                            } else if ((str.length() == 8 || str.length() == 9)) {

                                formatting = true;

                                str = str.substring(0, 8) + "/" + str.substring(8);

                                etxtWithdrawCnpj.setText(str);
                                etxtWithdrawCnpj.setSelection(etxtWithdrawCnpj.getText().length());
                            }
                        }
                    }

                } else
                    formatting = false;


            }
        });

        // Only digits are passed to isValidCpf, so the dash from the mask does not affect
        // validation.
        etxtWithdrawCpf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String cpfText = etxtWithdrawCpf.getText().toString();
                    cpfText = cpfText.replaceAll("[^\\d]", "");

                    if (!(AppUtils.isValidCpf(cpfText))) {
                        lytTxtCpf.setError(getString(R.string.error_format));
                        lytTxtCpf.setErrorEnabled(true);
                        alertCpf.setVisibility(View.GONE);
                    } else {
                        lytTxtCpf.setError("");
                        lytTxtCpf.setErrorEnabled(false);
                        alertCpf.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Puts a dash after the ninth digit: 1234567890 becomes 123456789-0. onClickSave removes
        // it again and, when creating, expects 11 characters.
        etxtWithdrawCpf.addTextChangedListener(new TextWatcher() {
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString().replaceAll("-", "");

                if (!formatting) {
                    if (!deleting) {

                        if (str.length() >= 9) {
                            formatting = true;
                            str = str.substring(0, 9) + "-" + str.substring(9);
                            etxtWithdrawCpf.setText(str);
                            etxtWithdrawCpf.setSelection(etxtWithdrawCpf.getText().length());
                        }
                    }
                } else {
                    formatting = false;

                }
            }
        });

        // Works on digits only. With 6 to 8 digits it inserts a dash after the fifth (123456
        // becomes 12345-6); longer input is left as is.
        etxtCep.addTextChangedListener(new TextWatcher() {
            private boolean formatting, deleting;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = count > after;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString().replaceAll("[^\\d]", "");

                if (!formatting) {
                    if (!deleting) {

                        if (str.length() >= 6 && str.length() < 8 + 1) {
                            formatting = true;

                            str = str.substring(0, 5) + "-" + str.substring(5);
                            etxtCep.setText(str);
                            etxtCep.setSelection(etxtCep.getText().length());
                        }
                    }
                } else {
                    formatting = false;

                }
            }
        });

        // A 9-character value (five digits, dash, three digits) passes and starts a
        // ZipCodeLookupTask on the digits alone, with the result returning through this activity's
        // callback methods. Any other length shows a format error.
        etxtCep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String str = etxtCep.getText().toString();

                if (!hasFocus) {
                    if (str.length() == 9) {
                        lytTxtCep.setErrorEnabled(false);
                        lytTxtCep.setError("");
                        new ZipCodeLookupTask(AddBankActivity.this, AddBankActivity.this, str.replace("-", "")).execute();
                    } else {
                        lytTxtCep.setErrorEnabled(true);
                        lytTxtCep.setError(getString(R.string.error_format));
                    }
                }
            }
        });

        // The save button always goes through onClickSave's checks before any request is sent.
        findViewById(R.id.btn_pay_offer_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onClickSave();
            }
        });
    }


    /**
     * Stores the agency limit, which the bank listener applies to the input afterwards; 4 selects
     * the plain agency hint and anything else the hint with a check digit.
     */
    private void updateAgencyFormat(int agencySize) {
        agencyCounter = agencySize;
        if (agencySize == 4) {
            lytAgencyNumber.setHint(getString(R.string.format_agency));
        } else {
            lytAgencyNumber.setHint(getString(R.string.format_agency_digit));
        }
    }

    /**
     * Stores the account limit and builds the hint with the sample through String.format in
     * ApiUrls.brazilLocale, using a separate format string for Banco do Brasil; bank must already
     * be set.
     */
    private void updateAccountFormat(int accountSize, String accountExample) {
        accountCounter = accountSize;
        if (("Banco do Brasil".equals(bank))) {
            lytAccountNumber.setHint(String.format(ApiUrls.brazilLocale, getString(R.string.format_account_banco_brasil), accountExample));
        } else {
            lytAccountNumber.setHint(String.format(ApiUrls.brazilLocale, getString(R.string.format_account_digit), accountExample));
        }
    }

    /**
     * Greys out and disables a field so edit mode can display stored values without letting them
     * change.
     */
    private void disableField(EditText field) {
        field.setEnabled(false);
        field.setTextColor(ContextCompat.getColor(this, R.color.gray_ccc));
    }


    /**
     * Re-runs the loader chosen in onCreate each time the screen resumes, so onLoadFinished fills
     * the fields again from current data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fromEditBank) {
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            getSupportLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Returns true without inflating any items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    /**
     * The toolbar home button goes through the same discard confirmation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Does not call super; back always asks first, and only Yes closes the screen, through exit.
     */
    public void onBackPressed() {
        final int title = (fromEditBank ? R.string.edit_account : R.string.new_bank_account);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(R.string.discard_changes);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                exit();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void exit() {
        this.finish();
    }

    /**
     * Reads every field, strips mask characters, checks required values, then builds a JSON body
     * whose keys depend on the mode: short keys (type, number, agency, name) for an edit, bank_*
     * keys plus holder and address data for a new account.
     */
    private void onClickSave() {

        String typeWthdrawHolder = (String) spinnerEntityType.getSelectedItem();
        String bankWithdrawAccountType = (String) spinnerAccountType.getSelectedItem();
        String bankWithdrawAccountNumber = etxtAccountNumber.getText().toString();
        String bankWithdrawAgencyNumber = etxtAgencyNumber.getText().toString();
        String phoneNumber = etxtPhone.getText().toString().replaceAll("[^\\d]", "");
        String city = (String) spinnerCity.getSelectedItem();
        String cep = etxtCep.getText().toString().replace("-", "");
        String address = etxtAddress.getText().toString();
        String cpfWithdrawAccount = etxtWithdrawCpf.getText().toString().replace("-", "");
        String holderName = etxtHolderType.getText().toString();
        String cnpjNumberAccount = etxtWithdrawCnpj.getText().toString();
        String nameCompanyAccount = etxtWithdways.getText().toString();
        String withdrawNumber = etxtWithdrawNumber.getText().toString();
        String operationNumber = etxtOperationNumber.getText().toString();
        String bankName = (String) spinnerWithdrawBank.getSelectedItem();


        // The street number is required only when creating, because edit mode hides it, and the
        // operation number only for Caixa Econômica. The document and company fields are not in
        // this check.
        if (TextUtils.isEmpty(bankName) || (typeWthdrawHolder == null) || (bankWithdrawAccountType == null)
                || bankWithdrawAccountNumber.equals("")
                || bankWithdrawAgencyNumber.equals("")
                || phoneNumber.equals("")
                || cep.equals("") || address.equals("")
                || holderName.equals("")
                || (!fromEditBank && withdrawNumber.equals(""))
                || ("Caixa Econômica".equalsIgnoreCase(bankName) && TextUtils.isEmpty(operationNumber))) {

            final AlertDialog.Builder dlg = new AlertDialog.Builder(AddBankActivity.this);
            dlg.setMessage(getString(R.string.error_incomplete_fields));
            dlg.setNegativeButton(getString(R.string.error_default_button), new CancelClickListener(AddBankActivity.this));
            dlg.show();

        } else {
            // When creating, the holder document must have exactly 11 characters once the dash is
            // removed; edit mode skips this check because that field is locked.
            if (fromEditBank || cpfWithdrawAccount.length() == 11) {
                if (fromEditBank) {

                } else {

                }

                JSONObject paramMap = new JSONObject();
                // The name shown in the spinner goes through BankCatalog.normalizeBankName before
                // it is sent.
                String normalizedBankName = BankCatalog.normalizeBankName(bankName);
                String state = (String) spinnerWithdrawState.getSelectedItem();
                try {
                    // Only the savings label maps to SAVINGS; any other account type is sent as
                    // CHECKING.
                    if (bankWithdrawAccountType.equals(getString(R.string.savings_account_yop_pay))) {
                        paramMap.put(fromEditBank ? "type" : "bank_account_type", "SAVINGS");

                    } else {
                        paramMap.put(fromEditBank ? "type" : "bank_account_type", "CHECKING");
                    }
                    // For Caixa Econômica the operation is prepended: 013 plus 12345678-9 is sent
                    // as 013123456789. onLoadFinished splits it back by taking the first three
                    // characters.
                    if ("Caixa Econômica".equalsIgnoreCase(bankName)) {
                        paramMap.put(fromEditBank ? "number" : "bank_account_number",
                                (operationNumber + bankWithdrawAccountNumber).replace("-", ""));
                    } else {
                        paramMap.put(fromEditBank ? "number" : "bank_account_number",
                                bankWithdrawAccountNumber.replace("-", ""));
                    }


                    // Dashes from the agency mask are removed, so 1234-5 is sent as 12345.
                    paramMap.put(fromEditBank ? "agency" : "bank_agency_number",
                            bankWithdrawAgencyNumber.replace("-", ""));
                    paramMap.put(fromEditBank ? "name" : "bank_name", normalizedBankName);
                    // Holder, contact and address data go only with a new account. City and state
                    // use the plain text fields filled from the shipping address when they are
                    // non-empty, otherwise the spinner choices.
                    if (!fromEditBank) {
                        paramMap.put("phone", phoneNumber);
                        paramMap.put("location_city", (!TextUtils.isEmpty(edit_city.getText().toString())) ? edit_city.getText().toString() : city);
                        paramMap.put("location_state", (!TextUtils.isEmpty(edit_state.getText().toString())) ? edit_state.getText().toString() : state);
                        paramMap.put("zip_code", cep);
                        // The street, number and complement are joined with single spaces into one
                        // address string.
                        paramMap.put("address", address + " " + withdrawNumber + " " + etxtWithdrawComplement.getText().toString());
                        if (typeWthdrawHolder.equals(getString(R.string.individual_option_yop_pay))) {
                            paramMap.put("person_type", "PHYSICAL");
                        } else {
                            paramMap.put("person_type", "LEGAL");
                        }
                        paramMap.put("personal_document_number", cpfWithdrawAccount);
                        paramMap.put("person_name", holderName);
                        paramMap.put("business_document_number", cnpjNumberAccount);
                        paramMap.put("company_name", nameCompanyAccount);
                        paramMap.put("business_description", "");
                        paramMap.put("status", "");
                    }
                } catch (JSONException e) {

                }

                // fromEditBank tells the task which kind of request to make; its result comes back
                // as request 15 in onSuccess or onError.
                new BankAccountTask(this, this, paramMap, fromEditBank).execute();


            } else {
                // Shown when creating and the document length is not 11.
                final AlertDialog.Builder dlg = new AlertDialog.Builder(AddBankActivity.this);
                dlg.setMessage(getString(R.string.invalid_cpf));
                dlg.setNegativeButton(getString(R.string.error_default_button),
                        new CancelClickListener(AddBankActivity.this));
                dlg.show();
            }
        }
    }

    /**
     * Request 15 means the save finished; request 10 carries a state or city list, which is
     * ignored in edit mode because the spinners are hidden.
     */
    @Override
    public void onSuccess(final int requestId, final Bundle data) {
        // 15: bank account saved, 10: locations loaded
        if (requestId == 15) {
            new BankAccountTask(this).execute();
            final AlertDialog.Builder dlg = new AlertDialog.Builder(this);

            // The message depends on the mode, and closing the dialog also finishes the activity.
            final int message = (fromEditBank ? R.string.success_edit_bank : R.string.success_adding_bank);
            dlg.setMessage(message);
            dlg.setNegativeButton(getString(R.string.error_default_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    finish();
                }
            });

            dlg.show();

        } else if (requestId == 10 && !fromEditBank) {
            // The task returns the state code it was given; -1 marks a state list, and any other
            // value marks cities for that state.
            final List<CodeLabel> locations = data.getParcelableArrayList("locations");
            final boolean isStateRequest = (data.getLong("state") == -1);

            if (isStateRequest) {
                final BankAccountAdapter adapter = new BankAccountAdapter(this, locations, false);
                adapter.setDropDownViewResource(R.layout.spinner_bank_account);
                // The state adapter is replaced, then cities are requested straight away for the
                // first state code in the list.
                spinnerWithdrawState.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                loadLocations(locations.get(0).getCode());
            } else {
                final BankAccountAdapter adapter = new BankAccountAdapter(this, locations, false);
                adapter.setDropDownViewResource(R.layout.spinner_bank_account);
                // A city list only fills the city spinner and starts no further request.
                spinnerCity.setAdapter(adapter);
            }
        }
    }

    /**
     * Only save failures are reported, and none while the activity is finishing. The server's
     * message is shown when present, otherwise a default message for the mode.
     */
    @Override
    public void onError(final int requestId, final String errorMessage) {
        // 15: bank account request
        if (requestId == 15 && !isFinishing()) {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(AddBankActivity.this);

            final int message = fromEditBank ? R.string.error_editing_bank : R.string.error_adding_bank;
            if (TextUtils.isEmpty(errorMessage)) {
                dlg.setMessage(message);
            } else {
                dlg.setMessage(errorMessage);
            }
            dlg.setNegativeButton(getString(R.string.error_default_button),
                    new CancelClickListener(AddBankActivity.this));

            dlg.show();
        }
    }

    /**
     * Passing -1 asks for states; any other code asks for that state's cities. Both answers return
     * to onSuccess as request 10.
     */
    private void loadLocations(final long state) {
        new LocationTask(AddBankActivity.this, this, state).execute();
    }

    /**
     * Id 0 queries the stored bank with BANK_PROJECTION and id 1 the shipping address with
     * LOCATION_PROJECTION; any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 0) {
            loader = new CursorLoader(this, DataContract.Bank.CONTENT_URI, BANK_PROJECTION,
                    null, null, null);
        } else if (id == 1) {
            loader = new CursorLoader(this, DataContract.ShippingAddress.CONTENT_URI,
                    LOCATION_PROJECTION, null, null, null);
        }
        return loader;
    }

    /**
     * Id 0 fills the form from the first bank row, using BANK_PROJECTION indexes (1 name, 2
     * account, 3 type, 5 agency, 14 zip and so on). Id 1 takes the first shipping address and
     * picks text fields or spinners for city and state.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        final int id = loader.getId();
        if (id == 0) {
            // Bank details loaded
            if (cursor != null && cursor.moveToFirst()) {
                final String bank = cursor.getString(1);
                // The +1 skips the placeholder row; if the stored name is not in the adapter,
                // getPosition returns -1 and the selection falls back to the placeholder at 0.
                spinnerWithdrawBank.setSelection(adapterBanks.getPosition(bank) + 1);
                // These positions count the placeholder at 0; CHECKING and PHYSICAL are the values
                // onClickSave writes.
                spinnerAccountType.setSelection(cursor.getString(3).equals("CHECKING") ? 2 : 1);
                spinnerEntityType.setSelection(cursor.getString(11).equals("PHYSICAL") ? 1 : 2);
                String accountNumber = cursor.getString(2);
                // For Caixa Econômica the first three characters become the operation number, so
                // 013123456789 splits into 013 and 123456789.
                if ("Caixa Econômica".equals(cursor.getString(1))) {
                    etxtOperationNumber.setText(accountNumber.substring(0, 3));
                    accountNumber = accountNumber.substring(3);
                    etxtAccountNumber.setText(accountNumber);
                } else {
                    etxtAccountNumber.setText(accountNumber);
                }


                etxtAgencyNumber.setText(cursor.getString(5));
                String zipCode = cursor.getString(14);

                // The stored zip may be the literal text null. Otherwise 12345678 becomes
                // 12345-678, the 9-character form the CEP focus check accepts.
                if (!zipCode.isEmpty() && !zipCode.equals("null")) {
                    zipCode = zipCode.substring(0, 5) + "-" + zipCode.substring(5);
                    etxtCep.setText(zipCode);
                }
                etxtAddress.setText(cursor.getString(4));
                etxtHolderType.setText(cursor.getString(10));
                etxtWithdways.setText(cursor.getString(7));
                String cnpj = cursor.getString(6);
                // Shown with the separators the CNPJ watcher produces, so 11222333000144 becomes
                // 11222333/0001-44.
                if (!cnpj.isEmpty() && !cnpj.equals("null")) {
                    cnpj = cnpj.substring(0, 8) + "/" + cnpj.substring(8, 12) + "-" + cnpj.substring(12);
                    etxtWithdrawCnpj.setText(cnpj);
                }

                String cpf = cursor.getString(12);
                // The length guard keeps substring(0, 9) in range; 12345678901 becomes
                // 123456789-01.
                if (!cpf.isEmpty() && !cpf.equals("null") && cpf.length() >= 9) {
                    etxtWithdrawCpf.setText(cpf.substring(0, 9) + "-" + cpf.substring(9));
                }
                // Setting the stored phone runs the phone watcher, which wraps its first two
                // digits in parentheses.
                etxtPhone.setText(cursor.getString(13));
                edit_city.setText(cursor.getString(8));
                edit_state.setText(cursor.getString(9));
            }
        } else if (id == 1) {
            // Last shipping address
            if (cursor != null && cursor.moveToFirst()) {
                // The shipping street always fills the address, whichever branch follows.
                etxtAddress.setText(cursor.getString(2));
                final String state = cursor.getString(1);
                // With no state stored, the spinners return and a state list is requested. The
                // text fields are emptied so onClickSave falls back to the spinner values.
                if (TextUtils.isEmpty(state)) {
                    new LocationTask(this, this, -1).execute();
                    edit_state.setVisibility(View.GONE);
                    edit_city.setVisibility(View.GONE);
                    spinnerCity.setVisibility(View.VISIBLE);
                    spinnerWithdrawState.setVisibility(View.VISIBLE);
                    edit_state.setText("");
                    edit_city.setText("");

                } else {
                    // With a state stored, city and state show as text, which onClickSave sends in
                    // place of the spinner values.
                    edit_state.setVisibility(View.VISIBLE);
                    edit_city.setVisibility(View.VISIBLE);
                    spinnerCity.setVisibility(View.GONE);
                    spinnerWithdrawState.setVisibility(View.GONE);
                    edit_state.setText(state);
                    edit_city.setText(cursor.getString(0));
                }
            }
        }
    }

    /**
     * No cursor is kept beyond onLoadFinished, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }


}
