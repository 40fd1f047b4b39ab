/*
 * Single shared controller that, on resume, starts a logcat process writing to a file, plus an
 * observer that turns new lines in that file into log events; pause destroys the process and stops
 * the observer. Start-up runs on the primary executor, and all state changes share one lock, so
 * resume, pause and the background start cannot interleave. Parsed events come back through
 * dispatchEvents and are recorded directly or through an optional filter.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class LogcatManager implements TraceEventSource {

    private static final String LOG_TAG = "c";

    private static LogcatManager instance;

    private final Object lock = new Object();

    private volatile boolean running;

    private LogcatFileObserver fileObserver;
    private Process logcatProcess;

    /**
     * Reset on each resume and given to the observer created after it, so only lines stamped after
     * the latest resume are dispatched.
     */
    private volatile long startTime;

    private Future<?> startFuture;

    private volatile LogFilter filter;

    /**
     * Receives what the filter lets through and records LogEvent instances one at a time.
     */
    private final LogListener listener = new LogListener() {
        @Override
        public void onLog(JalvibexLog log) {
            if (log instanceof LogEvent) {
                JalvibexManager.getInstance().getEventRecorder().record((LogEvent) log);
            }
        }
    };

    private LogcatManager() {
    }

    public static LogcatManager getInstance() {
        if (instance == null) {
            synchronized (CaptureManager.class) {
                if (instance == null) {
                    instance = new LogcatManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (running) {
                return;
            }

            running = true;

            startTime = System.currentTimeMillis();

            // Queued only when no process exists and no start is pending, so a pending start is
            // not queued twice.
            if (logcatProcess == null && startFuture == null) {
                startFuture = JalvibexManager.getInstance().getPrimaryExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startLogcat();
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.logError(LOG_TAG, "Failed to start logcat listening.", e);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (!running) {
                return;
            }

            if (startFuture != null) {
                // Cancelling without interrupting lets a start already under way finish;
                // startLogcat then sees running is false and returns.
                startFuture.cancel(false);
                startFuture = null;
            }

            running = false;

            if (logcatProcess != null) {
                logcatProcess.destroy();
                logcatProcess = null;
            }

            if (fileObserver != null) {
                // The observer reference is kept, so awaitReader can still wait on its last read.
                fileObserver.stopWatching();
            }
        }
    }

    /**
     * Blocks until the observer's current or last read ends; returns at once if there is no
     * observer or no read yet. The lock is held while waiting, so resume and pause wait too.
     */
    public void awaitReader() {
        synchronized (lock) {
            if (fileObserver != null) {
                Future<?> future = fileObserver.getFuture();
                if (future != null) {
                    try {
                        future.get();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    void dispatchEvents(List<LogEvent> events) {
        // Read once so a concurrent setFilter cannot switch filters part way through a batch.
        LogFilter filter = this.filter;

        if (filter == null) {
            JalvibexManager.getInstance().getEventRecorder().record(events);
            return;
        }

        for (LogEvent event : events) {
            filter.filter(event, listener);
        }
    }

    private void startLogcat() {
        synchronized (lock) {
            try {
                // Re-checked under the lock because pause may have run after this task was queued.
                if (!running || logcatProcess != null) {
                    return;
                }

                String path = JalvibexManager.getInstance().getResourceStore().getLogcatPath();

                // A failure here is only logged; the observer and process are still set up.
                if (!FileSystemUtils.createFile(new File(path), true)) {
                    Logger.logWarning(LOG_TAG, "Failed to create logcat file with path [" + path + "]");
                }

                fileObserver = new LogcatFileObserver(path, FileObserver.MODIFY, startTime);
                fileObserver.setRewriteLines(true);
                // Watching starts before logcat launches so its first writes are seen.
                fileObserver.startWatching();

                char level = JalvibexManager.getInstance().getConfig().getLogLevel().getLogcatSymbol();

                // "-v long" gives one header per record with blank lines between records, as the
                // observer expects; "-f" writes to the file; "*:" plus the symbol sets the minimum
                // level for every tag.
                String args[] = new String[]{"logcat", "-v", "long", "-f", path, "*:" + level};

                logcatProcess = Runtime.getRuntime().exec(args);
            } catch (Exception ex) {
                Logger.logError(LOG_TAG, "Failed to start Logcat process", ex);
            }
            // Cleared even on failure, so a resume after a later pause can queue a new start.
            startFuture = null;
        }
    }
}
