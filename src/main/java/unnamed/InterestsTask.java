/*
 * Works in two modes chosen by the constructor. Without JSON it reads the bundled interest
 * resource line by line and bulk-inserts the rows into the Interest table, always returning 1.
 * With JSON it posts the object to the interest endpoint, sets the has-interest preference on
 * success, and returns the response's result type.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Vector;

import org.json.JSONObject;

public class InterestsTask extends ApiTask {

    private final JSONObject interestsJson;

    public InterestsTask(Context context) {
        super(context, null, 99, false);
        // A null interestsJson selects the local resource load in syncInterests.
        interestsJson = null;
    }

    public InterestsTask(Context context, JSONObject json) {
        super(context, null, 99, false);
        interestsJson = json;
    }

    protected Integer syncInterests(Void... params) {
        Integer result;
        if (interestsJson == null) {
            Collection<ContentValues> values = new Vector<>();
            BufferedReader reader = null;
            try {
                InputStream input = context.getResources().openRawResource(R.raw.interest);
                reader = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line must have at least four semicolon-separated fields, in the order
                    // id, keyword, language and image id, and extra fields are ignored. A line
                    // such as "12;cars;en;345" becomes one row. A line with fewer fields throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    String[] parts = line.split(";");

                    ContentValues interestValues = new ContentValues();
                    interestValues.put("_id", parts[0]);
                    interestValues.put("keyword", parts[1]);
                    interestValues.put("language", parts[2]);
                    interestValues.put("image_id", parts[3]);

                    values.add(interestValues);
                }
            } catch (IOException ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // push to database
            if (values.size() > 0) {
                // Rows read before an IOException are still inserted, because the catch only ends
                // the loop and the insert runs afterwards.
                ContentValues[] cvArray = new ContentValues[values.size()];
                values.toArray(cvArray);
                context.getContentResolver().bulkInsert(DataContract.Interest.contentUri, cvArray);
            }
            // 1 is returned even if reading failed part way or no rows were inserted.
            result = 1;

        } else {
            String url = "https://api.market.example/interest";
            final ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, interestsJson);

            if (response.isSuccess()) {
                // The preference is set only after the server accepted the interests, so a failed
                // post leaves it unset.
                PreferenceStore.setHasInterest(context);
            }
            result = response.getResultType();
        }

        return result;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return syncInterests(params);
    }


}
