/*
 * Lists up to five stored "iugu" wallet cards so the user can pay with one, add a new card, read
 * the payment protection page or open live chat. onCreate connects the list to a
 * CreditCardAdapter, which calls onIndexClick when a card is tapped. Loader 0 queries the wallet
 * table, and its results go through onLoadFinished and bindCursor into the adapter. The
 * PaymentObject from the launching intent is shared state: it is forwarded to
 * AddCreditCardActivity, and on a card tap it is filled in and builds the next intent.
 */
package com.branobex.yop.activities;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.branobex.yop.base.activities.WebActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import unnamed.R;
import unnamed.Analytics;
import unnamed.BaseActivity;
import unnamed.CreditCardAdapter;
import unnamed.DataContract;
import unnamed.IndexClickListener;
import unnamed.MyMoneyFragment;
import unnamed.PaymentObject;
import unnamed.PreferenceStore;

/**
 * Provides a list of registered credit cards.
 */
public class PaymentMethodActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, IndexClickListener {

    private CreditCardAdapter cardAdapter;
    /**
     * Read from the "payment_object" extra in onCreate. onIndexClick calls methods on it, so the
     * launching intent must supply it.
     */
    private PaymentObject paymentObject;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The raw LoaderCallbacks signature delivers Object. onCreateLoader only ever creates a
        // CursorLoader, so the cast holds.
        Cursor data = (Cursor) o;
        bindCursor(loader, data);
    }

    @Override
    protected String getScreenName() {
        return "AddPaymentMethod";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_payment_method);
        setActionBarTitle(getString(R.string.pay_toolbar));
        paymentObject = getIntent().getParcelableExtra("payment_object");
        // The activity is passed twice: as the context and as the IndexClickListener that receives
        // card taps.
        cardAdapter = new CreditCardAdapter(this, this);

        RecyclerView cardList = (RecyclerView) findViewById(R.id.card_rv);
        cardList.setLayoutManager(new LinearLayoutManager(this));
        cardList.setAdapter(cardAdapter);

        findViewById(R.id.lyt_add_cc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentMethodActivity.this, AddCreditCardActivity.class);
                intent.putExtra("payment_object", paymentObject);
                startActivity(intent);
            }
        });

        findViewById(R.id.lyt_alert_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentMethodActivity.this, WebActivity.class);
                String url = "https://shop.example/content/shoppagamento/buyer";
                intent.putExtra("url", url);
                // The title goes in as an int resource id, not as a resolved string.
                intent.putExtra("title", R.string.yop_pay_definition);
                startActivity(intent);
            }
        });

        // The dialog shows only when shouldShowProtectedPopUp returns false.
        // markProtectedPopUpShown runs before the dialog is built, so the stored flag is updated
        // even if the user never presses the button.
        if (!PreferenceStore.shouldShowProtectedPopUp(this)) {
            Analytics.logEvent(this, "PopUp", "ShopPagoBenefitsForBuyers");
            PreferenceStore.markProtectedPopUpShown(this);
            final Dialog dialog = new Dialog(this);
            // Android only accepts window feature requests before content is set, so this call
            // must come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yop_pay_protected);
            Button button = (Button) dialog.findViewById(R.id.btn_understood);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(PaymentMethodActivity.this, "PopUp", "ShopPagoBenefitsForBuyersUnderstood");
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // Id 0 is the only id that onCreateLoader, bindCursor and onLoaderReset act on.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first showing restarts the loader that
        // was just created. After that, the wallet rows are re-queried every time the screen comes
        // back, such as after AddCreditCardActivity.
        getLoaderManager().restartLoader(0, null, this);
    }

    /* CURSOR LOADER */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;

        if (id == 0) {
            // Only rows with type 'iugu' are read. The LIMIT is appended to the sort order, so at
            // most the five highest _id values come back, newest first. For example, ids 3 to 9
            // yield 9, 8, 7, 6 and 5.
            loader = new CursorLoader(this, DataContract.Wallet.CONTENT_URI,
                    MyMoneyFragment.walletProjection, "type = 'iugu'", null, "_id DESC LIMIT 5");
        } else {
            // No other id is ever requested, so this branch only covers unexpected ids.
            loader = null;
        }

        return loader;
    }

    public void bindCursor(Loader<Cursor> cursorLoader, Cursor data) {
        int loaderId = cursorLoader.getId();
        if (loaderId == 0) {
            cardAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            // Drops the adapter's reference to the old cursor before the loader closes it.
            cardAdapter.swapCursor(null);
        }
    }

    // On card clicked start the intent built by the payment object
    @Override
    public void onIndexClick(int position) {
        // Uses the same 'iugu' type the loader filters on, and stores the tapped list position as
        // the wallet id. The started intent is whatever PaymentObject.buildIntent returns.
        paymentObject.setPaymentMethod("iugu");
        paymentObject.setWalletId(position);
        startActivity(paymentObject.buildIntent(this));
    }

    /* OPTIONS MENU */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.livechat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.livechat) {
            // The livechat menu entry opens the chat screen and reports the item as handled. Other
            // items fall through to the base class.
            startActivity(new Intent(this, ZopimChatActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
