/*
 * Static permission checks for location and contacts; only ensureLocationPermission also asks the
 * user.
 */
package unnamed;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

public class PermissionUtils {

    /**
     * Returns true only when fine location is already granted. Otherwise it starts an asynchronous
     * request for fine and coarse location with code 2 and returns false; the answer arrives later
     * in the activity's onRequestPermissionsResult. BaseActivity hands only code 4 on to its
     * container fragment.
     */
    public static boolean ensureLocationPermission(Activity activity) {
        boolean success = false;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            success = true;
        }

        return success;
    }

    public static boolean hasLocationPermission(Fragment fragment) {
        // The fragment must be attached, so that getActivity() returns a context.
        return ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
