package com.jalvibex.library.cache;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.Logger;

/**
 * Catches uncaught exceptions: once a crash listener is set, this becomes the default handler and
 * passes each crash on to the handler that was installed before it.
 */
public class EventCache implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "EventCache";

    public interface CrashReportListener {
        void onCrash(CrashInfo crashInfo);
    }

    private volatile CrashReportListener crashListener;
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean installed;

    public synchronized void setCrashListener(CrashReportListener listener) {
        this.crashListener = listener;
        if (!installed) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        handleUncaughtException(thread, throwable, true);
    }

    /**
     * Records the crash through the listener; with chain the previous default handler gets it
     * afterwards (a host that calls this from its own handler passes false).
     */
    public void handleUncaughtException(Thread thread, Throwable throwable, boolean chain) {
        try {
            CrashReportListener listener = crashListener;
            if (listener != null) {
                CrashInfo crashInfo = new CrashInfo(thread, throwable, false);
                crashInfo.timestamp = System.currentTimeMillis();
                listener.onCrash(crashInfo);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to record crash", e);
        }

        Thread.UncaughtExceptionHandler previous = previousHandler;
        if (chain && previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
