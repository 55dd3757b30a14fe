package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local wallet in step with the server. With only a context it refreshes the wallet
 * and money tables from GET /user/{id}/wallet. With card data it adds a card: the card is
 * tokenised at iugu, the token is registered as a wallet at our API, and the new wallet id comes
 * back to the callback as "selected_card_id" with request 16. The card data itself is only sent to
 * iugu and is not kept. Nothing here pays for anything.
 */
public class WalletUpdater extends ApiTask {

    /**
     * The marketplace's iugu account, which the card tokens are issued for.
     */
    private static final String IUGU_ACCOUNT_ID = "marketplace-iugu-account";

    private final JSONObject card;

    public WalletUpdater(Context context) {
        super(context);
        card = null;
    }

    public WalletUpdater(Context context, ApiTaskCallback callback, String firstName, String lastName,
                         String number, String cvv, int month, int year) {
        super(context, callback, 16, true);
        card = new JSONObject();
        try {
            card.put("number", number.replaceAll("[^0-9]", ""));
            card.put("verification_value", cvv);
            card.put("first_name", firstName);
            card.put("last_name", lastName);
            card.put("month", String.format(Locale.US, "%02d", month));
            card.put("year", String.valueOf(year));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Starts the refresh or the card registration in the background.
     */
    public void updateWallet() {
        execute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int userId = AppPreferences.getUserId(context);
        return card == null ? refreshWallet(userId) : addCard(userId);
    }

    /**
     * The answer is {"wallet": [wallet...], "totals": {disputed, escrow, withdrawable, total}};
     * a bare array of wallets is read as the wallets alone. The stored wallets and totals are
     * replaced only on success.
     */
    private Integer refreshWallet(int userId) {
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, ApiUrls.walletUrl(userId));
        if (response.isSuccess()) {
            JSONArray wallets = null;
            JSONObject totals = null;
            String body = response.getBody();
            try {
                if (body != null && body.trim().startsWith("[")) {
                    wallets = new JSONArray(body);
                } else {
                    JSONObject json = new JSONObject(body);
                    wallets = json.optJSONArray("wallet");
                    totals = json.optJSONObject("totals");
                }
            } catch (JSONException ignored) {
            }

            if (wallets != null) {
                context.getContentResolver().delete(DataContract.Wallet.contentUri, null, null);
                Vector<ContentValues> rows = new Vector<>(wallets.length());
                for (int i = 0; i < wallets.length(); i++) {
                    ContentValues row = WalletParser.parseBalance(wallets.optString(i));
                    if (row != null) {
                        rows.add(row);
                    }
                }
                if (rows.size() > 0) {
                    context.getContentResolver().bulkInsert(DataContract.Wallet.contentUri,
                            rows.toArray(new ContentValues[rows.size()]));
                }
                context.getContentResolver().notifyChange(DataContract.Wallet.contentUri, null);
            }
            if (totals != null) {
                context.getContentResolver().delete(DataContract.Money.contentUri, null, null);
                ContentValues money = WalletParser.parseAccountTotals(totals);
                money.put("_id", 1);
                context.getContentResolver().bulkInsert(DataContract.Money.contentUri, new ContentValues[]{money});
                context.getContentResolver().notifyChange(DataContract.Money.contentUri, null);
            }
        }
        return response.getResultType();
    }

    /**
     * iugu answers {"id": token}; our API is sent {"provider": "iugu", "token": token} and answers
     * with the new wallet {id, vendor, detail, type}, which is stored at once.
     */
    private Integer addCard(int userId) {
        JSONObject tokenRequest = new JSONObject();
        try {
            tokenRequest.put("account_id", IUGU_ACCOUNT_ID);
            tokenRequest.put("method", "credit_card");
            tokenRequest.put("data", card);
        } catch (JSONException ignored) {
        }
        ApiClient.ApiResponse tokenResponse = ApiClient.getInstance().createPaymentToken(tokenRequest);
        String token = null;
        if (tokenResponse.isSuccess()) {
            try {
                token = new JSONObject(tokenResponse.getBody()).optString("id", null);
            } catch (JSONException ignored) {
            }
        }
        if (token == null) {
            setError("INVALID_CARD");
            return tokenResponse.getResultType() == 3 ? 3 : 2;
        }

        JSONObject walletRequest = new JSONObject();
        try {
            walletRequest.put("provider", "iugu");
            walletRequest.put("token", token);
        } catch (JSONException ignored) {
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context,
                ApiUrls.walletUrl(userId).build().toString(), walletRequest);
        if (!response.isSuccess()) {
            setError(new ResponseParser().getFirstError(response.getBody()));
            return response.getResultType();
        }

        ContentValues wallet = WalletParser.parseBalance(response.getBody());
        int walletId = wallet == null ? -1 : wallet.getAsInteger("_id") == null ? -1 : wallet.getAsInteger("_id");
        if (walletId == -1) {
            setError("INVALID_WALLET");
            return 2;
        }
        context.getContentResolver().insert(DataContract.Wallet.uriForId(walletId), wallet);
        putResult("selected_card_id", walletId);
        return response.getResultType();
    }
}
