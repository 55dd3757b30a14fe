/*
 * Subclasses implement doInBackground, which fills the shared result bundle through putResult and
 * putExtra or records text through setError, and returns a result type. onPostExecute then runs on
 * the main thread, closes the progress dialog and passes the bundle or the error to the callback,
 * along with the task's code. Run a task with runRequest.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the request tasks: runs the request off the main thread, collects what it reads into one
 * result bundle and hands it, or the error, to the callback with the task's code. Results: 1 ok,
 * 2 failure, 3 timeout (ApiClient.ApiResponse.getResultType).
 */
public abstract class ApiTask extends AsyncTask<Void, Void, Integer> {

    protected Context context;
    protected ProgressDialog dialog;
    private final ApiTaskCallback callback;
    /**
     * Returned unchanged with every outcome, so one callback can tell its tasks apart.
     */
    private final int code;
    private final boolean showProgress;
    /**
     * The one bundle that putResult and putExtra both write to; a repeated key overwrites the
     * earlier value.
     */
    private final Bundle result = new Bundle();
    private String error;

    public ApiTask(Context context) {
        this(context, null, 99, false);
    }

    public ApiTask(Context context, ApiTaskCallback callback, int code) {
        this(context, callback, code, false);
    }

    public ApiTask(Context context, ApiTaskCallback callback, int code, boolean showProgress) {
        this.context = context;
        this.callback = callback;
        this.code = code;
        this.showProgress = showProgress;
        // A ProgressDialog is built only for an Activity context; with any other context the task
        // runs without one.
        if (showProgress && context instanceof Activity) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.loading));
        }
    }

    @Override
    protected void onPreExecute() {
        // The cast is sound because dialog is non-null only for an Activity, and a finishing
        // activity is not shown a dialog.
        if (dialog != null && showProgress && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onPostExecute(Integer resultType) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback == null) {
            return;
        }
        // A null type, or any type other than 1 or 3, is an error. For example, type 2 with no
        // setError call gives onError(code, "").
        if (resultType != null && resultType == 1) {
            callback.onSuccess(code, result);
        } else if (resultType != null && resultType == 3) {
            callback.onError(code, "CONNECTION_TIMEOUT");
        } else {
            callback.onError(code, error == null ? "" : error);
        }
    }

    public void runRequest() {
        // An AsyncTask runs only once, so calling this again on the same task throws
        // IllegalStateException.
        execute();
    }

    protected void putResult(String key, int value) {
        result.putInt(key, value);
    }

    protected void putResult(String key, String value) {
        result.putString(key, value);
    }

    protected void putResult(String key, boolean value) {
        result.putBoolean(key, value);
    }

    protected void putExtra(String key, int value) {
        result.putInt(key, value);
    }

    protected void putExtra(String key, long value) {
        result.putLong(key, value);
    }

    protected void putExtra(String key, String value) {
        result.putString(key, value);
    }

    protected void putExtra(String key, HashMap<?, ?> value) {
        result.putSerializable(key, value);
    }

    protected void putExtra(String key, ArrayList<CodeLabel> value) {
        result.putParcelableArrayList(key, value);
    }

    protected void setError(String error) {
        this.error = error;
    }

}
