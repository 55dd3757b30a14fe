/*
 * Runs one of two bid operations. The action form posts ACCEPT, REJECT, CANCEL or COMPLETE to the
 * bid's endpoint. The budget form leaves action null, which makes performAction GET the bid's
 * payment-condition alternatives instead. After a successful action, the event builder's event is
 * sent, and COMPLETE also saves the returned conversation. After a successful alternatives fetch,
 * the response fills the task results, the payment summary, a shipping address row and the wallet
 * tables.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidActionTask extends ApiTask {
    private final String action;
    private final EventTracker.EventBuilder listener;
    private final int bidId;
    private final int budgetId;

    public BidActionTask(ApiTaskCallback callback2, Context context, int bidId, String action, EventTracker.EventBuilder eventBuilder) {
        super(context, callback2, 9);
        this.bidId = bidId;
        this.action = action;
        listener = eventBuilder;
        // -1 means no shipping budget; only the alternatives branch reads this value.
        this.budgetId = -1;
    }

    /**
     * Alternatives form: the null action routes performAction to the GET branch, and a budget
     * other than -1 is sent as shipping_budget_id.
     */
    public BidActionTask(ApiTaskCallback callback, Context context, int id, int budget) {
        super(context, callback, 28);
        action = null;
        listener = null;
        bidId = id;
        budgetId = budget;
    }

    protected Integer performAction(Void... params) {
        Uri.Builder endpoint = ApiUrls.bidUrl(bidId);
        String acceptType = null;
        if (action != null) {
            // The action string is first mapped to a code. An unknown string stays at -1 and
            // matches no case below, so no path segment is added and acceptType stays null.
            int actionCode = -1;
            switch (action) {
                case "ACCEPT":
                    actionCode = 0;
                    break;
                case "REJECT":
                    actionCode = 1;
                    break;
                case "CANCEL":
                    actionCode = 2;
                    break;
                case "COMPLETE":
                    actionCode = 3;
                    break;
            }
            switch (actionCode) {
                case 0:
                    acceptType = "application/vnd.yop-conversation-bid-accept.v2+json";
                    endpoint.appendEncodedPath("accept");
                    break;
                case 1:
                    acceptType = null;
                    endpoint.appendEncodedPath("reject");
                    break;
                case 2:
                    acceptType = null;
                    endpoint.appendEncodedPath("cancel");
                    break;
                case 3:
                    acceptType = "application/vnd.yop-conversation-bid-complete.v2+json";
                    endpoint.appendEncodedPath("complete");
                    break;
            }
        } else {
            acceptType = "yop-bid-payment-condition-alternatives.v5";
            endpoint.appendQueryParameter("use_yopcash", "true");
            if (budgetId != -1) {
                endpoint.appendQueryParameter("shipping_budget_id", String.valueOf(budgetId));
            }
        }
        ApiClient.ApiResponse response;
        // Request choice: a null accept type means a plain JSON post (REJECT, CANCEL or an unknown
        // action). An action with an accept type posts with it (ACCEPT, COMPLETE). Otherwise the
        // alternatives GET is sent with the alternatives accept type.
        if (acceptType == null) {
            response = ApiClient.getInstance().postJsonToUri(context, endpoint, new JSONObject());
        } else if (action != null) {
            response = ApiClient.getInstance().post(context, endpoint, new JSONObject(), null, acceptType);
        } else {
            response = ApiClient.getInstance().get(context, endpoint, null, acceptType);
        }

        if (response.isSuccess()) {
            if (action != null) {
                if (listener != null) {
                    listener.send();
                }
                if (action.equals("COMPLETE")) {
                    ConversationParser parser = new ConversationParser();
                    parser.saveConversation(context, response.getBody(), AppPreferences.getUserId(context));
                }
            } else {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    JSONObject bid = json.optJSONObject("bid");
                    JSONObject item = bid.optJSONObject("item");
                    int itemId = item.optInt("id");
                    JSONArray alternatives = json.optJSONArray("alternatives");

                    // The payment summary is stored for the bid's item id before the result flags
                    // are read from the same response.
                    ItemCache.insertPaymentSummary(context, alternatives, itemId);
                    // full_yop_cash is set only when there is exactly one alternative and its
                    // first condition has type "yopcash", compared ignoring case. Any missing
                    // piece throws inside the inner try and just skips the flag.
                    if (alternatives.length() == 1) {
                        try {
                            JSONObject alternative = alternatives.getJSONObject(0);
                            JSONArray conditions = alternative.getJSONArray("conditions");
                            JSONObject condition = conditions.getJSONObject(0);
                            String type = condition.getString("type");
                            if ("yopcash".equalsIgnoreCase(type)) {
                                putResult("full_yop_cash", true);
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    // The result holds -1 when the response has no default_payment_method.
                    int defaultPaymentMethod = json.optInt("default_payment_method", -1);
                    putResult("default_payment_method", defaultPaymentMethod);

                    JSONObject shippingBudget = json.optJSONObject("shipping_budget");
                    String deliverTo = null;

                    if (shippingBudget != null) {
                        int id = shippingBudget.optInt("id", -1);
                        putResult("shipping_budget_id", id);
                        // Integer.MAX_VALUE is used as the local _id of the address row built from
                        // the shipping budget, and address_id in the result points at that same
                        // row.
                        putResult("address_id", Integer.MAX_VALUE);

                        int deliverInHours = shippingBudget.optInt("delivery_in_hours");
                        putResult("delivery_hours", deliverInHours);

                        ContentValues addressCV = new ContentValues();
                        addressCV.put("_id", Integer.MAX_VALUE);
                        addressCV.put("budget_id", id);
                        addressCV.put("street", shippingBudget.optString("street"));
                        addressCV.put("number", shippingBudget.optInt("number"));
                        addressCV.put("cep", shippingBudget.optString("cep"));
                        addressCV.put("neighbourhood", shippingBudget.optString("neighbourhood"));
                        addressCV.put("city", shippingBudget.optString("city"));
                        addressCV.put("user_id", AppPreferences.getUserId(context));
                        deliverTo = shippingBudget.optString("type");

                        context.getContentResolver().insert(DataContract.ShippingAddress.contentUri, addressCV);
                    }
                    // Without a shipping budget, the shipping method falls back to the name of the
                    // item's first shipping method, or stays unset if there is none.
                    if (deliverTo == null) {
                        JSONArray shippingMethods = item.optJSONArray("shipping_methods");
                        JSONObject shippingMethod = shippingMethods != null ? shippingMethods.optJSONObject(0) : null;
                        deliverTo = shippingMethod != null ? shippingMethod.optString("name") : null;
                    }
                    if (deliverTo != null) {
                        putResult("shipping_method", deliverTo);
                    }

                    JSONArray wallet = json.optJSONArray("wallet");
                    // When a wallet array is present, the wallet and money tables are both cleared
                    // before the parsed balances are inserted, even if the array is empty.
                    if (wallet != null) {
                        context.getContentResolver().delete(DataContract.Wallet.contentUri, null, null);
                        context.getContentResolver().delete(DataContract.Money.contentUri, null, null);

                        Vector<ContentValues> currencies = new Vector<>();
                        for (int i = 0; i < wallet.length(); i++) {
                            String value = wallet.optString(i);
                            ContentValues valueCV = WalletParser.parseBalance(value);
                            currencies.add(valueCV);
                        }
                        // The bulk insert is skipped for an empty wallet, which leaves both tables
                        // empty.
                        if (currencies.size() > 0) {
                            ContentValues[] values = new ContentValues[currencies.size()];
                            currencies.toArray(values);
                            context.getContentResolver().bulkInsert(DataContract.Wallet.contentUri, values);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        // A JSON error stops parsing where it occurs; results stored before that point stay, and
        // the returned value reflects only the HTTP result.
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return performAction(params);
    }

}
