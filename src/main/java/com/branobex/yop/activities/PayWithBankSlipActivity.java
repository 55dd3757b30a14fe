/*
 * Collects the payer's name, CPF, email and address for a bank-slip payment, then copies them into
 * the PaymentObject and starts the intent it builds. Loader 0 reads the user row and loader 1 a
 * shipping address; both prefill the form in fillFromCursor and run again on each resume. Fields
 * are checked one by one when they lose focus and all together when generate is pressed. If the
 * typed email differs from the stored one, a dialog asks for confirmation and runs EmailUpdateTask
 * with this activity as its ApiTaskCallback; success with request code 33 submits, and a
 * duplicate-email error disables the button.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branobex.yop.base.activities.WebActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.ApiUrls;
import unnamed.BaseActivity;
import unnamed.DataContract.ShippingAddress;
import unnamed.DataContract.Users;
import unnamed.PreferenceStore;
import unnamed.AppUtils;
import unnamed.ApiTaskCallback;
import unnamed.PaymentObject;
import unnamed.Analytics;
import unnamed.EmailUpdateTask;
import android.support.v4.content.ContextCompat;

public class PayWithBankSlipActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<Cursor>, ApiTaskCallback {

  /**
   * fillFromCursor reads by index from this order: 0 email, 2 first name, 3 last name.
   */
  private static final String[] emailProjection = new String[] {"users.email", "users.cpf", "users.first", "users.last"};
  /**
   * Read by index in fillFromCursor: 0 cep, 1 street, 2 number, 3 comments into the complement
   * field, 4 state, 5 full_name as the fallback name.
   */
  private static final String[] addressProjection = new String[] {"shipping_address.cep", "shipping_address.street",
      "shipping_address.number", "shipping_address.comments", "shipping_address.state", "shipping_address.full_name"};

  /**
   * Comes from the "payment_object" extra; used by onCreateLoader for the address id, filled by
   * submitBankSlip, and reused by onBackPressed.
   */
  private PaymentObject paymentObject;

  private EditText emailEdit;
  private EditText nameEdit;
  private EditText cpfEdit;
  private EditText cepEdit;
  private EditText streetEdit;
  private EditText numberEdit;
  private EditText complementEdit;
  private EditText stateEdit;

  private TextInputLayout emailLayout;
  private TextInputLayout nameLayout;
  private TextInputLayout cpfLayout;
  private TextInputLayout cepLayout;
  private TextInputLayout streetLayout;
  private TextInputLayout numberLayout;
  private TextInputLayout stateLayout;

  private Button generateButton;

  /**
   * Email from the user row, set when loader 0 delivers a row and null until then; the generate
   * button compares the typed email with it, ignoring case.
   */
  private String confirmedEmail;

  @Override protected String getScreenName() {
    return "BankSlip";
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay_with_bank_slip);
    setActionBarTitle(getString(R.string.bank_slip));

    paymentObject = getIntent().getParcelableExtra("payment_object");

    emailEdit = (EditText) findViewById(R.id.etxt_mail);
    nameEdit = (EditText) findViewById(R.id.etxt_first_name);
    cpfEdit = (EditText) findViewById(R.id.etxt_cpf);
    cepEdit = (EditText) findViewById(R.id.etxt_cep);
    streetEdit = (EditText) findViewById(R.id.etxt_street);
    numberEdit = (EditText) findViewById(R.id.etxt_street_number);
    complementEdit = (EditText) findViewById(R.id.etxt_complement);
    stateEdit = (EditText) findViewById(R.id.etxt_state);

    emailLayout = (TextInputLayout) findViewById(R.id.txt_lyt_bank_slip_mail);
    nameLayout = (TextInputLayout) findViewById(R.id.txt_lyt_first_name);
    cpfLayout = (TextInputLayout) findViewById(R.id.txt_lyt_cpf);
    cepLayout = (TextInputLayout) findViewById(R.id.txt_lyt_cep);
    streetLayout = (TextInputLayout) findViewById(R.id.txt_lyt_street);
    numberLayout = (TextInputLayout) findViewById(R.id.txt_lyt_street_number);
    stateLayout = (TextInputLayout) findViewById(R.id.txt_lyt_state);

    generateButton = (Button) findViewById(R.id.btn_generate_bank_slip);

    // Opens the payment information page in WebActivity, passing the title as a string resource
    // id.
    findViewById(R.id.lyt_alert_pay).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent web = new Intent(PayWithBankSlipActivity.this, WebActivity.class);
        web.putExtra("url", "https://marketplace.example/content/payment-info/buyer");
        web.putExtra("title", R.string.yop_pay_definition);
        startActivity(web);
      }
    });

    // When focus leaves: an empty email shows the mail icon and an empty-field error, a bad format
    // shows a format error, and anything else clears the error. Gaining focus removes the icon
    // again.
    emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          Editable mail = emailEdit.getText();
          if (TextUtils.isEmpty(mail)) {
            emailEdit.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(PayWithBankSlipActivity.this, R.drawable.icn_login_mail), null, null, null);
            emailLayout.setError(getString(R.string.error_input_email_empty));
            emailLayout.setErrorEnabled(true);
          }else if (!AppUtils.isValidEmail(mail)) {
            emailLayout.setError(
                getString(R.string.error_invalid_email_format));
            emailLayout.setErrorEnabled(true);
          }else {
            emailLayout.setErrorEnabled(false);
          }
        } else {
          emailEdit.setCompoundDrawables(null, null, null, null);
        }
      }
    });

    emailEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

      // Any edit turns the generate button back on after onError has disabled it for a duplicate
      // email.
      @Override public void afterTextChanged(Editable s) {
        generateButton.setEnabled(true);
      }
    });

    // Name, CPF, CEP, street, number and state are each required and checked the same way when
    // they lose focus; the complement field has no check and may stay empty.
    nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (nameEdit.getText().length() == 0) {
            nameLayout.setError(getString(R.string.required_field));
            nameLayout.setErrorEnabled(true);
          } else {
            nameLayout.setErrorEnabled(false);
          }
        }
      }
    });

    cpfEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (cpfEdit.getText().length() == 0) {
            cpfLayout.setError(getString(R.string.required_field));
            cpfLayout.setErrorEnabled(true);
          } else {
            cpfLayout.setErrorEnabled(false);
          }
        }
      }
    });

    cepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (cepEdit.getText().length() == 0) {
            cepLayout.setError(getString(R.string.required_field));
            cepLayout.setErrorEnabled(true);
          } else {
            cepLayout.setErrorEnabled(false);
          }
        }
      }
    });

    streetEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (streetEdit.getText().length() == 0) {
            streetLayout.setError(getString(R.string.required_field));
            streetLayout.setErrorEnabled(true);
          } else {
            streetLayout.setErrorEnabled(false);
          }
        }
      }
    });

    numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (numberEdit.getText().length() == 0) {
            numberLayout.setError(getString(R.string.required_field));
            numberLayout.setErrorEnabled(true);
          } else {
            numberLayout.setErrorEnabled(false);
          }
        }
      }
    });

    stateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (stateEdit.getText().length() == 0) {
            stateLayout.setError(getString(R.string.required_field));
            stateLayout.setErrorEnabled(true);
          } else {
            stateLayout.setErrorEnabled(false);
          }
        }
      }
    });

    generateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final String email = emailEdit.getText().toString();
        final String name = nameEdit.getText().toString();
        final String cpf = cpfEdit.getText().toString();
        final String cep = cepEdit.getText().toString();
        final String street = streetEdit.getText().toString();
        final String number = numberEdit.getText().toString();
        final String state = stateEdit.getText().toString();
        // Email must be present and well formed, like the other required fields.
        if (AppUtils.isValidEmail(emailEdit.getText())
            && !TextUtils.isEmpty(name)
            && !TextUtils.isEmpty(cpf)
            && !TextUtils.isEmpty(cep)
            && !TextUtils.isEmpty(street)
            && !TextUtils.isEmpty(number)
            && !TextUtils.isEmpty(state)) {
          if (email.equalsIgnoreCase(confirmedEmail)) {
            submitBankSlip();
          } else {
            final Dialog dialog = new Dialog(PayWithBankSlipActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_bankslip_email);
            TextView alertText = (TextView) dialog.findViewById(R.id.txt_alert_email);
            String text = String.format(ApiUrls.brazilLocale,
                getString(R.string.bank_slip_change_email), email);
            // Bolds the first place the email appears in the formatted message.
            int start = text.indexOf(email);
            Spannable span = new SpannableString(text);
            span.setSpan(new StyleSpan(Typeface.BOLD), start, start + email.length(), 0);
            alertText.setText(span);
            dialog.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                Analytics.trackEvent(PayWithBankSlipActivity.this, "Confirm", "MailBankSlip");
                // The dialog closes before the task starts; submission waits for onSuccess, and a
                // duplicate-email onError blocks it.
                dialog.cancel();
                new EmailUpdateTask(PayWithBankSlipActivity.this, PayWithBankSlipActivity.this, email).execute();
              }
            });
            dialog.show();
          }
        } else {
          // Any invalid email or empty required field produces this one generic message, not a
          // message for each field.
          AlertDialog.Builder builder = new AlertDialog.Builder(PayWithBankSlipActivity.this);
          builder.setMessage(R.string.error_incomplete_fields);
          builder.setNegativeButton(getString(R.string.error_default_button),
                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          builder.show();
        }
      }
    });

    TextView date1 = (TextView) findViewById(R.id.txt_expiration_date);
    // Colors the label from the first "72" to the end of its text.
    int index = date1.getText().toString().indexOf("72");
    Spannable span = new SpannableString(date1.getText().toString());
    span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.swipe_refresh_color2)),
        index, date1.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    date1.setText(span);

    // Loader 0 prefills user data and loader 1 address data; onResume restarts both.
    getLoaderManager().initLoader(0, null, this);
    getLoaderManager().initLoader(1, null, this);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Adds the live chat item, handled in onOptionsItemSelected.
    getMenuInflater().inflate(R.menu.livechat, menu);
    return true;
  }

  @Override protected void onResume() {
    super.onResume();
    // Loader results overwrite the form. On every resume the CPF is reset, and any name or
    // address field with a stored value replaces typed text.
    getLoaderManager().restartLoader(0, null, this);
    getLoaderManager().restartLoader(1, null, this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.livechat) {
      startActivity(new Intent(this, ZopimChatActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader = null;
    if (id == 0) {
      // Reads the user row for the id from AppPreferences.getUserId.
      loader = new CursorLoader(this, Users.uriForId(AppPreferences.getUserId(this)),
          emailProjection, null, null, null);
    } else if (id == 1) {
      String where = null;
      // A negative address id leaves the selection null, so every shipping address row is queried
      // and fillFromCursor uses only the first one.
      if (paymentObject.getAddressId() >= 0) {
        where = "_id = " + paymentObject.getAddressId();
      }
      loader = new CursorLoader(this, ShippingAddress.contentUri, addressProjection, where, null,
          null);
    }
    return loader;
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    fillFromCursor(loader, data);
  }

  public void fillFromCursor(Loader<Cursor> loader, Cursor cursor) {
    int loaderId = loader.getId();
    // A null or empty cursor changes nothing in the form.
    if (cursor != null && cursor.moveToFirst()) {
      if (loaderId == 0) {
        confirmedEmail = cursor.getString(0);
        String first = cursor.getString(2);
        String last = cursor.getString(3);
        String name = "";
        // An empty stored email keeps whatever has been typed.
        if (!TextUtils.isEmpty(confirmedEmail)) {
          emailEdit.setText(confirmedEmail);
        }
        cpfEdit.setText(PreferenceStore.getMyCpf(this));
        // The name is built from the parts present: first "X" and last "Y" give "X Y", only last
        // gives "Y", and neither gives "".
        if (!TextUtils.isEmpty(first)) {
          name = first;
        }
        if (!TextUtils.isEmpty(last)) {
          if (!TextUtils.isEmpty(first)) {
            name += " ";
          }
          name += last;
        }
        // Set only when the user row has a name, so the full_name taken from the address is kept
        // if this loader finishes after loader 1.
        if (!TextUtils.isEmpty(name)) {
          nameEdit.setText(name);
        }
      } else if (loaderId == 1) {
        String cep = cursor.getString(0);
        String street = cursor.getString(1);
        String number = cursor.getString(2);
        String complement = cursor.getString(3);
        String state = cursor.getString(4);
        // Each address column replaces its field only when it has a value, so an empty column
        // keeps the typed text.
        if (!TextUtils.isEmpty(cep)) {
          cepEdit.setText(cep);
        }
        if (!TextUtils.isEmpty(street)) {
          streetEdit.setText(street);
        }
        if (!TextUtils.isEmpty(number)) {
          numberEdit.setText(number);
        }
        if (!TextUtils.isEmpty(complement)) {
          complementEdit.setText(complement);
        }
        if (!TextUtils.isEmpty(state)) {
          stateEdit.setText(state);
        }
        // full_name is used only when the name field is still empty.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
          nameEdit.setText(cursor.getString(5));
        }
      }
    }
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) { }

  private void submitBankSlip() {
    // Uses the same fixed wallet id and "bank_slip" method that onBackPressed sets.
    paymentObject.setWalletId(-999);
    paymentObject.setPaymentMethod("bank_slip");
    paymentObject.setPayerName(nameEdit.getText().toString());
    paymentObject.setPayerDocument(cpfEdit.getText().toString());
    paymentObject.setZipCode(cepEdit.getText().toString());
    paymentObject.setStreet(streetEdit.getText().toString());
    paymentObject.setNumber(numberEdit.getText().toString());
    paymentObject.setComplement(complementEdit.getText().toString());
    // The state field is sent as the district.
    paymentObject.setDistrict(stateEdit.getText().toString());
    Analytics.trackEvent(this, "Click", "ConfirmBankSlip");
    //Facebook
    Analytics.trackEvent(this, null, "fb_mobile_add_payment_info", "ClickConfirmBankSlip", null);
    // This activity is not finished here, so back from the next screen returns to the filled form.
    startActivity(paymentObject.buildIntent(this));
  }

  @Override
  public void onSuccess(int requestCode, Bundle data) {
    // Only request code 33 leads to submission; other successes are ignored.
    if (requestCode == 33) {
      submitBankSlip();
    }
  }

  @Override
  public void onError(int requestCode, String error) {
    // Any other error leaves the form as it is. After a duplicate, the button stays disabled
    // until the email text is changed.
    if (error.equalsIgnoreCase("DUPLICATE_EMAIL")) {
      emailLayout.setError(getString(R.string.email_duplicated));
      emailLayout.setErrorEnabled(true);
      generateButton.setEnabled(false);
    }
  }

  /**
   * Goes on to the PaymentObject's intent with the bank-slip method set but without copying the
   * form fields. finish is called first, but the rest of the method still runs.
   */
  @Override public void onBackPressed() {
    finish();
    paymentObject.setWalletId(-999);
    paymentObject.setPaymentMethod("bank_slip");
    startActivity(paymentObject.buildIntent(this));
  }

}
