/*
 * Collects a new payment card's number, expiry, security code and holder name, checks them as the
 * user types and leaves each field, and on save hands them to WalletUpdater. The field listeners
 * set up in onCreate show or clear an error on the matching TextInputLayout. The number watcher
 * also detects the card brand, swaps the brand icon and enables the pay button. The month and year
 * fields are set only by the picker dialog, and onClickSave range-checks them later. When add-card
 * request 16 succeeds, the payment object from the launching intent gets the new wallet id and its
 * intent is started; when it fails, an alert is shown.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.branobex.yop.base.activities.WebActivity;

import java.util.Calendar;

import unnamed.Analytics;
import unnamed.BaseActivity;
import unnamed.CardType;
import unnamed.PaymentObject;
import unnamed.R;
import unnamed.ApiTaskCallback;
import unnamed.AppUtils;
import unnamed.WalletUpdater;

public class AddCreditCardActivity extends BaseActivity implements ApiTaskCallback {
    private EditText numberField;
    private EditText expiryField;
    private EditText cvvField;
    private EditText nameField;
    private ImageView cardImage;
    private Button payButton;

    private TextInputLayout numberLayout;
    private TextInputLayout expiryLayout;
    private TextInputLayout cvvLayout;
    private TextInputLayout nameLayout;

    /**
     * Chosen expiry month, from 1 to 12. The value -1 means no date has been picked yet:
     * onClickSave rejects it as an invalid month, and the picker then starts at the current month.
     */
    private int month = -1;
    /**
     * Chosen four-digit expiry year, or -1 before any pick. onClickSave requires it to lie between
     * the current year and 2050, the same range the year picker offers.
     */
    private int year = -1;

    /**
     * Last brand detected once the number is longer than three characters. It stays null until
     * then and is not reset when the text shrinks, so the CVV length rule follows the most recent
     * detection.
     */
    private CardType cardType;

    /**
     * Payment read from the launching intent's extra; onSuccess completes it with the new card's
     * wallet id before starting it.
     */
    private PaymentObject paymentRequest;

    @Override
    protected String getScreenName() {
        return "AddCreditCard";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        setActionBarTitle(R.string.pay_toolbar);

        paymentRequest = getIntent().getParcelableExtra("payment_object");

        numberField = (EditText) findViewById(R.id.etxt_pay_offer_number);
        cvvField = (EditText) findViewById(R.id.etxt_pay_offer_cvv);
        expiryField = (EditText) findViewById(R.id.etxt_pay_offer_expiration_date);
        nameField = (EditText) findViewById(R.id.etxt_pay_offer_first);
        payButton = (Button) findViewById(R.id.btn_pay_offer_pay);
        cardImage = (ImageView) findViewById(R.id.img_card);

        numberLayout = (TextInputLayout) findViewById(R.id.txt_lyt_offer_number);
        expiryLayout = (TextInputLayout) findViewById(R.id.txt_lyt_offer_date);
        cvvLayout = (TextInputLayout) findViewById(R.id.txt_lyt_offer_cvv);
        nameLayout = (TextInputLayout) findViewById(R.id.txt_lyt_offer_first);

        // Tapping the payment info banner opens a web page in WebActivity, passing a URL and a
        // title resource as extras.
        findViewById(R.id.lyt_alert_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCreditCardActivity.this, WebActivity.class);
                intent.putExtra("url", "https://payments.example/content/payment/buyer");
                intent.putExtra("title", R.string.yop_pay_definition);
                startActivity(intent);
            }
        });

        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The number is checked again on every keystroke, so the error shows while a
                // number is still incomplete and clears as soon as CardType.isValid accepts it.
                if (!CardType.isValid(charSequence)) {
                    numberLayout.setError(getString(R.string.invalid_credit_card_number));
                    numberLayout.setErrorEnabled(true);
                } else {
                    numberLayout.setError("");
                    numberLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each edit to refresh the brand icon and the pay button's enabled
                // state through checkCardNumber.
                updateButtonState();
            }
        });

        numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus reports an empty number as required and a non-empty one as invalid.
                // Gaining focus clears any error so the user can edit without it showing.
                if (!hasFocus) {
                    Editable text = numberField.getText();
                    if (TextUtils.isEmpty(text)) {
                        numberLayout.setError(getString(R.string.required_field));
                        numberLayout.setErrorEnabled(true);
                    } else {
                        if (!CardType.isValid(text)) {
                            numberLayout.setError(getString(R.string.invalid_credit_card_number));
                            numberLayout.setErrorEnabled(true);
                        }
                    }
                } else {
                    numberLayout.setError("");
                    numberLayout.setErrorEnabled(false);
                }
            }
        });

        expiryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(expiryField.getText())) {
                        expiryLayout.setError(getString(R.string.required_field));
                        expiryLayout.setErrorEnabled(true);
                    }
                } else {
                    expiryLayout.setError("");
                    expiryLayout.setErrorEnabled(false);
                    // Focusing the expiry field opens the month/year picker at once, so the date
                    // is always entered through the dialog rather than typed.
                    onClickExpirationDate(v);
                }
            }
        });

        cvvField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(cvvField.getText())) {
                        cvvLayout.setError(getString(R.string.required_field));
                        cvvLayout.setErrorEnabled(true);
                    } else {
                        // Amex codes must be exactly four digits and all others exactly three.
                        // While cardType is still null the three-digit rule applies. Example:
                        // brand detected as Amex and code 123 gives invalid_cvv.
                        if (cardType == CardType.AMEX) {
                            if (cvvField.getText().length() != 4) {
                                cvvLayout.setError(getString(R.string.invalid_cvv));
                                cvvLayout.setErrorEnabled(true);
                            }
                        } else {
                            if (cvvField.getText().length() != 3) {
                                cvvLayout.setError(getString(R.string.invalid_cvv));
                                cvvLayout.setErrorEnabled(true);
                            }
                        }
                    }
                } else {
                    cvvLayout.setError("");
                    cvvLayout.setErrorEnabled(false);
                }
            }
        });

        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(nameField.getText())) {
                        nameLayout.setError(getString(R.string.required_field));
                        nameLayout.setErrorEnabled(true);
                    }
                } else {
                    nameLayout.setError("");
                    nameLayout.setErrorEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // The toolbar up arrow goes through onBackPressed, so it also asks before discarding
        // input.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: number validity, a CVV of
     * at least three characters, month 1 to 12, year from the current year to 2050, a non-empty
     * name, then a name containing a space. With no date picked, month is -1, so invalid_month is
     * reported. The variables named ...Error hold the raw field text, not messages.
     */
    public void onClickSave(View view) {
        int errorId = -1;

        String numberError = numberField.getText().toString();
        String cvvError = cvvField.getText().toString();

        String nameError = nameField.getText().toString();

        if (!CardType.isValid(numberError))
            errorId = R.string.invalid_credit_card_number;
        else if (cvvError.length() < 3)
            errorId = R.string.error_incomplete_fields;
        else if (month < 1 || month > 12)
            errorId = R.string.invalid_month;
        else if (year < Calendar.getInstance().get(Calendar.YEAR) || year > 2050)
            errorId = R.string.invalid_year;
        else if (TextUtils.isEmpty(nameError))
            errorId = R.string.error_incomplete_fields;
        else if (!nameError.contains(" "))
            errorId = R.string.error_name_card;

        // errorId stays -1 when every check passes; any string resource id assigned above is
        // greater than zero.
        if (errorId > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorId);
            builder.setNegativeButton(R.string.error_default_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // The holder name is split at the first space into first and last name
            String firstName = nameError.substring(0, nameError.indexOf(" "));
            // Example: "Ana Maria Silva" gives first name "Ana" and last name "Maria Silva".
            // Everything after the first space, further spaces included, goes into the last name.
            String lastName = nameError.substring(nameError.indexOf(" ") + 1, nameError.length());
            // The activity is passed as both of the first two arguments. The onSuccess and onError
            // methods below act on request code 16, the add-card request.
            new WalletUpdater(this, this, firstName, lastName, numberError, cvvError, month, year).updateWallet();
        }
    }

    /**
     * The enabled state follows only the length rule in checkCardNumber. The other fields are
     * checked only when saving.
     */
    private void updateButtonState() {
        if (checkCardNumber())
            payButton.setEnabled(true);
        else
            payButton.setEnabled(false);
    }

    /**
     * Has side effects: it detects the brand and shows or hides the icon. Example: "4111", four
     * characters, triggers detection, while "411" hides the icon. The result becomes true at
     * twelve characters whatever the brand or validity. Below Jelly Bean MR2 the brand is still
     * detected but the icon is not updated.
     */
    private boolean checkCardNumber() {
        String patternString = numberField.getText().toString();
        if (patternString.length() > 3) {
            cardType = CardType.detect(patternString);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                showCardIcon(cardType);
        } else
            cardImage.setVisibility(View.GONE);
        return patternString.length() >= 12;
    }

    /**
     * Brands without a drawable get their image cleared with resource 0, but the view is still
     * made visible.
     */
    private void showCardIcon(CardType cardType) {
        switch (cardType) {
            case DINERSCLUB:
                cardImage.setImageResource(R.drawable.ic_diners_enabled);
                break;
            case AMEX:
                cardImage.setImageResource(R.drawable.ic_american_enabled);
                break;
            case VISA:
                cardImage.setImageResource(R.drawable.ic_visa_enabled);
                break;
            case MASTERCARD:
                cardImage.setImageResource(R.drawable.ic_master_enabled);
                break;
            case DISCOVER:
                cardImage.setImageResource(R.drawable.ic_discover_enabled);
                break;
            case MAESTRO:
                cardImage.setImageResource(R.drawable.ic_maestro_enabled);
                break;
            default:
                cardImage.setImageResource(0);
                break;
        }
        cardImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(int requestCode, Bundle bundle) {
        // 16 is the add-card request
        if (requestCode == 16) {
            // Records the event, sets the payment method and attaches the new card's id read from
            // the bundle, -1 if absent, then launches the intent the payment object builds.
            Analytics.trackEvent(this, "Profile", "CreditCard");
            paymentRequest.setPaymentMethod("iugu");
            paymentRequest.setWalletId(bundle.getInt("selected_card_id", -1));
            startActivity(paymentRequest.buildIntent(this));
        }
    }

    @Override
    public void onError(int requestCode, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCreditCardActivity.this);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Only the add-card request has a message. For any other request code the dialog is built
        // but never shown.
        if (requestCode == 16) {
            builder.setMessage(R.string.error_adding_card);
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Always asks before leaving. Yes finishes the activity, and no only closes the dialog,
        // keeping the entered data.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.new_card));
        builder.setMessage(R.string.discard_changes);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
                AddCreditCardActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            }
        });
        builder.show();
    }

    public void onClickCode(View view) {
        // Shows an untitled help dialog for the security code, closed by its confirm button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_security_code);

        Button button = (Button) dialog.findViewById(R.id.txt_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onClickName(View view) {
        // Shows an untitled help dialog about the holder name, closed by its confirm button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_name_card);

        Button button = (Button) dialog.findViewById(R.id.txt_confirm);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    public void onClickExpirationDate(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_date);

        final NumberPicker monthPicker = (NumberPicker) dialog.findViewById(R.id.month_picker);
        final NumberPicker yearPicker = (NumberPicker) dialog.findViewById(R.id.year_picker);
        TextView button = (TextView) dialog.findViewById(R.id.txt_confirm);

        final String[] months = getResources().getStringArray(R.array.months);

        // The month wheel uses indices 0 to 11 and displays the month names, so a stored month is
        // the index plus one.
        monthPicker.setDisplayedValues(months);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setWrapSelectorWheel(true);

        // Year choices run from the current year to 2050, matching the range onClickSave accepts.
        yearPicker.setMinValue(Calendar.getInstance().get(Calendar.YEAR));
        yearPicker.setMaxValue(2050);
        yearPicker.setWrapSelectorWheel(true);

        Calendar calendar = Calendar.getInstance();
        // Reopening the picker restores the last pick. Otherwise the wheel starts on the current
        // month, since Calendar.MONTH is already zero-based. The year wheel is set only when a
        // year was picked before.
        if (month != -1)
            monthPicker.setValue(month - 1);
        else
            monthPicker.setValue(calendar.get(Calendar.MONTH));

        if (year != -1)
            yearPicker.setValue(year);

        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: month index 2 stores month 3, and the field shows months[2], a
                        // slash and the chosen year.
                        month = monthPicker.getValue() + 1;
                        year = yearPicker.getValue();
                        expiryField.setText(String.format("%s/%s", months[monthPicker.getValue()], yearPicker.getValue()));
                        dialog.dismiss();
                        // Moving focus to the CVV field also fires the expiry field's lose-focus
                        // check, which passes now that its text is set. The keyboard is then
                        // opened for entering the code.
                        cvvField.requestFocus();
                        AppUtils.showKeyboard(AddCreditCardActivity.this, cvvField);
                    }
                }
        );
        dialog.show();
    }
}
