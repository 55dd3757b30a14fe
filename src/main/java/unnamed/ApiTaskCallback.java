package unnamed;

import android.os.Bundle;

/**
 * Receives the outcome of an ApiTask on the main thread: the task's request code with its result
 * bundle, or with the error text.
 */
public interface ApiTaskCallback {

    void onSuccess(int code, Bundle result);

    void onError(int code, String error);
}
