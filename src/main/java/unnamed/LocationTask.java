/*
 * Fetches location data in one of two modes chosen by the constructor. One mode lists the child
 * locations of a parent id; the other finds the nearest location to given coordinates. On success
 * the parsed result goes into the "location" extra, or into the "locations" and "state" extras.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

public class LocationTask extends ApiTask {
    private final long parentId;
    private final Location location;

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchLocations(params);
    }

    public LocationTask(ApiTaskCallback callback, Context context, long parentId) {
        super(context, callback, 10, true);
        this.parentId = parentId;
        location = null;
    }

    public LocationTask(ApiTaskCallback callback, Context context, Location location) {
        super(context, callback, 10, true);
        // -1 fills the parent id, which the coordinate mode does not use.
        parentId = -1;
        this.location = location;
    }

    protected Integer fetchLocations(Void... params) {
        String url;
        if(location != null) {
            url = "https://api.shop.example/location/find-nearest?lat="
                    + location.getLatitude() + "&lon=" + location.getLongitude();
        } else {
            // When a location is set, parentId is ignored. A negative parentId falls back to
            // parent_id=1.
            url = parentId >= 0 ? ("https://api.shop.example/location?parent_id=" + parentId)
                    : "https://api.shop.example/location?parent_id=1";
        }

        ApiClient.ApiResponse response = ApiClient.getInstance().get(context.getApplicationContext(), url);
        if(response.isSuccess()) {
            ItemListParser parser = new ItemListParser();
            if(location != null) {
                putExtra("location", parser.parseNames(response.getBody()));
            } else {
                putExtra("locations", parser.parseList(response.getBody()));
                // state returns the parentId as requested, which can be negative even though the
                // request used parent_id=1.
                putExtra("state", parentId);
            }
        }
        return response.getResultType();
    }
}
