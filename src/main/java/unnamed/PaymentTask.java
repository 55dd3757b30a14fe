/*
 * Pays for a bid with a payment body prepared by the caller. On success it sends confirmation and
 * purchase analytics and deletes the cached yopcash wallet rows. On HTTP 422 it sets an error code
 * taken from the response body. A result type of 3 sets the "offline" error. The response's result
 * type is returned in every case.
 */
package unnamed;

import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTask extends ApiTask {
    private final JSONObject paymentBody;
    private final double price;
    private final int installments;
    /**
     * Wallet id from the payment object; -999 selects the bank slip branch.
     */
    private final int paymentMethodId;
    private final int bidId;

    @Override
    protected Integer doInBackground(Void... params) {
        return submitPayment(params);
    }

    public PaymentTask(ApiTaskCallback callback, Context context,
                       PaymentObject paymentObject, JSONObject paymentBody,
                       int installments, double price) {
        super(context, callback, 19);
        this.bidId = paymentObject.getBidId();
        this.paymentBody = paymentBody;
        this.installments = installments;
        this.price = price;
        this.paymentMethodId = paymentObject.getWalletId();
    }

    protected Integer submitPayment(Void... params) {
        String error = null;
        String url = "https://api.shop.example/bid/" + bidId + "/pay";
        MediaType mediaType = MediaType.parse("application/vnd.yop-payment-definition.v3+json");
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, paymentBody, mediaType);
        if(response.isSuccess()) {
            String action = null;
            Map<String, Object> tevs = new HashMap<String, Object>();
            tevs.put("Price", price);
            tevs.put("YopPagoEnabled", "Yes");
            // -999 marks a bank slip payment
            if(paymentMethodId == -999) {
                tevs.put("BankSlipCheckout", "Yes");
                tevs.put("Cuotas", 0);
            } else {
                tevs.put("BankSlipCheckout", "No");
                tevs.put("Cuotas", installments);
                // Only non-bank-slip payments pass an action name to trackMultiEvent; bank slip
                // passes null.
                action = "PaymentConfirmation";
            }
            Analytics.trackEventWithProperties(context, "Payment", "Confirmation", tevs);
            Map<String, Object> cevs = new HashMap<String, Object>();
            cevs.put("ContentType", "CreditCard");
            Analytics.trackMultiEvent(context, cevs, null, action, "PaymentMethodConfirmation");
            Analytics.trackPurchase(context, BigDecimal.valueOf(price));

            // Runs after every successful payment, whichever method was used.
            context.getContentResolver().delete(DataContract.Wallet.contentUri,
                    "type=?", new String[]{"yopcash"});
        } else if(response.getStatusCode() == 422) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                // A provider_status of "422" maps to a fixed error key; otherwise the "code" field
                // is used. If the body or code is missing, a JSONException skips setError, and the
                // Rejected event is tracked with a null code.
                if("422".equals(object.optString("provider_status"))) {
                    error = "iugu_invalid_cep";
                } else {
                    error = object.getString("code");
                }
                setError(error);
            } catch (JSONException e) {
            }
            Analytics.trackEventWithProperty(context, "Payment", "Rejected", "code", error);
        } else if(response.getResultType() == 3) {
            setError("offline");
        }
        return response.getResultType();
    }
}
