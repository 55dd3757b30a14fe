/*
 * Shows one deal (bid), chosen by the "extra_bid_id" extra, in a RecyclerView fed by two cursor
 * loaders. Loader 0 queries the deal row. Each time it delivers, loader 1 is restarted to query
 * variants by the adapter's variant hash. onResume reruns both loaders and starts a BidViewTask,
 * and a success callback with request id 9 starts it again. Intent extras can open a payment
 * confirmation dialog (bank-slip or plain) or a tracking web page, and the dialog's visibility is
 * carried across recreation through saved state. Adapter click callbacks route to other screens,
 * share intents, a chat fallback dialog and the payment actions.
 */
package com.branobex.yop.activities;
import android.support.v4.content.CursorLoader;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.base.activities.WebActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import unnamed.R;
import unnamed.AppRater;
import unnamed.Analytics;
import unnamed.BaseActivity;
import unnamed.BidActionTask;
import unnamed.BidViewTask;
import unnamed.DealCardAdapter;
import unnamed.ImageUrlBuilder;
import android.support.v4.content.Loader;
import unnamed.PaymentObject;
import unnamed.PreferenceStore;
import unnamed.ApiTaskCallback;
import unnamed.DataContract;
import unnamed.EventTracker;

public class DealDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        DealCardAdapter.ActionListener, ApiTaskCallback {

    /**
     * Created in onCreate before either loader starts, because onCreateLoader reads its variant
     * hash and every click handler reads deal fields from it.
     */
    private DealCardAdapter adapter;
    /**
     * -1 when the extra is absent, and it is then used as is in the deal query, the tasks and
     * every intent extra built below.
     */
    private int bidId;

    /**
     * The payment confirmation popup, kept so onSaveInstanceState can report whether it is showing
     * and onDestroy can dismiss it.
     */
    private Dialog confirmDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deal_details);
        setActionBarTitle(R.string.details);


        // With no extra the deal selection becomes "deal.bid_id = -1".
        bidId = getIntent().getIntExtra("extra_bid_id", -1);
        String tracking = getIntent().getStringExtra("tracking_number");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new DealCardAdapter(this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Both ids are dispatched in onCreateLoader: 0 for the deal and 1 for its variants.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(1, null, this);



        // The payment popup takes precedence, so a "tracking_number" extra opens WebActivity only
        // when no popup is requested.
        // After a recreation the popup comes back only if it was on screen.
        if (savedInstanceState == null ? getIntent().getBooleanExtra("extra_popup", false)
                : savedInstanceState.getBoolean("popup_showing", false)) {
            if("bank_slip".equals(getIntent().getStringExtra("method_pay"))) {
                if (confirmDialog == null) {
                    confirmDialog = new Dialog(DealDetailActivity.this);
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    confirmDialog.setContentView(R.layout.dialog_pay_ok_bank_slip);

                    final Button btnContinue = (Button) confirmDialog.findViewById(R.id.btn_continue);
                    final SimpleDraweeView draweeView = (SimpleDraweeView) confirmDialog.findViewById(R.id.img_item);
                    final TextView txtName = (TextView) confirmDialog.findViewById(R.id.txt_item_name);
                    final TextView txtDescription = (TextView) confirmDialog.findViewById(R.id.txt_description);
                    draweeView.setImageURI(new ImageUrlBuilder(this)
                            .avatarUri(getIntent().getStringExtra("extra_image")));
                    txtName.setText(getIntent().getStringExtra("extra_title"));
                    // The user's stored email is formatted into the message text.
                    txtDescription.setText(getString(R.string.sent_bank_sleep_mail,
                            PreferenceStore.getMyEmail(this)));

                    btnContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.trackEvent(DealDetailActivity.this, null, null, null, "ClickCloseSuccessfulPurchase");
                            Analytics.trackEvent(DealDetailActivity.this, "PopUp", "StepsToFollowBankTicketClickContinue");
                            // hide() leaves the dialog object alive but not showing, so
                            // isShowing() is false and a later save records "popup_showing" as
                            // false.
                            confirmDialog.hide();
                            openBankSlip();
                        }
                    });
                    // Logged once, when the bank-slip popup is first shown.
                    Analytics.trackEvent(this, "PopUp", "StepsToFollowBankTicket");
                    confirmDialog.show();
                }
            } else {
                if (confirmDialog == null) {
                    confirmDialog = new Dialog(DealDetailActivity.this);
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    confirmDialog.setContentView(R.layout.dialog_pay_ok);

                    final Button btnContinue = (Button) confirmDialog.findViewById(R.id.btn_continue);
                    final SimpleDraweeView draweeView = (SimpleDraweeView) confirmDialog.findViewById(R.id.img_item);
                    final TextView txtName = (TextView) confirmDialog.findViewById(R.id.txt_item_name);
                    draweeView.setImageURI(new ImageUrlBuilder(this)
                            .avatarUri(getIntent().getStringExtra("extra_image")));
                    txtName.setText(getIntent().getStringExtra("extra_title"));

                    btnContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.trackEvent(DealDetailActivity.this, null, null, null, "ClickCloseSuccessfulPurchase");
                            // Hidden rather than dismissed, so onDestroy still dismisses the same
                            // instance.
                            confirmDialog.hide();
                        }
                    });
                    confirmDialog.show();
                }
            }
        } else if (savedInstanceState == null && tracking != null) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("tracking_number", tracking);
            startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // For example, a rotation while the popup is visible stores true, and onCreate then
        // rebuilds the popup from the original intent extras.
        outState.putBoolean("popup_showing", confirmDialog != null && confirmDialog.isShowing());
    }

    @Override
    protected void onDestroy() {
        if (confirmDialog != null) {
            // Dismissing before the activity goes away keeps the dialog's window from outliving
            // it.
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting instead of reusing reruns both queries every time the screen returns to the
        // foreground, for example after the feedback or payment screens.
        getSupportLoaderManager().restartLoader(0, null, this);
        getSupportLoaderManager().restartLoader(1, null, this);
        loadBidDetails();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than 0 or 1.
        CursorLoader loader = null;
        if (id == 0) {
            loader = new CursorLoader(this, DataContract.Deal.contentUri,
                    DealCardAdapter.DEAL_PROJECTION, "deal.bid_id = " + bidId, null, null);
        } else if (id == 1){
            Uri uri;
            // Until the adapter knows a variant hash, the whole Variants table is queried, and
            // onLoadFinished filters the result by the first row's column 0.
            if (adapter.getVariantHash() == null) {
                uri = DataContract.Variants.contentUri;
            } else {
                uri = DataContract.Variants.uriForPath(adapter.getVariantHash());
            }
            loader = new CursorLoader(this, uri, DealCardAdapter.VARIANT_PROJECTION, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loaderId, Cursor cursor) {
        int id = loaderId.getId();
        if (id == 0) {
            adapter.swapCursor(cursor);
            // A new deal cursor can change the variant hash, so the variant query is rebuilt from
            // it.
            getSupportLoaderManager().restartLoader(1, null, this);
        } else if (id == 1 && cursor != null && cursor.moveToFirst()) {
            // Only the first row is checked: features load only when its column 0 equals the
            // adapter's current hash, so a result from an outdated hash is dropped.
            if (cursor.getString(0).equals(adapter.getVariantHash())) {
                adapter.loadFeatures(cursor);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            // Only the deal loader clears the adapter; resetting loader 1 leaves the loaded
            // features in place.
            adapter.swapCursor(null);
        }
    }

    private void loadBidDetails() {
        // A new task is created on every call, because a task instance is executed once.
        new BidViewTask(this, bidId).execute();
    }

    @Override
    public void onSuccess(int requestId, Bundle response) {
        // request 9 reloads the bid details
        if (requestId == 9) {
            loadBidDetails();
        }
    }

    @Override
    public void onError(int requestId, String error) {

    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("item_id", adapter.getItemId());
        startActivity(intent);
    }

    @Override
    public void onEmailClick() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{adapter.getEmail()});
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    @Override
    public void onChatClick() {
        // Without support chats, a dialog offers the general chat screen or closing instead.
        if (adapter.hasSupportChats()) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversation_id", adapter.getConversationId());
            startActivity(intent);
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_chat_no_available);
            View yopChat = dialog.findViewById(R.id.btn_chat_yop);
            yopChat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is cancelled before the chat screen starts, so it is gone on
                    // return.
                    dialog.cancel();
                    startActivity(new Intent(DealDetailActivity.this, ZopimChatActivity.class));
                }
            });
            // One listener serves both the close image and the cancel button.
            View.OnClickListener closeListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            };

            dialog.findViewById(R.id.img_close).setOnClickListener(closeListener);
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(closeListener);
            dialog.show();
        }
    }

    @Override
    public void onClickUser() {
        Intent intent = new Intent(DealDetailActivity.this, ProfileActivity.class);
        intent.putExtra("idUser", adapter.getUserId());
        startActivity(intent);

    }

    @Override
    public void onPayClick(String action) {
        // Three action strings are recognised, and any other value does nothing.
        if ("PAY_WITH_YOP_PAY".equals(action)) {
            final PaymentObject payment = new PaymentObject(bidId, adapter.getItemId());
            // The payment screen starts only in onReady, after the payment object has finished
            // loading.
            payment.load(this, new PaymentObject.ItemShareCallback() {
                @Override
                public void onReady() {
                    startActivity(payment.buildIntent(DealDetailActivity.this));
                }
            });
        } else if ("PAY".equals(action)) {
            EventTracker.EventBuilder builder = new EventTracker.EventBuilder(this);
            builder.putExtraProperty("ContentType", "AgreeSeller");
            builder.setNote("PaymentMethodConfirmation");
            // Price comes from the adapter, while installments (0) and "YopPagoEnabled" ("No") are
            // fixed for this direct-payment path.
            builder.putProperty("Price", Double.valueOf(adapter.getPrice()));
            builder.putProperty("Cuotas", Integer.valueOf(0));
            builder.putProperty("YopPagoEnabled", "No");
            builder.setCategory("Payment").setAction("Confirmation");

            // Sends the "COMPLETE" action for this bid with the event attached, and its result
            // arrives in onSuccess or onError of this activity.
            BidActionTask task = new BidActionTask(this, this, bidId, "COMPLETE", builder);
            task.execute();
        } else if ("bank_slip".equals(action)) {
            openBankSlip();
        }

    }

    @Override
    public void onRateClick() {
        Intent intent = new Intent(this, LeaveFeedbackActivity.class);
        intent.putExtra("EXTRA_BID_ID", bidId);
        intent.putExtra("SELLER", adapter.isSeller());
        intent.putExtra("EXTRA_ITEM_DESCRIPTION", adapter.getTitle());
        // Request code 15; the deal is reloaded in onResume when the user comes back.
        startActivityForResult(intent, 15);
    }

    @Override
    public void onShipmentClick(String tracking) {
        // A seller with a tracking number shares it, and a seller without one goes on to enter it.
        // A buyer always gets the web page, even when tracking is null.
        if (adapter.isSeller()) {
            if (tracking != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, tracking);
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
                Analytics.trackEvent(this, "Share", "LabelForDispatch");
            } else {
                Intent intent = new Intent(this, TrackingNumberActivity.class);
                intent.putExtra("bid_id", bidId);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("tracking_number", tracking);
            intent.putExtra("analytics_tag", "TrackingShipment");
            startActivity(intent);
        }
    }

    @Override
    public void onHelpClick() {
        // The role string and the problem text both follow adapter.isSeller().
        AppRater.sendChatSupportEmail(this,
                bidId, (adapter.isSeller() ? "SELLER" : "BUYER"),
                adapter.isSeller() ? getString(R.string.problem_sell)
                        : getString(R.string.problem_buy));
    }


    /**
     * Used both by the bank-slip popup's continue button and by the "bank_slip" pay action, and
     * the URL comes from the deal data currently in the adapter.
     */
    private void openBankSlip() {
        Intent intent = new Intent(this, ViewBankSlipActivity.class);
        intent.putExtra("extra_url", adapter.getBankSlipUrl());
        startActivity(intent);
    }
}
