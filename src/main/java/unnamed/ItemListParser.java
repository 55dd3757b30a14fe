/*
 * Turns JSON array text, whose items are objects with "id" and "name", into a list of CodeLabel or
 * into one comma-joined string of names. Text that is not a JSON array gives null instead of an
 * exception, and elements that are not objects are skipped.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListParser {

    //Parse items in the json string, retrieves a list
    public ArrayList<CodeLabel> parseList(String listJson) {
        JSONArray arrroot;
        try {
            arrroot = new JSONArray(listJson);
        } catch (JSONException e) {
            arrroot = null;
        }
        // Invalid JSON passes null on, so the caller gets a null list rather than an empty one.
        return parseArray(arrroot);
    }

    public ArrayList<CodeLabel> parseArray(JSONArray arrLabels) {

        ArrayList<CodeLabel> labels = null;
        if (arrLabels != null) {
            labels = new ArrayList<>();
            for (int i = 0; i < arrLabels.length(); i++) {
                JSONObject obj;
                try {
                    obj = arrLabels.getJSONObject(i);
                } catch (JSONException e) {
                    obj = null;
                }
                CodeLabel cl = parseItem(obj);
                // Elements that are not objects give null and are skipped, so the list can be
                // shorter than the array.
                if (cl != null) labels.add(cl);
            }
        }
        return labels;
    }

    private CodeLabel parseItem(JSONObject obj) {
        if (obj == null) {
            return null;
        } else {
            // A missing id becomes -1, and a missing name becomes the empty string.
            int id = obj.optInt("id", -1);
            String val = obj.optString("name");
            return new CodeLabel(id, val);
        }
    }

    //Parse items in the json string, retrieves the concatenated names
    public String parseNames(String listJson) {
        String names = null;
        try {
            names = joinNames(new JSONArray(listJson));
        } catch (JSONException ignored) {
        }
        return names;
    }

    //Joins the names from the last item to the first
    String joinNames(JSONArray arr) {

        String terms = null;
        // Walks backwards, e.g. [{"name":"a"},{"name":"b"}] gives "b, a"; items with no name are
        // skipped, and null is returned if none has one.
        for (int i = arr.length() - 1; i >= 0; i--) {

            try {
                String next = arr.getJSONObject(i).optString("name", null);
                if (next != null) {
                    if (terms == null) {
                        terms = next;
                    } else {
                        terms = terms + ", " + next;
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        return terms;
    }
}
