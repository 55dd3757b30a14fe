package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Simple alerts with one dismiss button, and the store page for updating the app.
 */
public class AppUpdateHelper {

    private AppUpdateHelper() {
    }

    /** An alert showing message with an OK button that dismisses it; the caller shows it. */
    public static AlertDialog.Builder buildErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_default_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    public static AlertDialog.Builder makeAlert(Context context, String message) {
        return buildErrorDialog(context, message);
    }

    /** Opens the app's store page, or its web page when no store app is installed. */
    public static void showUpdateDialog(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://store.example/apps/details?id=" + packageName)));
        }
    }
}
