/*
 * Shows toast-like views one at a time: one current record is on screen and at most one next
 * record waits. show either re-times the current record or stores the request as next. If the
 * current owner is still alive, it is asked to dismiss with event 4, and the owner must later call
 * onCallbackDismissed so next is promoted; otherwise next is shown at once. Timeouts are posted to
 * a main-looper Handler with the record as token and end in onDismissed(2). Callbacks are held
 * weakly, so a collected owner counts as absent.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class ToastManager {

    interface Callback2 {
        void onShown();
        void onDismissed(int event);
    }

    private static ToastManager instance;

    private ToastRecord current;
    private ToastRecord next;

    private final Object lock = new Object();

    /**
     * Message code 0 carries the record whose timeout fired; other codes are left unhandled.
     */
    private final Handler handler = new Handler(
            Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        case 0:
                            handleTimeout((ToastRecord) message.obj);
                            return true;
                    }
                    return false;
                }
            }
    );

    /**
     * The single instance is created on the first call.
     */
    static ToastManager getInstance() {
        if (instance == null) instance = new ToastManager();
        return instance;
    }

    private ToastManager() {}

    /**
     * A repeat call for the current callback only updates the duration and restarts its timer;
     * onShown is not called again. showNext schedules no timeout, so a newly shown record gets one
     * only from restoreTimeout, resume or a repeat show.
     */
    public void show(int duration, Callback2 callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current.duration = duration;
                handler.removeCallbacksAndMessages(current);
                scheduleTimeout(current);
                return;
            }
            if (isNext(callback)) {
                next.duration = duration;
            } else {
                // A new request replaces any waiting next record, which is dropped without notice.
                next = new ToastRecord(duration, callback);
            }
            // A live current callback is told to dismiss and next waits. A collected one is simply
            // dropped, and next is shown now.
            if (current != null && notifyDismissed(current, 4)) {
                return;
            }
            current = null;
            showNext();
        }
    }

    public void dismiss(Callback2 callback, int event) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // This only notifies the owner; the record stays current until onCallbackDismissed
                // runs.
                notifyDismissed(current, event);
            } else if (isNext(callback)) {
                notifyDismissed(next, event);
            }
        }
    }

    public void onCallbackDismissed(Callback2 callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current = null;
                if (next != null) showNext();
            }
        }
    }

    public void restoreTimeout(Callback2 callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    public void pause(Callback2 callback) {
        synchronized (lock) {
            // The paused flag keeps a second pause from doing work. Removing messages by the
            // record token cancels its pending timeout.
            if (isCurrent(callback) && !current.paused) {
                current.paused = true;
                handler.removeCallbacksAndMessages(current);
            }
        }
    }

    public void resume(Callback2 callback) {
        synchronized (lock) {
            if (isCurrent(callback) && current.paused) {
                current.paused = false;
                scheduleTimeout(current);
            }
        }
    }

    public boolean isActive(Callback2 callback) {
        synchronized (lock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    private void showNext() {
        if (next != null) {
            current = next;
            next = null;
            Callback2 callback = current.callback.get();
            // If the promoted callback has been collected, nothing is left showing.
            if (callback != null) callback.onShown();
            else current = null;
        }
    }

    private boolean notifyDismissed(ToastRecord record, int event) {
        Callback2 callback = record.callback.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(record);
            callback.onDismissed(event);
            return true;
        } else return false;
    }

    private boolean isCurrent(Callback2 callback) {
        return current != null && current.matches(callback);
    }

    private boolean isNext(Callback2 callback) {
        return next != null && next.matches(callback);
    }

    /**
     * For example, a duration of 3000 gives 3000 ms, -1 gives 1500 ms, and 0 or any other negative
     * besides -2 gives 2750 ms.
     */
    private void scheduleTimeout(ToastRecord record) {
        // A duration of -2 means no automatic dismissal
        if (record.duration == -2) return;
        int delay;
        if (record.duration > 0) delay = record.duration;
        else if (record.duration == -1) delay = 1500;
        else delay = 2750;
        // Clearing the record's earlier timeout leaves at most one pending.
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, 0, record), delay);
    }

    void handleTimeout(ToastRecord record) {
        synchronized (lock) {
            // A timeout for a record that is neither current nor next, such as one already
            // replaced, is ignored.
            if (current == record || next == record) {
                notifyDismissed(record, 2);
            }
        }
    }

    static class ToastRecord {
        final WeakReference<Callback2> callback;
        int duration;
        boolean paused;

        ToastRecord(int duration, Callback2 callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean matches(Callback2 callback) {
            // Compares by identity, and a null argument never matches.
            return callback != null && this.callback.get() == callback;
        }
    }
}
