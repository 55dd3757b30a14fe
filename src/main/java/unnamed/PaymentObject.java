package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branobex.yop.activities.PayItemActivity;

/**
 * State of one checkout, handed from screen to screen as the "payment_object" extra: the bid and
 * item, the chosen wallet and method, installments, shipping and, for a bank slip, the payer data.
 * It only gathers the choices; the payment itself is sent by PayItemActivity when the user
 * confirms.
 */
public class PaymentObject implements Parcelable {

    /**
     * The address id meaning "arrange the delivery with the seller".
     */
    private static final int ADDRESS_ARRANGE_WITH_SELLER = 2147483646;
    /**
     * The wallet id of the bank slip.
     */
    private static final int WALLET_BANK_SLIP = -999;

    public static final Creator<PaymentObject> CREATOR = new Creator<PaymentObject>() {
        @Override
        public PaymentObject createFromParcel(Parcel in) {
            return new PaymentObject(in);
        }

        @Override
        public PaymentObject[] newArray(int size) {
            return new PaymentObject[size];
        }
    };

    private final int bidId;
    private final int itemId;
    private int addressId = -1;
    private int walletId = -1;
    private String paymentMethod;
    private int yopCashWalletId = -1;
    private int installmentId = -1;
    private String shippingMethod;
    private int shippingBudgetId = -1;
    private int deliveryHours = -1;

    private String payerName;
    private String payerDocument;
    private String zipCode;
    private String street;
    private String number;
    private String complement;
    private String district;

    /**
     * Told when the data the next screen needs is in place.
     */
    public interface ItemShareCallback {
        void onReady();
    }

    public PaymentObject(int bidId, int itemId) {
        this.bidId = bidId;
        this.itemId = itemId;
    }

    protected PaymentObject(Parcel in) {
        bidId = in.readInt();
        itemId = in.readInt();
        addressId = in.readInt();
        walletId = in.readInt();
        paymentMethod = in.readString();
        yopCashWalletId = in.readInt();
        installmentId = in.readInt();
        shippingMethod = in.readString();
        shippingBudgetId = in.readInt();
        deliveryHours = in.readInt();
        payerName = in.readString();
        payerDocument = in.readString();
        zipCode = in.readString();
        street = in.readString();
        number = in.readString();
        complement = in.readString();
        district = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bidId);
        dest.writeInt(itemId);
        dest.writeInt(addressId);
        dest.writeInt(walletId);
        dest.writeString(paymentMethod);
        dest.writeInt(yopCashWalletId);
        dest.writeInt(installmentId);
        dest.writeString(shippingMethod);
        dest.writeInt(shippingBudgetId);
        dest.writeInt(deliveryHours);
        dest.writeString(payerName);
        dest.writeString(payerDocument);
        dest.writeString(zipCode);
        dest.writeString(street);
        dest.writeString(number);
        dest.writeString(complement);
        dest.writeString(district);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fetches the bid's payment alternatives (installments, Yop Cash, wallets and the shipping
     * budget, stored by BidActionTask request 28) and takes the defaults the user has not chosen
     * yet. The callback, which may be null, runs only when the fetch succeeds.
     */
    public void load(Context context, final ItemShareCallback callback) {
        new BidActionTask(new ApiTaskCallback() {
            @Override
            public void onSuccess(int code, Bundle result) {
                applyAlternatives(result);
                if (callback != null) {
                    callback.onReady();
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }, context, bidId, shippingBudgetId).execute();
    }

    private void applyAlternatives(Bundle result) {
        int defaultWallet = result.getInt("default_payment_method", -1);
        if (walletId == -1 && paymentMethod == null && defaultWallet != -1) {
            walletId = defaultWallet;
            paymentMethod = defaultWallet == WALLET_BANK_SLIP ? "bank_slip" : "iugu";
        }

        // The shipping method name (CORREIOS, ARRANGE_WITH_SELLER, ...) comes back under
        // "shipping_method".
        Object method = result.get("shipping_method");
        if (method instanceof String && ((String) method).length() > 0) {
            shippingMethod = (String) method;
        }

        if (result.containsKey("shipping_budget_id")) {
            shippingBudgetId = result.getInt("shipping_budget_id", -1);
            deliveryHours = result.getInt("delivery_hours", deliveryHours);
            if (addressId == -1) {
                addressId = result.getInt("address_id", -1);
            }
        }
    }

    /**
     * Makes the address the delivery address: asks the shipping budget for it, then reloads the
     * payment alternatives with that budget. The callback runs once both have succeeded.
     */
    public void selectShippingAddress(final Context context, int addressId, final ItemShareCallback callback) {
        final int chosenAddressId = addressId;
        final String provider = canChangeShipment() ? shippingMethod : "CORREIOS";
        new ShippingBudgetTask(new ApiTaskCallback() {
            @Override
            public void onSuccess(int code, Bundle result) {
                PaymentObject.this.addressId = chosenAddressId;
                shippingMethod = provider;
                shippingBudgetId = result.getInt("extra_budget_id", -1);
                deliveryHours = result.getInt("delivery_hours", -1);
                load(context, callback);
            }

            @Override
            public void onError(int code, String error) {
            }
        }, context, bidId, addressId, provider).execute();
    }

    /**
     * The checkout screen for this payment. An open checkout is replaced, not stacked.
     */
    public Intent buildIntent(Context context) {
        Intent intent = new Intent(context, PayItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("payment_object", this);
        return intent;
    }

    public int getBidId() {
        return bidId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getAddressId() {
        return addressId;
    }

    public int getWalletId() {
        return walletId;
    }

    public void setWalletId(int walletId) {
        this.walletId = walletId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public int getYopCashWalletId() {
        return yopCashWalletId;
    }

    public void setYopCashWalletId(int yopCashWalletId) {
        this.yopCashWalletId = yopCashWalletId;
    }

    public int getInstallmentId() {
        return installmentId;
    }

    public void setInstallmentId(int installmentId) {
        this.installmentId = installmentId;
    }

    /**
     * True when the delivery goes to a chosen address with a shipping budget.
     */
    public boolean hasShipping() {
        return shippingBudgetId != -1 && addressId != -1 && addressId != ADDRESS_ARRANGE_WITH_SELLER;
    }

    /**
     * The buyer can pick the address only when the item ships by carrier.
     */
    public boolean canChangeShipment() {
        return shippingMethod != null && !"ARRANGE_WITH_SELLER".equals(shippingMethod);
    }

    /**
     * Drops the delivery: the buyer arranges it with the seller.
     */
    public void clearShipping() {
        addressId = -1;
        shippingBudgetId = -1;
        deliveryHours = -1;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public int getShippingBudgetId() {
        return shippingBudgetId;
    }

    /**
     * "Arrives in up to N business days" once a budget is known, otherwise the hint to choose the
     * delivery address.
     */
    public String getShippingDescription(Context context) {
        if (hasShipping() && deliveryHours > 0) {
            int days = (deliveryHours + 23) / 24;
            return context.getResources().getQuantityString(R.plurals.shipping_delivery_days, days, days);
        }
        return context.getString(R.string.shipping_choose_address);
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getPayerDocument() {
        return payerDocument;
    }

    public void setPayerDocument(String payerDocument) {
        this.payerDocument = payerDocument;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
