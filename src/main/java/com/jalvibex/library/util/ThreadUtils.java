package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on the library's background pool.
 */
public final class ThreadUtils {
    private static final String TAG = "ThreadUtils";
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static volatile Handler mainHandler;

    public interface RetryTask {
        void execute() throws Exception;
    }

    private ThreadUtils() {
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Always queued on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    /**
     * AsyncTasks may be started from this thread only if it is not the main thread (the main
     * thread starts them through runOnMainThread callers instead).
     */
    public static boolean isBackgroundAllowed() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    /**
     * Runs the task on this thread until it succeeds or the tries are used up, sleeping delayMs
     * between tries. The last failure is logged.
     */
    public static void runWithRetry(RetryTask task, int delayMs, int tries, String tag) {
        for (int i = 0; i < tries; i++) {
            try {
                task.execute();
                return;
            } catch (Exception | OutOfMemoryError e) {
                if (i == tries - 1) {
                    Logger.logError(tag, "Task failed after " + tries + " tries", e);
                    return;
                }
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
