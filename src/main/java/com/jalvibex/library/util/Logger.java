/*
 * Writes tagged messages to logcat when enabled is set, and queues warnings, errors and optionally
 * info messages as InternalLogEvent records on the event recorder held by JalvibexManager. The
 * server path does not depend on enabled. Each queued event carries the bundle id from the
 * composite video info, or "unknown" when none is available.
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    /**
     * Gates logcat output only; server reporting ignores it.
     */
    public static boolean enabled = false;

    /**
     * Holds the last warning sent for each tag, for warnOnce. ConcurrentHashMap rejects null keys
     * and values, so the tag and message must be non-null there.
     */
    private static final ConcurrentHashMap<String, String> lastMessages = new ConcurrentHashMap<>();

    /**
     * Suppresses a warning equal to the previous one for the same tag: messages A, A, B, A under
     * one tag log three warnings.
     */
    public static void warnOnce(String tag, String message) {
        String lastMessage = lastMessages.get(tag);
        if (!ObjectUtils.equals(lastMessage, message)) {
            lastMessages.put(tag, message);
            logWarning(tag, message);
        }
    }

    public static void printInfo(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Info reaches the server only when logToServer is true.
     */
    public static void logInfo(String tag, String message, boolean logToServer) {
        printInfo(tag, message);

        if (logToServer) {
            PersistentCompositeVideoInfo compositeVideoInfo = JalvibexManager.getInstance().getCompositeVideoInfo();
            final LogEvent logEvent = new InternalLogEvent()
                    .withBundleId(compositeVideoInfo == null ? "unknown" : compositeVideoInfo.getBundleId())
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(MessageFormat.format("{0}: {1}", tag, message));

            final EventLogger eventRecorder = JalvibexManager.getInstance().getEventRecorder();
            eventRecorder.addEvent((InternalLogEvent) logEvent);
        }
    }

    public static void printDebug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Unlike logInfo, every warning is also queued for the server.
     */
    public static void logWarning(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }

        PersistentCompositeVideoInfo compositeVideoInfo = JalvibexManager.getInstance().getCompositeVideoInfo();
        final LogEvent logEvent = new InternalLogEvent()
                .withBundleId(compositeVideoInfo == null ? "unknown" : compositeVideoInfo.getBundleId())
                .withLevel(JalvibexLogLevel.Warning.getIntValue())
                .withMessage(MessageFormat.format("{0}: {1}", tag, message));

        final EventLogger eventRecorder = JalvibexManager.getInstance().getEventRecorder();
        eventRecorder.addEvent((InternalLogEvent) logEvent);
    }

    /**
     * Returns the queued event, or null for an UnknownHostException; that exception is still
     * printed locally when enabled.
     */
    public static InternalLogEvent logError(String tag, String message, Throwable t) {
        if (enabled) {
            if (t == null) {
                Log.e(tag, message);
            } else {
                Log.e(tag, message, t);
            }
        }

        // Unknown host errors are not reported to the server
        if (t instanceof UnknownHostException) {
            return null;
        }

        final String messageForServer = t == null ?
                MessageFormat.format("{0}: {1}", tag, message) :
                MessageFormat.format("{0}: {1}. Throwable: {2}", tag, message, CrashInfo.getForInternalLog(t));

        PersistentCompositeVideoInfo compositeVideoInfo = JalvibexManager.getInstance().getCompositeVideoInfo();
        final LogEvent logEvent = new InternalLogEvent()
                .withBundleId(compositeVideoInfo == null ? "unknown" : compositeVideoInfo.getBundleId())
                .withLevel(JalvibexLogLevel.Error.getIntValue())
                .withMessage(messageForServer);

        final EventLogger eventRecorder = JalvibexManager.getInstance().getEventRecorder();
        final InternalLogEvent event = (InternalLogEvent) logEvent;
        eventRecorder.addEvent(event);

        return event;
    }
}
