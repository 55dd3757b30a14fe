/*
 * Shows one timed callback at a time and holds at most one waiting behind it, dismissing the
 * current one when its timeout fires. show queues a record and either dismisses the current one
 * with event 4 or, when none is live, promotes the new record at once; clearCurrent later promotes
 * the waiting record. Timeouts are messages on a main-looper Handler tagged with their record, and
 * every public state change runs under lock. Records hold callbacks weakly, so a collected
 * callback is dropped rather than shown or dismissed.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class TimedCallbackManager {

    /**
     * Created lazily on the first getInstance; all callers share the one current record and the
     * one pending record.
     */
    private static TimedCallbackManager instance;

    static TimedCallbackManager getInstance() {
        if (instance == null) {
            instance = new TimedCallbackManager();
        }
        return instance;
    }

    private TimedCallbackManager() {
    }

    private final Object lock = new Object();

    private final Handler handler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean called;
                    switch (message.what) {
                        // Returning false for other codes leaves those messages unhandled by this
                        // callback.
                        case MESSAGE_TIMEOUT:
                            handleTimeout((CallbackRecord) message.obj);
                            called = true;
                            break;
                        default:
                            called = false;
                            break;
                    }
                    return called;
                }
            });

    private static final int MESSAGE_TIMEOUT = 0;

    /**
     * nextRecord waits while currentRecord is shown; either one can be null.
     */
    private CallbackRecord nextRecord, currentRecord;

    public void show(int duration, Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // A new duration for the shown record takes effect at once, because its timeout is
                // rescheduled from now.
                currentRecord.duration = duration;

                // If we're currently showing this record, just re-schedule a
                // timeout
                handler.removeCallbacksAndMessages(currentRecord);
                scheduleTimeout(currentRecord);
            }
            else {
                // If we're already pending, then just replace the duration
                if (isPending(callback)) {
                    // The waiting record keeps its place and callback and only its duration
                    // changes, so a second show for it creates no new record.
                    nextRecord.duration = duration;
                } else {
                    // Otherwise, create a new record
                    nextRecord = new CallbackRecord(duration, callback);
                }

                // Now dismiss the current callback (if available). This will trigger
                // showNext() when dismissed
                if (currentRecord == null || !dismissRecord(currentRecord,
                        4)) {
                    // Set the current record to null and show the next one immediately
                    // (since there isn't one already showing)
                    currentRecord = null;
                    // dismissRecord returns false when the current callback was collected; the
                    // slot is then freed and the new record is shown without waiting.
                    showNext();
                }
            }
        }
    }

    public void dismissFor(Callback callback, int event) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // Dismissing does not clear the record; it stays current until clearCurrent is
                // called for the same callback.
                dismissRecord(currentRecord, event);
            } else if (isPending(callback)) {
                // Dismiss the pending record
                dismissRecord(nextRecord, event);
            }
        }
    }

    public void clearCurrent(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // If the callback is current, clear it
                currentRecord = null;
                if (nextRecord != null) {
                    showNext();
                }
            }
        }
    }

    public void restartTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // paused is not checked here, so this also arms a paused record, and the full
                // duration counts again from now.
                scheduleTimeout(currentRecord);
            }
        }
    }

    public void pauseTimeout(Callback callback) {
        synchronized (lock) {
            // The paused flag stops a second pause from doing any work and tells resume that there
            // is a timeout to restore.
            if (isCurrent(callback) && !currentRecord.paused) {
                currentRecord.paused = true;
                handler.removeCallbacksAndMessages(currentRecord);
            }
        }
    }

    public void resumeTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback) && currentRecord.paused) {
                currentRecord.paused = false;
                // Resuming schedules the whole duration again, not the time that was left when
                // paused.
                scheduleTimeout(currentRecord);
            }
        }
    }

    public boolean isShowing(Callback callback) {
        synchronized (lock) {
            return isCurrent(callback) || isPending(callback);
        }
    }

    /**
     * Callers hold lock when calling this; it schedules no timeout, so the shown record waits
     * until restartTimeout or show arms one.
     */
    private void showNext() {
        if (nextRecord != null) {
            currentRecord = nextRecord;
            nextRecord = null;

            final Callback callback = currentRecord.callback.get();
            if (callback != null) {
                callback.onShown();
            } else {
                // Callbacks are weak references, so clear if reference null
                currentRecord = null;
            }
        }
    }

    private boolean dismissRecord(CallbackRecord record, int event) {
        final Callback callback = record.callback.get();
        final boolean dismissed;

        if (callback != null) {
            // Pending timeout messages for this record are removed before onDismissed runs, so the
            // dismissal does not fire a second time from an old message.
            handler.removeCallbacksAndMessages(record);
            callback.onDismissed(event);
            dismissed = true;
        } else {
            // Callbacks are weak references, so nothing to do
            dismissed = false;
        }

        return dismissed;
    }

    private boolean isCurrent(Callback callback) {
        return currentRecord != null && currentRecord.matches(callback);
    }

    private boolean isPending(Callback callback) {
        return nextRecord != null && nextRecord.matches(callback);
    }

    private void scheduleTimeout(CallbackRecord record) {
        // Durations map to delays: -2 gives none, -1 gives 1500 ms, any positive value is used as
        // it is, and 0 or any other negative gives 2750 ms.
        if (record.duration == -2) {
            // To indicate this is indefinite, do not schedule a dismiss
            return;
        }

        final int timeout;

        if (record.duration > 0) {
            timeout = record.duration;
        } else if (record.duration == -1) {
            timeout = 1500;
        } else {
            timeout = 2750;
        }

        // Clearing first keeps at most one timeout per record, so rescheduling replaces the old
        // delay.
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(
                Message.obtain(handler, MESSAGE_TIMEOUT, record),
                timeout
        );
    }

    void handleTimeout(CallbackRecord record) {
        synchronized (lock) {
            // We can only process the timeout if the record is currently active
            if (currentRecord == record || nextRecord == record) {
                // A message for a record that was replaced or cleared after it was posted is
                // ignored, since records are compared by identity; a live one is dismissed with
                // event 2.
                dismissRecord(record, 2);
            }
        }
    }

    static class CallbackRecord {
        final WeakReference<Callback> callback;
        int duration;
        boolean paused;

        CallbackRecord(int duration, Callback callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean matches(Callback callback) {
            // A null argument never matches, and matching compares by identity.
            return callback != null && this.callback.get() == callback;
        }
    }

    interface Callback {
        void onDismissed(int event);
        void onShown();
    }
}
