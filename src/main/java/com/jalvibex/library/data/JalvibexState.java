/*
 * Records timestamps of app-level events: the window gaining focus, the app coming to the
 * foreground, and two kinds of dialog close. It also notifies one listener when a "not only
 * dialog" close is recorded. Each timestamp has its own lock object, so updates to different
 * timestamps don't block each other, and every getter reads under the same lock as its setter.
 * Most timestamps come from System.currentTimeMillis; the foreground timestamp is supplied by the
 * caller.
 */
package com.jalvibex.library.data;

public class JalvibexState {
    private final Object mLastCloseNotOnlyDialogTimestampSyncObject = new Object();
    private final Object mLastAppGoToForegroundTimestampSyncObject = new Object();
    private final Object mLastCloseDialogTimestampSyncObject = new Object();
    private final Object mLastAppWindowFocusedTimestampSyncObject = new Object();


    /**
     * All timestamps read 0 until they are first recorded.
     */
    private long mLastCloseNotOnlyDialogTimestamp;
    private long mLastAppGoToForegroundTimestamp;
    private long mLastCloseDialogTimestamp;
    private boolean mAppWindowHasFocus;
    private long mLastAppWindowFocusedTimestamp;

    private NotOnlyDialogClosedListener mNotOnlyDialogClosedListener;


    public void setAppWindowHasFocus(boolean appWindowHasFocus) {
        synchronized (mLastAppWindowFocusedTimestampSyncObject) {
            // The time is stamped only on a change from false to true. For example, the calls
            // true, true, false, true stamp the time on the first and fourth calls only.
            if (appWindowHasFocus && !mAppWindowHasFocus) {
                mLastAppWindowFocusedTimestamp = System.currentTimeMillis();
            }
            mAppWindowHasFocus = appWindowHasFocus;
        }
    }

    public long getLastAppWindowFocusedTimestamp() {
        synchronized (mLastAppWindowFocusedTimestampSyncObject) {
            return mLastAppWindowFocusedTimestamp;
        }
    }

    public long getCloseNotOnlyDialogTimestamp() {
        synchronized (mLastCloseNotOnlyDialogTimestampSyncObject) {
            return mLastCloseNotOnlyDialogTimestamp;
        }
    }

    public void updateCloseNotOnlyDialogTimestamp() {
        synchronized (mLastCloseNotOnlyDialogTimestampSyncObject) {
            mLastCloseNotOnlyDialogTimestamp = System.currentTimeMillis();
            if (mNotOnlyDialogClosedListener != null) {
                // The listener runs on the caller's thread while the lock is held, so a getter or
                // listener change from another thread waits until the listener returns.
                mNotOnlyDialogClosedListener.onNotOnlyDialogClosed();
            }
        }
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener notOnlyDialogClosedListener) {
        synchronized (mLastCloseNotOnlyDialogTimestampSyncObject) {
            // This uses the same lock as the notification, so replacing the listener cannot
            // interleave with a callback. Passing null stops notifications.
            mNotOnlyDialogClosedListener = notOnlyDialogClosedListener;
        }
    }

    public void setLastAppGoToForegroundTimestamp(long lastAppGoToForegroundTimestamp) {
        synchronized (mLastAppGoToForegroundTimestampSyncObject) {
            mLastAppGoToForegroundTimestamp = lastAppGoToForegroundTimestamp;
        }
    }

    public long getLastAppGoToForegroundTimestamp() {
        synchronized (mLastAppGoToForegroundTimestampSyncObject) {
            return mLastAppGoToForegroundTimestamp;
        }
    }

    public long getLastCloseDialogTimestamp() {
        synchronized (mLastCloseDialogTimestampSyncObject) {
            return mLastCloseDialogTimestamp;
        }
    }

    public void updateCloseDialogTimestamp() {
        synchronized (mLastCloseDialogTimestampSyncObject) {
            mLastCloseDialogTimestamp = System.currentTimeMillis();
        }
    }
}
