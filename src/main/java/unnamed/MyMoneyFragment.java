/*
 * Manages the money screen: the yopcash bonus, balance figures, the bank account and withdrawals,
 * plus a coupon dialog opened from the options menu. onCreateView binds the views and starts a
 * wallet update and a BankAccountTask. The loaders read the wallet, bank and money data, and
 * onLoadFinished copies the cursor columns into the views by index. The bank cursor sets
 * hasBankAccount and accountStatus, which decide whether the withdraw button opens AddBankActivity
 * or a confirmation dialog. Coupon and withdrawal outcomes come back through onSuccess and
 * onError, keyed by request id.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branobex.yop.activities.AddBankActivity;
import com.branobex.yop.activities.CouponsActivity;

/**
 * Shows the yopcash bonus, the balances and the bank account from three loaders: 0 wallet, 1 bank,
 * 2 money. Request ids 14, 17, 18 and 99 (the withdrawal) come back through ResponseCallback.
 */
public class MyMoneyFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
    ApiTaskCallback {

  /**
   * onLoadFinished reads columns by position: 0 id, 1 status, 2 account number, 3 type, 4 person
   * name and 5 bank name, so the order here must not change.
   */
  private static final String[] bankProjection =
      {"bank._id", "bank.status", "bank.bank_account_number", "bank.type", "bank.person_name",
          "bank.bank_name"};
  /**
   * Read by position in onLoadFinished: 0 disputed, 1 escrow, 2 withdrawable and 3 total.
   */
  private static final String[] moneyProjection =
      {"money.disputed_pretty", "money.escrow_pretty", "money.withdrawable_pretty",
          "money.total_pretty"};

  /**
   * Read by position in onLoadFinished: index 0 is the wallet id, 3 the type and 4 the pretty
   * amount shown in the bonus row.
   */
  public static final String[] walletProjection =
      {"wallet._id", "wallet.vendor", "wallet.detail", "wallet.type", "wallet.pretty"};

  /**
   * Stays false until the bank loader returns a row; it picks between the withdraw dialog and the
   * add-bank screen.
   */
  private boolean hasBankAccount;
  /**
   * Holds the coupon dialog so that onSuccess for request 14 can dismiss it.
   */
  private Dialog dialog;
  /**
   * Set only when a withdrawal is confirmed, and shown when request 99 succeeds.
   */
  private Dialog withdrawDialog;
  private TextView inAccountView;
  private TextView disputedView;
  private TextView availableView;
  private TextView notAvailableView;
  private Button withdrawButton;
  private View paymentMethodsView;
  private View bankAccountView;
  private View yopBonusView;
  private TextView accountNumberView;
  private TextView personNameView;
  private TextView bankNameView;
  private TextView accountTypeView;
  /**
   * Set from the same bank row as hasBankAccount, so it is filled whenever showWithdrawDialog can
   * be reached.
   */
  private String accountStatus;
  private View overlayStatusView;
  private TextView overlaySubtitleView;
  private TextView overlayTitleView;
  private TextView yopAmountView;

  public MyMoneyFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Activity activity = getActivity();
    if (activity != null) {
      // Clears any existing entries so that only the yop_cash menu is shown.
      menu.clear();
      activity.getMenuInflater().inflate(R.menu.yop_cash, menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_my_money, container, false);
    availableView = (TextView) v.findViewById(R.id.txt_available);
    disputedView = (TextView) v.findViewById(R.id.txt_disputed);
    notAvailableView = (TextView) v.findViewById(R.id.txt_not_available);
    inAccountView = (TextView) v.findViewById(R.id.txt_in_account);
    paymentMethodsView = v.findViewById(R.id.txt_payment_methods);
    yopAmountView = (TextView) v.findViewById(R.id.txt_yop_amount);
    yopBonusView = v.findViewById(R.id.lyt_bonus_yop);
    bankAccountView = v.findViewById(R.id.lyt_bank_account);
    personNameView = (TextView) v.findViewById(R.id.txt_person_name);
    bankNameView = (TextView) v.findViewById(R.id.txt_bank_name);
    accountTypeView = (TextView) v.findViewById(R.id.txt_account_type);
    accountNumberView = (TextView) v.findViewById(R.id.txt_account_number);
    overlayTitleView = (TextView) v.findViewById(R.id.txt_overlay_title);
    overlaySubtitleView = (TextView) v.findViewById(R.id.txt_overlay_subtitle);
    overlayStatusView = v.findViewById(R.id.lyt_overlay_status);

    Button editAccountView = (Button) v.findViewById(R.id.btn_edit_account);

    // Starts a wallet update and a bank account fetch each time the view is created; the loaders
    // display the data.
    WalletUpdater walletUpdater = new WalletUpdater(getActivity());
    walletUpdater.updateWallet();

    BankAccountTask bankAccountTask = new BankAccountTask(getActivity());
    bankAccountTask.execute();

    withdrawButton = (Button) v.findViewById(R.id.btn_withdraw);

    withdrawButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same button adds a bank account when none is loaded and starts a withdrawal once one
        // exists.
        if (hasBankAccount) {
          showWithdrawDialog();
        } else {
          openAddBank();
        }
      }
    });

    editAccountView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent onIntent = new Intent(getActivity(), AddBankActivity.class);
        onIntent.putExtra("edit_mode", true);
        startActivity(onIntent);
      }
    });

    v.findViewById(R.id.ic_more_info).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.dialog_my_money);
        alert.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            alert.cancel();
          }
        });

        alert.show();
      }
    });
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Starts all three loaders. onResume restarts them, and every finished wallet load restarts
    // loader 2 again.
    getLoaderManager().initLoader(0, null, this);
    getLoaderManager().initLoader(1, null, this);
    getLoaderManager().initLoader(2, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    getLoaderManager().restartLoader(0, null, this);
    getLoaderManager().restartLoader(1, null, this);
    getLoaderManager().restartLoader(2, null, this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    if (item.getItemId() == R.id.action_add_coupon) {
      showCouponDialog();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  private void openAddBank() {
    Intent intent = new Intent(getActivity(), AddBankActivity.class);
    startActivity(intent);
  }

  private void showCouponDialog() {
    // Kept in a field because onSuccess dismisses it when the coupon request succeeds.
    dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_app_add_coupon);

    final Button acceptButton = (Button) dialog.findViewById(R.id.btn_accept);
    final EditText codeEditText = (EditText) dialog.findViewById(R.id.etxt_code_coupon);
    AppUtils.setupInput(getActivity(), codeEditText);
    codeEditText.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Example: "A" leaves accept disabled, while "AB" enables it. Each change of length two or
        // more replaces the click listener, which sends the typed text to a WalletTask with this
        // fragment as the callback.
        if (s.length() < 2) {
          acceptButton.setEnabled(false);
        } else {
          acceptButton.setEnabled(true);
          acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              WalletTask walletTask =
                  new WalletTask(getActivity(), MyMoneyFragment.this, s.toString());
              walletTask.execute();
            }
          });
        }
      }
    });

    ((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // The dialog is shown and the screen is tracked only while the activity is not finishing.
    if (!getActivity().isFinishing()) {
      Analytics.trackScreen(MyMoneyFragment.this, "PromoCode");
      dialog.show();
    }
  }

  @Override
  public void onSuccess(int requestId, Bundle result) {
    // On request 14 the coupon dialog closes and the wallet is refreshed. Requests 17 and 99 are
    // handled only while the fragment is attached, because they need the activity.
    if (requestId == 14) {
      dialog.dismiss();
      WalletUpdater walletUpdater = new WalletUpdater(getActivity());
      walletUpdater.updateWallet();
    } else if (requestId == 17 && isAdded()) {
      Analytics.trackEvent(getActivity(), "Profile", "Withdraw");
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.success_withdraw);

      builder.setNegativeButton(R.string.error_default_button,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
              WalletUpdater walletUpdater = new WalletUpdater(getActivity());
              walletUpdater.updateWallet();
              Analytics.trackEvent(getActivity(), "Profile", "Withdraw");
            }
          });
      builder.show();
    } else if (requestId == 99 && isAdded()) {
      Analytics.trackEvent(getActivity(), "PopUp", "SuccessfulTransfer");
      // Shows the dialog that the confirm button built before the request started.
      withdrawDialog.show();
    }
  }

  @Override
  public void onError(int requestId, String message) {
    // Errors are shown only while the fragment is attached; request ids other than 14, 18 and 99
    // are ignored.
    if (isAdded()) {
      if (requestId == 14) {
        Toast.makeText(getActivity(), getString(R.string.invalid_promo_code), Toast.LENGTH_SHORT)
            .show();
      } else if (requestId == 18) {
        Toast.makeText(getActivity(), getString(R.string.error_delete_wallet), Toast.LENGTH_SHORT)
            .show();
      } else if (requestId == 99) {
        Toast.makeText(getActivity(), R.string.error_ws_location_nearest, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The wallet loader returns only rows of type 'yopcash', ordered by type descending. The bank
    // and money loaders are unfiltered. Any other id returns null.
    if (id == 0) {
      return new CursorLoader(getActivity(), DataContract.Wallet.contentUri, walletProjection,
          "wallet.type = 'yopcash'", null, "type DESC");
    } else if (id == 1) {
      return new CursorLoader(getActivity(), DataContract.Bank.contentUri, bankProjection, null,
          null, null);
    } else if (id == 2) {
      return new CursorLoader(getActivity(), DataContract.Money.contentUri, moneyProjection, null,
          null, null);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> args, Cursor cursor) {
    int id = args.getId();
    if (id == 0) {
      if (cursor != null && cursor.moveToFirst()) {
        // Only the first row is used; the type is checked again before the bonus row is shown.
        String type = cursor.getString(3);
        if ("yopcash".equals(type)) {
          yopBonusView.setVisibility(View.VISIBLE);
          final String yopName = cursor.getString(4);
          final int yopId = cursor.getInt(0);
          // Shows the yop_pay label, a line separator and the pretty amount from column 4.
          yopAmountView.setText(String.format("%s%s%s", getResources().getString(R.string.total_yop_pay),
              System.getProperty("line.separator"), yopName));
          yopBonusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(getActivity(), CouponsActivity.class);
              // Passes the pretty amount under the extra key "0" and the wallet id under
              // "wallet_id".
              intent.putExtra("0", yopName);
              intent.putExtra("wallet_id", yopId);
              startActivity(intent);
            }
          });
        } else {
          yopBonusView.setVisibility(View.GONE);
        }
      }
      // Re-reads the balances every time the wallet loader delivers, even when no row was found.
      getLoaderManager().restartLoader(2, null, this);
    } else if (id == 2) {
      if (cursor != null && cursor.moveToFirst()) {
        // Maps total to in-account, disputed to disputed, withdrawable to available and escrow to
        // not-available.
        inAccountView.setText(cursor.getString(3));
        disputedView.setText(cursor.getString(0));
        availableView.setText(cursor.getString(2));
        notAvailableView.setText(cursor.getString(1));
      }
    } else if (id == 1) {
      if (cursor != null && cursor.moveToFirst()) {
        hasBankAccount = true;
        withdrawButton.setText(R.string.withdraw_yop_pay);
        paymentMethodsView.setVisibility(View.VISIBLE);

        accountStatus = cursor.getString(1);

        // A status other than these three leaves the overlay, the account view and the button
        // state as they were.
        switch (accountStatus) {
          case "VALIDATED":
            overlayStatusView.setVisibility(View.GONE);
            bankAccountView.setVisibility(View.VISIBLE);
            withdrawButton.setEnabled(true);
            break;
          case "PENDING_VALIDATION":
            withdrawButton.setEnabled(false);
            overlayStatusView.setVisibility(View.VISIBLE);
            bankAccountView.setVisibility(View.GONE);
            overlayTitleView.setText(R.string.account_validate_status_pending_title);
            overlaySubtitleView.setText(R.string.account_validate_status_pending_subtitle);
            break;
          case "REJECTED":
            withdrawButton.setEnabled(false);
            overlayStatusView.setVisibility(View.VISIBLE);
            bankAccountView.setVisibility(View.GONE);
            overlayTitleView.setText(R.string.account_validate_status_rejected_title);
            overlaySubtitleView.setText(R.string.account_validate_status_rejected_subtitle);
            break;
        }

        personNameView.setText(cursor.getString(4));
        bankNameView.setText(cursor.getString(5));
        // Compared ignoring case; any value other than CHECKING is shown as a savings account.
        if (cursor.getString(3).equalsIgnoreCase("CHECKING")) {
          accountTypeView.setText(R.string.checking_account_at_yop_pay);
        } else {
          accountTypeView.setText(R.string.savings_account_at_yop_pay);
        }
        accountNumberView.setText(cursor.getString(2));
      } else {
        // With no bank row, the button switches back to adding an account and stays enabled.
        hasBankAccount = false;
        withdrawButton.setText(R.string.add_bank_account);
        withdrawButton.setEnabled(true);
        paymentMethodsView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    if (isVisibleToUser) {
      Analytics.trackScreen(this, "MyMoney");
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  private void showWithdrawDialog() {
    new EventTracker.EventBuilder(getActivity()).setCategory("Profile")
        .setAction("ClickWithdraw").send();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // A pending or rejected account only gets a message and a "no" button. Any other status gets a
    // confirmation whose "yes" starts the withdrawal.
    switch (accountStatus) {
      case "PENDING_VALIDATION":
        builder.setMessage(R.string.bank_account_pending);
        break;
      case "REJECTED":
        builder.setMessage(R.string.bank_account_rejected);
        break;
      default:
        builder.setTitle(R.string.confirm_withdraw_title);
        builder.setMessage(R.string.confirm_withdraw_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Builds the user's URL, adds the encoded path segment "withdraw" and runs a
            // RequestTask that reports back to this fragment.
            Uri.Builder uriBuilder = ApiUrls.userIdUrl(AppPreferences.getUserId(getActivity()));
            uriBuilder.appendEncodedPath("withdraw");
            RequestTask requestTask = new RequestTask(MyMoneyFragment.this, getActivity(), uriBuilder);
            requestTask.execute();

            // The success dialog is built now and shown when the request succeeds; RequestTask
            // reports its result as 99.
            final Dialog alert = new Dialog(getActivity());
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setContentView(R.layout.dialog_withdraw_confirmation);

            // Used by both the accept button and the close image. Either one tracks the success,
            // refreshes the wallet and closes the dialog.
            OnClickListener acceptOnClickListener = new OnClickListener() {
              @Override
              public void onClick(View v) {
                Analytics.trackEvent(getActivity(), "PopUp", "SuccessfulTransferAccept");
                Analytics.trackNamedEvent(getActivity(), null, null, null, "WithdrawSuccess");

                WalletUpdater walletUpdater = new WalletUpdater(getActivity());
                walletUpdater.updateWallet();

                alert.cancel();
              }
            };

            alert.findViewById(R.id.btn_accept).setOnClickListener(acceptOnClickListener);
            alert.findViewById(R.id.img_close).setOnClickListener(acceptOnClickListener);

            withdrawDialog = alert;

            // This dialog is the callback's own parameter, so this cancels the confirmation, not
            // the coupon dialog field.
            dialog.cancel();
          }
        });
        break;
    }
    // The "no" button is added for every status and only cancels the dialog.
    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    builder.show();
  }
}
