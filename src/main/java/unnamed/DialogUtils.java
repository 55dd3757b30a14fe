/*
 * Both methods return without showing anything if the activity is already finishing; otherwise
 * they build an AlertDialog on that activity. "Update now" in either dialog goes through
 * AppUpdateHelper.showUpdateDialog. Only the required dialog closes the activity afterwards.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Dialogs that tell the user about a newer version of the app: a required update can't be
 * skipped (the screen closes unless the user goes to the store), a suggested one can be put off.
 */
public class DialogUtils {

    /**
     * Only static helpers here, so no instances are made.
     */
    private DialogUtils() {
    }

    public static void showUpdateRequiredDialog(final Activity activity) {
        // A finishing activity is about to go away, so nothing is shown on it.
        if (activity.isFinishing()) {
            return;
        }
        // Because the dialog is not cancelable, back and outside taps do nothing, and the user
        // must pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_app)
                .setMessage(R.string.update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUpdateHelper.showUpdateDialog(activity);
                        // The activity is finished after the update is started, so the user cannot
                        // carry on in the screen that needs the update.
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining a required update also closes the screen.
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showUpdateSuggestedDialog(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_app)
                .setMessage(R.string.update_suggested_message)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity stays open here, and the "later" button has a null
                        // listener, so it only dismisses the dialog.
                        AppUpdateHelper.showUpdateDialog(activity);
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }
}
