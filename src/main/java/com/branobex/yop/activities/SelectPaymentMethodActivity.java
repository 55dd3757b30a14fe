/*
 * Lets the buyer choose between paying by credit card and by bank slip, with each branch passing
 * the incoming payment object on to the next screen. Two cursor loaders fill flags for whether a
 * wallet entry of the filtered type exists and whether the user has any verified account. The
 * credit card click reads both flags: unverified users are sent to phone validation first, and its
 * result in onActivityResult picks the flow to continue.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.branobex.yop.base.activities.WebActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.PaymentObject;
import unnamed.MyMoneyFragment;
import unnamed.Analytics;

public class SelectPaymentMethodActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

  private PaymentObject paymentObject;
  /**
   * Both flags stay false until their loader delivers. A click before that goes to phone
   * validation or the add-card screen.
   */
  private boolean hasIuguPaymentMethod = false;
  private boolean hasVerifiedAccount = false;

  /**
   * Order matters: onLoadFinished reads these columns by index 0, 1 and 2.
   */
  private static final String[] verificationColumns = {
      "users.verified_phone",
      "users.verified_fb",
      "users.verified_gplus",
  };

  @Override protected String getScreenName() {
    return "ChoosePaymentMethod";
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_payment_method);
    setActionBarTitle(getString(R.string.pay_toolbar));

    paymentObject = getIntent().getParcelableExtra("payment_object");

    findViewById(R.id.lyt_add_cc).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Analytics.trackEvent(SelectPaymentMethodActivity.this, "Click", "ChoosePaymentMethod", "Type", "CreditCard");
        // Phone validation is started with request code 10, so onActivityResult can resume the
        // chosen flow after it succeeds.
        if (hasVerifiedAccount) {
          openCreditCardFlow();
        } else {
          Intent intent = new Intent(SelectPaymentMethodActivity.this, ValidatePhoneActivity.class);
          intent.putExtra("is_from_payment", true);

          startActivityForResult(intent, 10);
        }
      }
    });
    findViewById(R.id.lyt_alert_shipment).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(SelectPaymentMethodActivity.this, WebActivity.class);
        intent.putExtra("url", "https://marketplace.example/content/payment/buyer");
        intent.putExtra("title", R.string.shipments_work_title_buyer);
        startActivity(intent);
      }
    });
    findViewById(R.id.lyt_bank_slip).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Analytics.trackEvent(SelectPaymentMethodActivity.this, "Click", "ChoosePaymentMethod", "Type", "BankSlip");
        openBankSlip();
      }
    });

    // Loader 0 queries wallet entries and loader 1 queries the current user's verification
    // columns. onCreateLoader and onLoadFinished both branch on these ids.
    getLoaderManager().initLoader(0, null, this);
    getLoaderManager().initLoader(1, null, this);
  }

  private void openBankSlip() {
    Intent intent = new Intent(SelectPaymentMethodActivity.this, PayWithBankSlipActivity.class);
    intent.putExtra("payment_object", paymentObject);
    startActivity(intent);
  }

  /**
   * An existing stored card leads to the card chooser; otherwise the user goes straight to adding
   * a card.
   */
  private void openCreditCardFlow() {
    if (hasIuguPaymentMethod) {
      Intent intent = new Intent(this, PaymentMethodActivity.class);
      intent.putExtra("payment_object", paymentObject);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, AddCreditCardActivity.class);
      intent.putExtra("payment_object", paymentObject);
      startActivity(intent);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.livechat, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.livechat) {
      startActivity(new Intent(this, ZopimChatActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    // The queries are rerun on every return to this screen, so a card or verification added in a
    // launched activity updates the flags.
    getLoaderManager().restartLoader(0, null, this);
    getLoaderManager().restartLoader(1, null, this);
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == 0) {
      // Only whether a row exists is used; the limit and descending order do not affect the flag.
      return new CursorLoader(this, DataContract.Wallet.CONTENT_URI, MyMoneyFragment.walletProjection, "type = 'iugu'", null, "_id DESC LIMIT 5");
    } else if (id == 1) {
      return new CursorLoader(this, DataContract.Users.uriForId(AppPreferences.getUserId(this)), verificationColumns, null, null, null);
    } else return null;
  }

  @Override public void onLoadFinished(Loader loader, Object data) {
    Cursor c = (Cursor) data;
    int id = loader.getId();
    if (id == 0) {
      // A null or empty cursor yields false.
      hasIuguPaymentMethod = c != null && c.moveToFirst();
    } else if (id == 1) {
      // If the user row is missing, the flag keeps its previous value rather than being reset.
      if (c != null && c.moveToFirst()) {
        // Any one verification suffices, e.g. phone 0, fb 1, gplus 0 gives true.
        hasVerifiedAccount = c.getInt(0) > 0 || c.getInt(1) > 0 || c.getInt(2) > 0;
      }
    }
  }

  @Override public void onLoaderReset(Loader loader) {

  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 10 && resultCode == RESULT_OK) {
      // Without the extra, the default of false sends the user to the bank slip screen.
      if (data.getBooleanExtra("EXTRA_GO_TO_CREDIT_CARD", false)) {
        openCreditCardFlow();
      } else {
        openBankSlip();
      }
    }
  }

}
