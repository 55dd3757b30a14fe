package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone's contacts (needs READ_CONTACTS) and sends them to the server, which matches
 * them against its users for the find-friends list (UserListLoader FACEBOOK_AND_CONTACTS).
 * <p>
 * Endpoint: POST https://api.marketplace.example/user/me/contacts with the JSON body
 * {"contacts":[{"name":"Ana Lima","phones":["+55 11 91234-5678"],"emails":["ana@mail.example"]}]}.
 * Each contact appears once, with every phone number and e-mail address it holds. Success is
 * reported to the callback with code 23.
 */
public class ContactsUploader extends ApiTask {

    public ContactsUploader(Activity activity, ApiTaskCallback callback) {
        super(activity, callback, 23);
    }

    public void upload() {
        execute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Map<String, JSONObject> contacts = new LinkedHashMap<>();
        readContacts(contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, "phones");
        readContacts(contacts, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS, "emails");

        JSONObject body = new JSONObject();
        try {
            body.put("contacts", new JSONArray(contacts.values()));
        } catch (JSONException ignored) {
        }

        ApiClient.ApiResponse response = ApiClient.getInstance().post(context,
                "https://api.marketplace.example/user/me/contacts", body);
        if (!response.isSuccess()) {
            setError(new ResponseParser().getFirstError(response.getBody()));
        }
        return response.getResultType();
    }

    /**
     * Adds each row's value to its contact's list under listKey, creating the contact entry (name,
     * phones, emails) the first time its id is seen.
     */
    private void readContacts(Map<String, JSONObject> contacts, android.net.Uri uri, String idColumn,
                              String nameColumn, String valueColumn, String listKey) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{idColumn, nameColumn, valueColumn}, null, null, null);
        } catch (SecurityException ignored) {
            // the permission was revoked since it was checked
        }
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String value = cursor.getString(2);
                if (id == null || value == null || value.trim().isEmpty()) {
                    continue;
                }
                JSONObject contact = contacts.get(id);
                try {
                    if (contact == null) {
                        contact = new JSONObject();
                        contact.put("name", cursor.getString(1) == null ? "" : cursor.getString(1));
                        contact.put("phones", new JSONArray());
                        contact.put("emails", new JSONArray());
                        contacts.put(id, contact);
                    }
                    contact.getJSONArray(listKey).put(value.trim());
                } catch (JSONException ignored) {
                }
            }
        } finally {
            cursor.close();
        }
    }
}
