/*
 * Either submits the user's bank account details or fetches the saved account and caches it
 * locally; which one runs depends on whether a JSON body was given. Submitting uses PUT with a
 * media type picked by isUpdate, and only a PENDING_VALIDATION or VALIDATED status counts as
 * success. Fetching replaces the local bank table with the parsed response through
 * parseBankAccount. submitBankAccount returns 1 for success and 2 otherwise.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountTask extends ApiTask {

    private final JSONObject accountJson;
    private final boolean isUpdate;

    /**
     * Fetch-only form: with no account body, submitBankAccount takes the GET branch.
     */
    public BankAccountTask(Context c) {
        super(c);
        accountJson = null;
        isUpdate = false;
    }

    public BankAccountTask(ApiTaskCallback listener, Context context, JSONObject bankAccount, boolean isUpdate) {
        super(context, listener, 15);
        this.isUpdate = isUpdate;
        accountJson = bankAccount;
    }

    protected Integer submitBankAccount(Void... params) {

        int myId = AppPreferences.getUserId(context);
        // Both branches target the bank account URL for the user id stored in preferences.
        Uri.Builder endPoint = ApiUrls.bankAccountUrl(myId);
        Integer resultType;
        if (accountJson != null) {
            MediaType mediaType = MediaType.parse(isUpdate ? "application/vnd.yop-iugu-bank-account-update.v1+json" : "application/vnd.yop-iugu-bank-account-validation.v1+json");
            ApiClient.ApiResponse response = ApiClient.getInstance().put(context, endPoint, accountJson, mediaType);

            if (response.isSuccess()) {
                String status = new ResponseParser().getStatus(response.getBody());
                // A successful response still yields 2 unless its status is one of these two
                // values, and only the accepted case sends the analytics event.
                if (status.equals("PENDING_VALIDATION") || status.equals("VALIDATED")) {
                    resultType = 1;
                    Analytics.sendEvent(context, "Profile", "BankAccount");
                } else {
                    resultType = 2;
                }
            } else {
                resultType = 2;
                // On an error response, the first error message found in the body is handed to
                // setError for the caller.
                String message = new ResponseParser().getFirstError(response.getBody());
                setError(message);
            }
        } else {
            ApiClient.ApiResponse response = ApiClient.getInstance().get(context, endPoint);
            // A body equal to "204" counts as success, and nothing is stored.
            if (response.getBody().equals("204")) {
                resultType = 1;
            } else {
                ResponseParser parser = new ResponseParser();
                String status = parser.getStatus(response.getBody());
                // A non-empty status means an account was returned. All bank rows are deleted
                // before the new one is inserted, so the table ends up holding only this user's
                // account.
                if (!status.isEmpty()) {
                    context.getContentResolver().delete(DataContract.Bank.contentUri, null, null);
                    context.getContentResolver().insert(DataContract.Bank.uriForId(myId), parseBankAccount(response.getBody()));
                    resultType = 1;
                } else {
                    resultType = 2;
                }
            }
        }
        return resultType;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return submitBankAccount(params);
    }

    /**
     * Missing keys come out as empty strings from optString. A body that is not valid JSON throws
     * in the JSONObject constructor before any put, so the returned values are empty.
     */
    private ContentValues parseBankAccount(String responseBody) {
        ContentValues values = new ContentValues();
        try {
            JSONObject o = new JSONObject(responseBody);
            values.put("bank_account_number", o.optString("bank_account_number"));
            values.put("bank_name", o.optString("bank_name"));
            values.put("type", o.optString("type"));
            values.put("status", o.optString("status"));
            values.put("address", o.optString("address"));
            values.put("bank_agency_number", o.optString("bank_agency_number"));
            values.put("business_description", o.optString("business_description"));
            values.put("business_document_number", o.optString("business_document_number"));
            values.put("company_name", o.optString("company_name"));
            values.put("location_city", o.optString("location_city"));
            values.put("location_state", o.optString("location_state"));
            values.put("person_name", o.optString("person_name"));
            values.put("person_type", o.optString("person_type"));
            String personalDocumentNumber = o.optString("personal_document_number");
            // Strips dashes and dots, so "123.456.789-00" is stored as "12345678900".
            if (!personalDocumentNumber.isEmpty()) {
                personalDocumentNumber = personalDocumentNumber.replace("-", "").replace(".", "");
            }
            values.put("personal_document_number", personalDocumentNumber);
            values.put("phone", o.optString("phone"));
            values.put("zip_code", o.optString("zip_code"));
        } catch (JSONException ignored) {
        }
        return values;
    }
}
