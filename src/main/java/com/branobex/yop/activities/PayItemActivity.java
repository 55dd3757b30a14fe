/*
 * Drives a checkout review screen: onCreate takes a PaymentObject from the launching intent, binds
 * the views and starts cursor loaders, and applyLoadResult fills the screen from each result while
 * copying wallet ids, the payment method and the installment choice back into that PaymentObject.
 * The price and amount fields are shared between the loader callbacks and submitPayment, which
 * turns them into a JSON list of payment conditions for PaymentTask. The task's outcome comes back
 * in onSuccess, which leaves for the deal screen, or onError, which shows a retry dialog for the
 * error code. Because every selection clause embeds ids read from paymentObject, onResume restarts
 * all loaders so each query runs again with the current ids.
 */
package com.branobex.yop.activities;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;
import unnamed.ApiUrls;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.ImageUrlBuilder;
import unnamed.AppUtils;
import unnamed.ApiTaskCallback;
import unnamed.PaymentObject;
import unnamed.MyMoneyFragment;
import unnamed.Analytics;
import unnamed.PaymentTask;
import android.support.v4.content.ContextCompat;

/**
 * Checkout screen that reviews an item, its payment method, installments, Yop Cash and shipping,
 * then submits the payment. Data arrives through five cursor loaders: 0 is the card or bank slip
 * wallet, 1 the Yop Cash wallet, 2 the bid and item, 3 the installment options, and 4 the shipping
 * address. PaymentTask outcomes come back through ApiTaskCallback.
 */
public class PayItemActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ApiTaskCallback {
    /**
     * Column order matters: case 3 of applyLoadResult and fillInstallment read by index: 0 id, 1
     * per-installment price text, 2 quantity, 3 final price text, 4 amount, 5 total, 6 Yop Cash
     * amount, 7 Yop Cash text, 8 shipping text, 9 shipping amount, 10 total to pay, 12
     * description.
     */
    public static final String[] installmentProjection = {
        "installments._id",
        "installments.installments_price_pretty",
        "installments.installments_quantity",
        "installments.final_pretty_price",
        "installments.amount",
        "installments.price_total",
        "installments.yop_cash_amount",
        "installments.yop_cash_pretty",
        "installments.shipping_price_pretty",
        "installments.credit_card_shipping_amount",
        "installments.total_to_pay_amount",
        "installments.item_pretty_price",
        "installments.payment_description"
    };
    /**
     * Read by index in case 2: 1 title, 2 image, 3 numeric price, 4 and 5 old and current price
     * text, 6 discount, 7 bid price text, 8 and 9 feature label and value, 10 free-shipping flag.
     */
    private static final String[] itemProjection = {
        "items._id",
        "items.title",
        "bids.image_url",
        "bids.price",
        "variants.pretty_price",
        "variants.promotional_price",
        "items.discount",
        "bids.pretty_price",
        "features.label",
        "variant_definitions.value",
        "items.free_shipping"
    };
    /**
     * Loader 1 only needs the id of the Yop Cash wallet, read as column 0.
     */
    private static final String[] walletIdProjection = {
        "wallet._id"
    };
    /**
     * Case 4 shows columns 3 and 4 as "street number" and columns 0, 2, 1 as "cep - neighbourhood
     * - city".
     */
    private static final String[] addressProjection = {
        "cep",
        "city",
        "neighbourhood",
        "street",
        "number"
    };
    /**
     * Read from the intent, replaced by onActivityResult, changed by the loader callbacks and
     * handed on to every screen this one opens.
     */
    private PaymentObject paymentObject;
    private String itemImageUrl;
    private String itemTitle;
    /**
     * Exact decimal bid price from loader 2; submitPayment passes it to PaymentTask as a double,
     * so it is zero there if loader 2 has not delivered yet.
     */
    private BigDecimal price;
    /**
     * Amount and total of the card or bank-slip condition; both stay null until loader 3 reaches
     * fillInstallment or the bank_slip branch.
     */
    private BigDecimal installmentAmount;
    private BigDecimal installmentTotal;
    /**
     * Zero means no Yop Cash condition is sent; fillInstallment overwrites it with the value of
     * the chosen installment row.
     */
    private BigDecimal yopCashAmount;
    /**
     * Taken from the total-to-pay column; when yopCashAmount reaches it the wallet condition is
     * dropped and the method becomes full_yop_cash.
     */
    private BigDecimal yopCashLimit;
    private BigDecimal shippingPrice;
    /**
     * Stays -1 until loader 3 selects a row; it is sent as the installment count of the wallet
     * condition.
     */
    private int selectedInstallments = -1;
    /**
     * Set by loader 2 but applied at the end of every applyLoadResult call, so it overrides
     * shipment text whichever loader finishes last.
     */
    private boolean freeShipping;

    private TextView bidAmount;
    private TextView shipmentAmount;
    private TextView paymentSubtitle;
    private TextView paymentTitle;
    private TextView finalPrice;
    private Button confirmButton;
    private TextView shipmentTitle;
    private TextView shipmentOptions;
    private TextView shipmentPrice;
    private TextView addressSelected;
    private TextView addressInformation;
    private ImageView paymentMethodImage;
    private View shipmentAddressLayout;
    private View yopCashLayout;
    private View shippingMethodLayout;
    private View payShippingLayout;
    private View installmentsContainer;
    private TextView installmentsTxt;
    private TextView priceTxt;
    private View paymentMethodLayout;
    private View editShipmentAddress;
    private View alertShipment;
    private ImageView addressImage;
    private TextView firstFeatureName;
    private TextView firstFeatureValue;
    private TextView secondFeatureName;
    private TextView secondFeatureValue;
    private TextView installmentsDescription;

    /**
     * Pieces of the onError message split on ":"; only index 1, the code, picks the dialog text
     * and the analytics name.
     */
    private String[] alertParts;

    @Override
    protected String getScreenName() {
        return "Checkout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_item);
        setActionBarTitle(getString(R.string.review_purchase));

        // Zeroed so that the compareTo checks in submitPayment and applyLoadResult have a value
        // before loader 3 delivers.
        price = BigDecimal.ZERO;
        yopCashAmount = BigDecimal.ZERO;
        shippingPrice = BigDecimal.ZERO;
        yopCashLimit = BigDecimal.ZERO;

        // Every later step dereferences paymentObject, so the screen needs this extra to be
        // present.
        paymentObject = getIntent().getParcelableExtra("payment_object");

        bidAmount = (TextView) findViewById(R.id.bid_amount);
        paymentSubtitle = (TextView) findViewById(R.id.txt_pay_method);
        paymentTitle = (TextView) findViewById(R.id.txt_pay_with);
        finalPrice = (TextView) findViewById(R.id.final_price);
        shipmentTitle = (TextView) findViewById(R.id.txt_shipment_title);
        shipmentOptions = (TextView) findViewById(R.id.txt_shipment_options);
        shipmentPrice = (TextView) findViewById(R.id.txt_shipment_price);
        shipmentAmount = (TextView) findViewById(R.id.shipment_amount);
        addressSelected = (TextView) findViewById(R.id.txt_address_selected);
        addressInformation = (TextView) findViewById(R.id.txt_address_information_selected);
        confirmButton = (Button) findViewById(R.id.btn_pay_confirm);
        paymentMethodImage = (ImageView) findViewById(R.id.img_payment_method);
        shipmentAddressLayout = findViewById(R.id.lyt_shipment_address);
        yopCashLayout = findViewById(R.id.lyt_pay_yop_cash);
        shippingMethodLayout = findViewById(R.id.lyt_shipping_method);
        payShippingLayout = findViewById(R.id.lyt_pay_shipping);
        installmentsContainer = findViewById(R.id.installments_container);
        installmentsTxt = (TextView) findViewById(R.id.installments_txt);
        priceTxt = (TextView) findViewById(R.id.price_txt);
        editShipmentAddress = findViewById(R.id.img_edit_shipment_address);
        alertShipment = findViewById(R.id.txt_alert_shipment);
        addressImage = (ImageView) findViewById(R.id.img_address);
        firstFeatureName = (TextView) findViewById(R.id.txt_first_feature_name);
        firstFeatureValue = (TextView) findViewById(R.id.txt_first_feature_value);
        secondFeatureName = (TextView) findViewById(R.id.txt_second_feature_name);
        secondFeatureValue = (TextView) findViewById(R.id.txt_second_feature_value);
        installmentsDescription = (TextView) findViewById(R.id.installments_description);

        // The installments picker returns a replacement PaymentObject under request code 0, which
        // onActivityResult takes over.
        installmentsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PayItemActivity.this, InstallmentsActivity.class);
                i.putExtra("payment_object", paymentObject);
                startActivityForResult(i, 0);
            }
        });

        // Loader 4 is started only in the shipping branch below, though onResume restarts it
        // whether or not shipping applies.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(3, null, this);
        getLoaderManager().initLoader(2, null, this);

        paymentMethodLayout = findViewById(R.id.lyt_payment_method);
        // The payment method picker is started without a result, so it does not replace
        // paymentObject here; onResume re-runs the queries when the user comes back.
        paymentMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PayItemActivity.this, SelectPaymentMethodActivity.class);
                i.putExtra("payment_object", paymentObject);
                startActivity(i);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });

        // With shipping, the address, shipping cost and edit views are shown now, before loader 4
        // fills them.
        if (paymentObject.hasShipping()) {
            getLoaderManager().initLoader(4, null, this);

            shipmentAddressLayout.setVisibility(View.VISIBLE);
            payShippingLayout.setVisibility(View.VISIBLE);
            shipmentPrice.setVisibility(View.VISIBLE);
            editShipmentAddress.setVisibility(View.VISIBLE);

            // initLoader with an id that is already started reuses that loader instead of creating
            // a second one.
            getLoaderManager().initLoader(4, null, this);
        } else {
            payShippingLayout.setVisibility(View.GONE);
            shipmentPrice.setVisibility(View.GONE);

            // Without shipping the edit icon is hidden only when the shipment cannot be changed;
            // otherwise it keeps its layout visibility.
            if (!paymentObject.canChangeShipment()) {
                editShipmentAddress.setVisibility(View.GONE);
            }
        }

        paymentObject.load(this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request leaves the current paymentObject; since onResume
        // runs after this, the restarted installment query already sees the new installment id.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            paymentObject = data.getParcelableExtra("payment_object");
        }
    }

    /**
     * Builds the request body from the fields loaded earlier. Example: Yop Cash 30, limit 100,
     * shipping 15 gives three conditions: (Yop Cash wallet, 30, 1, 30), (main wallet,
     * installmentAmount, selectedInstallments, installmentTotal) and (main wallet, 15, 1, 15).
     * With Yop Cash 100 and limit 100 the middle condition is left out.
     */
    private void submitPayment() {
        JSONObject body = new JSONObject();
        JSONArray paymentConditions;
        JSONObject address;

        // Add payer data
        if (paymentObject.getWalletId() == -999) {
            // Payer name, document and address are sent only when the wallet id equals -999.
            address = new JSONObject();
            try {
                address.put("number", paymentObject.getNumber());
                address.put("zip_code", paymentObject.getZipCode());
                address.put("complement", paymentObject.getComplement());
                address.put("street", paymentObject.getStreet());
                address.put("district", paymentObject.getDistrict());

                body.put("payer_name", paymentObject.getPayerName());
                body.put("payer_document", paymentObject.getPayerDocument());
                body.put("payer_address", address);
            } catch (JSONException ignored) {
            }
        }

        paymentConditions = new JSONArray();
        // Confirm stops taking taps before the task starts; only the onError dialogs turn it back
        // on, since success navigates away.
        setConfirmEnabled(false);
        if (yopCashAmount.compareTo(BigDecimal.ZERO) > 0) {
            int conditionId = paymentObject.getYopCashWalletId();
            paymentConditions.put(paymentCondition(conditionId, yopCashAmount, 1, yopCashAmount));
        }

        // Strictly less: when Yop Cash equals or exceeds the total to pay, the main wallet is not
        // charged for the item.
        if (yopCashAmount.compareTo(yopCashLimit) < 0) {
            int conditionId = paymentObject.getWalletId();
            paymentConditions.put(paymentCondition(conditionId, installmentAmount,
                    selectedInstallments, installmentTotal));
        }

        try {
            // The shipping budget id is sent whenever shipping applies, but a shipping condition
            // is added only for a positive price, charged to the main wallet in one installment.
            if (paymentObject.hasShipping()) {
                body.put("shipping_budget_id", paymentObject.getShippingBudgetId());

                if (shippingPrice.compareTo(BigDecimal.ZERO) > 0) {
                    int conditionId = paymentObject.getWalletId();
                    paymentConditions.put(paymentCondition(conditionId, shippingPrice, 1, shippingPrice));
                }
            }

            body.put("payment_conditions", paymentConditions);
        } catch (JSONException ignored) {
        }

        // PaymentTask reports back through onSuccess or onError on this activity.
        new PaymentTask(this, this, paymentObject, body, selectedInstallments, price.doubleValue()).execute();
    }

    /**
     * Builds one entry of payment_conditions; the BigDecimal values are put as numbers, so the
     * JSON keeps their decimal digits.
     */
    private JSONObject paymentCondition(int id, BigDecimal amount, int installments, BigDecimal total) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("amount", amount);
            obj.put("installments", installments);
            obj.put("total", total);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is returned, so keys after the failing
            // put are absent.
            return obj;
        }

        return obj;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.livechat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the live chat and home items are handled here; everything else goes to the base
        // class and its answer is returned.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.livechat) {
            startActivity(new Intent(this, ZopimChatActivity.class));
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restartLoader drops the old result and calls onCreateLoader again, so wallet, item and
        // address ids changed on other screens reach the selection clauses.
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(3, null, this);
        getLoaderManager().restartLoader(2, null, this);
        getLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish to the previous screen; it opens the deal detail without the
        // success popup.
        openDealDetail(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id outside 0 to 4 leaves loader null and that null is returned.
        CursorLoader loader = null;
        Uri baseUri;

        switch (id) {
            case 0:
                baseUri = DataContract.Wallet.CONTENT_URI;
                String selectionClause;
                // With no wallet chosen (-1) any card or bank-slip wallet matches, and the
                // descending sort with LIMIT 1 takes the highest id, e.g. wallets 3 and 7 give 7.
                if (paymentObject.getWalletId() != -1) {
                    selectionClause = "(type = 'iugu' OR type = 'bank_slip') AND _id = " + paymentObject.getWalletId();
                } else {
                    selectionClause = "(type = 'iugu' OR type = 'bank_slip')";
                }
                loader = new CursorLoader(this, baseUri, MyMoneyFragment.walletProjection,
                        selectionClause, null, "_id DESC LIMIT 1");
                break;
            case 1:
                baseUri = DataContract.Wallet.CONTENT_URI;
                // Only the first Yop Cash wallet row is read in applyLoadResult.
                loader = new CursorLoader(this, baseUri, walletIdProjection, "type = 'yopcash'", null, null);
                break;
            case 2:
                baseUri = DataContract.Bids.uriForId(paymentObject.getBidId());

                // Several rows can come back for one bid; case 2 reads the features of the first
                // two.
                loader = new CursorLoader(this, baseUri, itemProjection, null, null, null);
                break;
            case 3:
                baseUri = DataContract.Installments.CONTENT_URI;

                // Ascending quantity puts the smallest installment count first, which is the row
                // used when no installment id has been chosen.
                loader = new CursorLoader(this, baseUri, installmentProjection,
                        "item_id = " + paymentObject.getItemId(), null,
                        "installments.installments_quantity ASC");
                break;
            case 4:
                baseUri = DataContract.ShippingAddress.CONTENT_URI;

                loader = new CursorLoader(this, baseUri, addressProjection,
                        "_id = " + paymentObject.getAddressId(), null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks types pass an Object, which is cast to the Cursor that the
        // CursorLoader produces.
        applyLoadResult(loader, (Cursor) data);
    }

    /**
     * Each case handles one loader id and only acts when the cursor has a first row, except case
     * 4, which checks the address id before the cursor; the free-shipping block after the switch
     * runs for every id.
     */
    public void applyLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                if (cursor != null && cursor.moveToFirst()) {
                    // The branch follows the method stored in paymentObject, not the type column
                    // of the wallet row.
                    String method = paymentObject.getPaymentMethod();

                    if ("bank_slip".equals(method)) {
                        installmentsContainer.setVisibility(View.GONE);
                        paymentTitle.setText(R.string.bank_slip_method);
                        paymentMethodImage.setImageResource(R.drawable.ic_bank_slip_pay);
                        paymentSubtitle.setText(R.string.pay_with_bank_slip_subtitle);
                    } else if ("iugu".equals(method)) {
                        // Writing the found id back lets case 3 see a wallet id other than -1 on
                        // its next load; until then an iugu payment with no wallet chosen fills no
                        // installment.
                        paymentObject.setWalletId(cursor.getInt(0));
                        String brand = cursor.getString(1);
                        String parsedBrand;
                        // Capitalises the brand's first letter with the Brazilian locale, e.g.
                        // "visa" becomes "Visa"; an empty or null brand is passed through as it
                        // is.
                        if (!TextUtils.isEmpty(brand)) {
                            String firstCharacter = brand.substring(0, 1).toUpperCase(ApiUrls.brazilLocale);
                            parsedBrand = firstCharacter + brand.substring(1);
                        } else {
                            parsedBrand = brand;
                        }

                        paymentTitle.setText(R.string.pay_with_card);
                        // Column 1 of MyMoneyFragment.walletProjection is the brand, and the last
                        // four characters of column 2 go into the "ending in" text.
                        paymentSubtitle.setText(String.format(getString(R.string.vendor_ending_in),
                            parsedBrand,
                            AppUtils.lastCharacters(cursor.getString(2), 4)));
                        paymentMethodImage.setImageResource(AppUtils.cardBrandIcon(cursor.getString(1)));
                    }
                }
                break;
            case 1:
                if (cursor != null && cursor.moveToFirst()) {
                    // Kept for submitPayment, which charges the Yop Cash condition to this wallet
                    // id.
                    int yopCashId = cursor.getInt(0);

                    paymentObject.setYopCashWalletId(yopCashId);
                }
                break;
            case 2:
                if (cursor != null && cursor.moveToFirst()) {
                    // Parsed from text so the exact decimal digits survive, e.g. "149.90" stays
                    // 149.90 rather than a binary double.
                    price = new BigDecimal(cursor.getString(3));
                    SimpleDraweeView payItemPhoto = (SimpleDraweeView) findViewById(R.id.img_pay_item_photo);
                    TextView payItemPrice = (TextView) findViewById(R.id.txt_pay_item_price);
                    TextView payItemOldPrice = (TextView) findViewById(R.id.txt_pay_item_old_price);
                    itemImageUrl = cursor.getString(2);
                    payItemPhoto.setImageURI(new ImageUrlBuilder(this).avatarUri(itemImageUrl));
                    itemTitle = cursor.getString(1);
                    ((TextView) findViewById(R.id.txt_pay_item_title)).setText(itemTitle);
                    payItemPrice.setText(cursor.getString(5));

                    // A positive discount shows the variant price as a struck-through old price
                    // next to the promotional price.
                    if (!cursor.isNull(6) && cursor.getDouble(6) > 0) {
                        payItemOldPrice.setText(cursor.getString(4), TextView.BufferType.SPANNABLE);
                        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                        ((Spannable) payItemOldPrice.getText()).setSpan(
                                strikethroughSpan, 0, payItemOldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        payItemOldPrice.setVisibility(View.VISIBLE);
                    }

                    bidAmount.setText(AppUtils.formatPrice(cursor.getString(7), 0.6f));
                    // No shipping method, or ARRANGE_WITH_SELLER, gives the arrange-with-seller
                    // state, and a tap on the shipping row only reveals the alert text.
                    if (paymentObject.getShippingMethod() == null
                            || paymentObject.getShippingMethod().equals("ARRANGE_WITH_SELLER")) {
                        showAgreeWithSeller();
                        shippingMethodLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertShipment.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // Only CORREIOS gets its description from paymentObject; any other method
                        // shows the generic title and expiration text.
                        if (paymentObject.getShippingMethod().equals("CORREIOS")) {
                            shipmentTitle.setText(R.string.simple_delivery);
                            shipmentOptions.setText(paymentObject.getShippingDescription(this));
                        } else {
                            shipmentTitle.setText(R.string.simple_title);
                            shipmentOptions.setText(R.string.simple_expiration);
                        }
                        // Both rows open the shipment screen only while canChangeShipment is true;
                        // otherwise a tap does nothing.
                        shippingMethodLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (paymentObject.canChangeShipment()) {
                                    Intent i = new Intent(PayItemActivity.this, ShipmentActivity.class);
                                    i.putExtra("payment_object", paymentObject);
                                    startActivity(i);
                                }
                            }
                        });
                        shipmentAddressLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (paymentObject.canChangeShipment()) {
                                    Intent i = new Intent(PayItemActivity.this, ShipmentActivity.class);
                                    i.putExtra("payment_object", paymentObject);
                                    startActivity(i);
                                }
                            }
                        });
                    }

                    freeShipping = cursor.getInt(10) > 0;

                    // The first row's feature is shown; a second one comes from the next row only
                    // when that row has a label, e.g. rows Color/Blue and Size/M show both pairs.
                    // Without a first label all four views are hidden.
                    if (!cursor.isNull(8)) {
                        String firstFeature = cursor.getString(8);
                        String firstFeatureValueString = cursor.getString(9);

                        firstFeatureName.setText(firstFeature);
                        firstFeatureValue.setText(firstFeatureValueString);

                        firstFeatureName.setVisibility(View.VISIBLE);
                        firstFeatureValue.setVisibility(View.VISIBLE);

                        if (cursor.getCount() > 1) {
                            if (cursor.moveToNext() && !cursor.isNull(8)) {
                                String secondFeature = cursor.getString(8);
                                String secondFeatureValueString = cursor.getString(9);

                                secondFeatureName.setText(secondFeature);
                                secondFeatureValue.setText(secondFeatureValueString);

                                secondFeatureName.setVisibility(View.VISIBLE);
                                secondFeatureValue.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        firstFeatureName.setVisibility(View.GONE);
                        firstFeatureValue.setVisibility(View.GONE);
                        secondFeatureName.setVisibility(View.GONE);
                        secondFeatureValue.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (cursor != null && cursor.moveToFirst()) {
                    // Yop Cash amount
                    yopCashAmount = new BigDecimal(cursor.getString(6));
                    yopCashLimit = new BigDecimal(cursor.getString(10));

                    // A null shipping amount keeps the previous shippingPrice, which starts at
                    // zero.
                    if (!cursor.isNull(9)) {
                        shippingPrice = new BigDecimal(cursor.getString(9));
                    }

                    if (yopCashAmount.compareTo(BigDecimal.ZERO) > 0) {
                        yopCashLayout.setVisibility(View.VISIBLE);
                        TextView yopCashText = (TextView) findViewById(R.id.yop_cash_amount);
                        String yopCashDescription = String.format("- %s", cursor.getString(7));

                        yopCashText.setText(AppUtils.formatPrice(yopCashDescription, 0.6f));

                        // Switching the method here is seen by the read a few lines below, so the
                        // same load already takes the full_yop_cash branch; e.g. Yop Cash 120
                        // against a total of 100 switches, 80 does not.
                        if (yopCashAmount.compareTo(yopCashLimit) >= 0) {
                            paymentObject.setPaymentMethod("full_yop_cash");
                        }
                    } else {
                        yopCashLayout.setVisibility(View.GONE);
                    }

                    shipmentAmount.setText(AppUtils.formatPrice(cursor.getString(8), 0.6f));
                    shipmentPrice.setText(AppUtils.formatPrice(cursor.getString(8), 0.6f));

                    String method = paymentObject.getPaymentMethod();
                    int installmentsFound = cursor.getCount();

                    // Paid fully with Yop Cash: no installments and no method change, and the
                    // first row's final price is shown.
                    if ("full_yop_cash".equals(method)) {
                        installmentsContainer.setVisibility(View.GONE);
                        paymentTitle.setText(R.string.yop_cash_credit);
                        paymentSubtitle.setText(R.string.credit_available_yop_pay);
                        paymentMethodImage.setImageResource(R.drawable.ic_full_yop_cash);
                        paymentMethodLayout.setClickable(false);
                        finalPrice.setText(AppUtils.formatPrice(cursor.getString(3), 0.6f));
                    } else if ("iugu".equals(method)) {
                        paymentMethodLayout.setClickable(true);

                        // Nothing is filled until a wallet id is known, which case 0 sets.
                        if (paymentObject.getWalletId() != -1) {
                            if (paymentObject.getInstallmentId() != -1) {
                                // Looks for the row whose id equals the chosen installment id,
                                // e.g. ids 11, 12, 13 with 12 selects the second row's quantity.
                                // With no match the loop runs past the end, the cursor goes back
                                // to the first row and nothing is filled.
                                do {
                                    if (paymentObject.getInstallmentId() == cursor.getInt(0)) {
                                        selectedInstallments = cursor.getInt(2);
                                        fillInstallment(cursor);
                                        break;
                                    }
                                } while (cursor.moveToNext());
                                if (cursor.isAfterLast()) {
                                    cursor.moveToFirst();
                                }
                            } else {
                                // With no installment chosen, the first row is used as a single
                                // installment.
                                selectedInstallments = 1;
                                fillInstallment(cursor);
                            }

                            // A single option is stored in paymentObject as the chosen one and the
                            // picker is hidden; moveToFirst is needed because the scan above may
                            // have moved the cursor.
                            if (installmentsFound == 1) {
                                cursor.moveToFirst();
                                paymentObject.setInstallmentId(cursor.getInt(0));
                                finalPrice.setText(AppUtils.formatPrice(cursor.getString(3), 0.6f));
                                installmentsContainer.setVisibility(View.GONE);
                            }
                        }
                    } else if ("bank_slip".equals(method)) {
                        // Bank slip always pays the first row's amount in one installment.
                        paymentMethodLayout.setClickable(true);
                        finalPrice.setText(AppUtils.formatPrice(cursor.getString(3), 0.6f));
                        installmentAmount = new BigDecimal(cursor.getString(4));
                        installmentTotal = new BigDecimal(cursor.getString(5));
                        selectedInstallments = 1;
                    }

                    // Read from the row the cursor is on, so after a successful iugu scan this is
                    // the chosen installment's description rather than the first row's.
                    String descriptionText = cursor.getString(12);
                    if (!TextUtils.isEmpty(descriptionText)) {
                        // Bold the installment count, e.g. "2x"
                        Pattern pt = Pattern.compile("[0-9]{1,2}x{1}");
                        Matcher mc = pt.matcher(descriptionText);

                        if (mc.find()) {
                            SpannableStringBuilder sb = new SpannableStringBuilder(descriptionText);
                            sb.setSpan(new StyleSpan(Typeface.BOLD), mc.start(), mc.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            installmentsDescription.setText(sb);
                        } else {
                            installmentsDescription.setText(descriptionText);
                        }

                        installmentsDescription.setVisibility(View.VISIBLE);
                    } else {
                        installmentsDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case 4:
                // An address id of 2147483646 shows the arrange-with-seller state and skips the
                // address query result.
                if (paymentObject.getAddressId() == 2147483646) {
                    showAgreeWithSeller();
                    break;
                }

                if (cursor != null && cursor.moveToFirst()) {
                    shipmentPrice.setVisibility(View.VISIBLE);
                    addressImage.setImageResource(R.drawable.ic_shipment_seller);
                    addressSelected.setText(String.format("%s %s", cursor.getString(3), cursor.getString(4)));
                    addressInformation.setText(String.format("%s - %s - %s",
                        cursor.getString(0), cursor.getString(2), cursor.getString(1)));
                    shipmentAddressLayout.setVisibility(View.VISIBLE);
                    editShipmentAddress.setVisibility(View.VISIBLE);
                    payShippingLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Runs after every loader result, so free shipping overrides the shipment text from case 2
        // and the price visibility set by case 4, whatever their order.
        if (freeShipping) {
            shipmentTitle.setText(R.string.free_shipping);
            shipmentTitle.setTextColor(ContextCompat.getColor(this, R.color.green_8bc34a));
            shipmentOptions.setText(R.string.simple_expiration);
            addressImage.setImageResource(R.drawable.ic_free_shipping_check_out);
            shipmentPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the installment row and takes amount, total, Yop Cash and shipping from the cursor's
     * current row, so submitPayment sends the chosen installment's values.
     */
    private void fillInstallment(Cursor cursor) {
        installmentAmount = new BigDecimal(cursor.getString(4));
        installmentTotal = new BigDecimal(cursor.getString(5));
        installmentsTxt.setText(String.format(getString(R.string.installments_qty), selectedInstallments));
        priceTxt.setText(AppUtils.formatPrice(cursor.getString(1), 0.6f));
        finalPrice.setText(AppUtils.formatPrice(cursor.getString(3), 0.6f));
        yopCashAmount = new BigDecimal(cursor.getString(6));
        if (!cursor.isNull(9)) {
            shippingPrice = new BigDecimal(cursor.getString(9));
        }
        installmentsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Clears shipping data in paymentObject and hides the address and shipping-cost views, so the
     * screen shows pickup arranged with the seller.
     */
    private void showAgreeWithSeller() {
        paymentObject.clearShipping();
        shipmentTitle.setText(R.string.agree_with_seller);
        shipmentOptions.setText(R.string.pick_up_agree_seller);
        shipmentAddressLayout.setVisibility(View.GONE);
        shipmentPrice.setVisibility(View.GONE);
        payShippingLayout.setVisibility(View.GONE);
        addressImage.setImageResource(R.drawable.ic_agree_seller);
    }

    @Override
    public void onSuccess(int id, Bundle args) {
        // Ids 9 and 19 lead to the deal screen with the success popup; any other id is ignored.
        switch (id) {
            case 9:
            case 19:
                openDealDetail(true);
                break;
        }
    }

    @Override
    public void onError(int id, String args) {
        // Only id 19 is handled, and no dialog is shown once the activity is finishing.
        if (!isFinishing() && id == 19) {
            final Dialog alert;
            // The message is expected as parts split by ":" with the code in part 1, e.g. "x:51"
            // gives "51"; the contains check looks anywhere in the text, but the dialog text is
            // chosen from part 1 only.
            if (args.contains("51") || args.contains("54") ||
                args.contains("14") || args.contains("08")) {
                setConfirmEnabled(true);
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog_retry_payment);
                TextView alertTitle = (TextView) alert.findViewById(R.id.txt_alert_title);
                TextView alertSubtitle = (TextView) alert.findViewById(R.id.txt_alert_subtitle);
                Button alertButton = (Button) alert.findViewById(R.id.btn_ok);

                alertParts = args.split(":");

                // Used for code 54: closes the dialog and opens the payment method picker while
                // keeping the saved wallet.
                View.OnClickListener onRetryClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();

                        Analytics.trackEvent(PayItemActivity.this, "PopUp", "ExpiredCreditCardRefill");

                        openPaymentMethods();
                    }
                };
                // Used for codes 51, 14 and 08: deletes the current wallet row from the provider
                // before opening the picker.
                View.OnClickListener onCardRefillClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();
                        // Code 54 never reaches this handler, so the empty name is left only for
                        // codes outside the three cases.
                        String screenName = "";
                        // Analytics
                        switch (alertParts[1]) {
                            case "51":
                                screenName = "NotBalanceRefill";
                                break;
                            case "14":
                                screenName = "InvalidCardRefill";
                                break;
                            case "08":
                                screenName = "InvalidCodeRefill";
                                break;
                        }
                        Analytics.trackEvent(PayItemActivity.this, "PopUp", screenName);

                        getContentResolver().delete(DataContract.Wallet.CONTENT_URI, "wallet._id = "
                            + String.valueOf(paymentObject.getWalletId()), null);

                        openPaymentMethods();
                    }
                };

                switch (alertParts[1]) {
                    case "51":
                        Analytics.trackEvent(this, "PopUp", "NotBalance");
                        alertTitle.setText(R.string.error_51_title);
                        alertSubtitle.setText(R.string.error_51_subtitle);
                        alertButton.setText(R.string.error_btn_retry);
                        alertButton.setOnClickListener(onCardRefillClick);
                        break;
                    case "54":
                        Analytics.trackEvent(this, "PopUp", "ExpiredCreditCard");
                        alertTitle.setText(R.string.error_54_title);
                        alertSubtitle.setText(R.string.error_54_subtitle);
                        alertButton.setText(R.string.error_btn_retry);
                        alertButton.setOnClickListener(onRetryClick);
                        break;
                    case "14":
                        Analytics.trackEvent(this, "PopUp", "InvalidCard");
                        alertTitle.setText(R.string.error_14_title);
                        alertSubtitle.setText(R.string.error_14_subtitle);
                        alertButton.setText(R.string.error_btn_retry);
                        alertButton.setOnClickListener(onCardRefillClick);
                        break;
                    case "08":
                        Analytics.trackEvent(this, "PopUp", "InvalidCode");
                        alertTitle.setText(R.string.error_08_title);
                        alertSubtitle.setText(R.string.error_08_subtitle);
                        alertButton.setText(R.string.error_btn_retry);
                        alertButton.setOnClickListener(onCardRefillClick);
                        break;
                }

                alert.show();
            } else if (args.contains("iugu_invalid_cep")) {
                setConfirmEnabled(true);
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog_bankslip_error);
                Analytics.trackEvent(PayItemActivity.this, "PopUp", "BankSlipRejected");
                alert.findViewById(R.id.btn_change_data).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();

                        Analytics.trackEvent(PayItemActivity.this, "PopUp", "BankSlipRejectedContinue");

                        Intent i = new Intent(PayItemActivity.this, PayWithBankSlipActivity.class);
                        i.putExtra("payment_object", paymentObject);
                        startActivity(i);
                    }
                });
                alert.show();
            } else {
                // Any other failure shows the item's image and title from loader 2, and OK opens
                // the bank-slip form.
                setConfirmEnabled(true);
                alert = new Dialog(this);
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setContentView(R.layout.dialog_pay_not_ok);
                SimpleDraweeView itemImage = (SimpleDraweeView) alert.findViewById(R.id.img_item);
                TextView itemTitleAlert = (TextView) alert.findViewById(R.id.txt_item_name);
                itemImage.setImageURI(new ImageUrlBuilder(this).avatarUri(itemImageUrl));
                itemTitleAlert.setText(itemTitle);

                alert.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.cancel();
                        Intent i = new Intent(PayItemActivity.this, PayWithBankSlipActivity.class);
                        i.putExtra("payment_object", paymentObject);
                        startActivity(i);
                    }
                });
                alert.show();
            }

            // Each dialog layout has a close button, wired once here for whichever dialog was
            // built.
            final Dialog finalAlert = alert;
            alert.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalAlert.cancel();
                }
            });
        }
    }

    private void openPaymentMethods() {
        Intent i = new Intent(this, SelectPaymentMethodActivity.class);
        i.putExtra("payment_object", paymentObject);
        startActivity(i);
    }

    /**
     * Only clickability changes; the button's enabled state and look are left as they are.
     */
    private void setConfirmEnabled(boolean isEnabled) {
        confirmButton.setClickable(isEnabled);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing deal screen, and the TaskStackBuilder rebuilds
     * the back stack from the deal screen's declared parents, so this checkout is not returned to.
     */
    private void openDealDetail(boolean isPopup) {
        Intent i = new Intent(this, DealDetailActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("extra_bid_id", paymentObject.getBidId());
        i.putExtra("extra_popup", isPopup);
        // The popup extras give the deal screen the item's title, image and payment method for its
        // success message.
        if (isPopup) {
            i.putExtra("extra_title", itemTitle);
            i.putExtra("extra_image", itemImageUrl);
            i.putExtra("method_pay", paymentObject.getPaymentMethod());
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(DealDetailActivity.class);
        taskStackBuilder.addNextIntent(i);
        taskStackBuilder.startActivities();
    }
}
