/*
 * Bridges Unity, which passes values as strings, to the Jalvibex API. JSON option and data strings
 * become maps, attribute and trace values arrive wrapped as {"value": ...} and are unwrapped, and
 * values read back are wrapped the same way. Unwrapping goes through one shared ValueHolder under
 * its lock, so concurrent setAttribute and trace calls cannot overwrite each other's result.
 * Traces whose names start with "___" are also kept under their stripped name in a static map that
 * getEventsState exposes. The frame methods pass rendered frames or GL frame notices to
 * CaptureManager.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;

import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ValueHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Provides Unity integration part tools.
 */
@SuppressWarnings("unused")
public class JalvibexUnityAdapter {
    private static final String sLogTag = "JalvibexUnityAdapter";
    private static final boolean sIsVerbose = false;

    /**
     * Holds the latest TraceEvent for each system trace name. Entries are replaced but never
     * removed, and writes synchronize on the map itself.
     */
    private static final HashMap<String, TraceEvent> sSystemTracesMap = new HashMap<>();

    private static final String VALUE_NAME = "value";
    private static final String SYSTEM_METHOD_PREFIX = "___";
    /**
     * Shared scratch output for getValue. Each use locks it and copies the value out before the
     * lock is released.
     */
    private static final ValueHolder<Object> mValueHolder = new ValueHolder<>();

    public static void launch(final Activity activity, final String apiKey, final String optionsStr) {
        Jalvibex.launchFromActivity(activity, apiKey, getMap(optionsStr));
    }

    public static void showReportDialog(String reportTitle, String reportDescription, int severityValue) {
        Jalvibex.showReportDialog(reportTitle, reportDescription, IssueSeverity.fromIntValue(severityValue));
    }

    public static void event(String eventName, String dataStr) {
        Jalvibex.event(eventName, getMap(dataStr));
    }

    public static void upload(String title, String description, int severityValue) {
        Jalvibex.upload(title, description, IssueSeverity.fromIntValue(severityValue));
    }

    public static void log(String message, int levelValue) {
        Jalvibex.log(message, JalvibexLogLevel.fromIntValue(levelValue));
    }

    public static void setAttribute(String key, String valueStr) {
        boolean success;
        Object value;
        // The parsed value is copied out while the lock is held, and Jalvibex is called after the
        // lock is released. If the string is null or unparseable, no attribute is set.
        synchronized (mValueHolder) {
            success = getValue(valueStr, mValueHolder);
            value = mValueHolder.value;
        }
        if (success) {
            Jalvibex.setAttribute(key, value);
        }
    }

    public static void clearAttribute(String key) {
        Jalvibex.clearAttribute(key);
    }

    public static String getAttribute(String key) {
        return getJsonString(Jalvibex.getAttribute(key));
    }

    public static void setEmail(String email) {
        Jalvibex.setEmail(email);
    }

    public static String getEmail() {
        return Jalvibex.getEmail();
    }

    public static void pause() {
        Jalvibex.pause();
    }

    public static void resume() {
        Jalvibex.resume();
    }

    public static void trace(String traceName, String traceValueStr) {
        boolean success;
        Object value;
        synchronized (mValueHolder) {
            success = getValue(traceValueStr, mValueHolder);
            value = mValueHolder.value;
        }
        if (success) {
            Jalvibex.trace(traceName, value);
            // Only names longer than the prefix qualify, so a bare "___" is traced but not stored.
            // For example, "___fps" with value 60 is stored under "fps", replacing any earlier
            // "fps" entry.
            if (traceName != null && traceName.startsWith(SYSTEM_METHOD_PREFIX)
                    && traceName.length() > SYSTEM_METHOD_PREFIX.length()) {
                synchronized (sSystemTracesMap) {
                    sSystemTracesMap.put(traceName.substring(SYSTEM_METHOD_PREFIX.length()), new TraceEvent().withValue(value));
                }
            }
        }
    }

    /**
     * Returns the same map instance that trace updates, not a copy, so later system traces appear
     * in it.
     */
    public static HashMap<String, TraceEvent> getEventsState() {
        return sSystemTracesMap;
    }

    public static void showFeedbackActivity() {
        Jalvibex.showFeedbackActivity(null);
    }

    public static void setDefaultFeedbackGreeting(String greetingMessage) {
        Jalvibex.setDefaultFeedbackGreeting(greetingMessage);
    }

    public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean shouldRethrow) {
        Jalvibex.reportException(exceptionInfo, shouldRethrow);
    }

    public static void throwException() {
        DebugCrasher.crash();
    }

    public static void addSecureRectangle(Rect r) {
        Jalvibex.addSecureRectangle(r);
    }

    public static void removeAllSecureRectangles() {
        Jalvibex.removeAllSecureRectangles();
    }

    public static void removeSecureRectangle(Rect r) {
        Jalvibex.removeSecureRectangle(r);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return Jalvibex.getAllSecureRectangles();
    }

    public static void stop() {
        Jalvibex.stop();
    }

    public static void relaunch(final String optionsStr) {
        Jalvibex.relaunch(getMap(optionsStr));
    }

    /**
     * Forwards a CPU-side frame buffer with its width, height, row stride and timestamp to
     * CaptureManager.
     */
    public static void onNewFrame(ByteBuffer bytes, int width, int height, int stride, long timestamp) {
        CaptureManager.getInstance().addFrame(bytes, width, height, stride, timestamp);
    }

    /**
     * This no-argument overload only tells CaptureManager that a GL frame was rendered, and
     * isReadyForNewGlFrame reports whether it is ready for the next one.
     */
    public static void onNewFrame() {
        CaptureManager.getInstance().onNewGlFrame();
    }

    public static boolean isReadyForNewGlFrame() {
        return CaptureManager.getInstance().isReadyForNewGlFrame();
    }

    /**
     * Wraps the value as {"value": <json>} so Unity unwraps every type the same way; for example,
     * an attribute 5 becomes {"value":5}. A null input gives null, and so does a serialization
     * failure, which is logged.
     */
    private static String getJsonString(Object obj) {
        String result = null;
        if (obj != null) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(VALUE_NAME, JsonUtils.toJsonValue(obj));
                result = jo.toString();
            } catch (Exception ex) {
                Logger.logError(sLogTag, "Can't serialize value: " + obj.toString(), ex);
            }
        }

        return result;
    }

    /**
     * Unwraps a string of the form {"value": X} into out.value. It returns false and leaves out
     * untouched when the string is null, lacks the key, or fails to parse.
     */
    private static boolean getValue(String valueStr, ValueHolder<Object> out) {
        if (valueStr == null) {
            return false;
        }

        // First, attempt simple extract value
        if (valueStr.startsWith("{\""+VALUE_NAME+"\":")
                && valueStr.length() > ("{\""+VALUE_NAME+"\":").length() + 1) {
            // The fast path applies only when X starts with '[' or '{'. It drops the
            // nine-character prefix and trims the final '}', so {"value":[1,2]} yields the String
            // "[1,2]" without parsing it. The length check requires at least two characters after
            // the prefix: the start of X and the closing brace.
            char startChar = valueStr.charAt(("{\""+VALUE_NAME+"\":").length());
            if (startChar == '[' || startChar == '{') {
                out.value = valueStr.substring(("{\""+VALUE_NAME+"\":").length(), valueStr.length() - 1);
                return true;
            }
        }

        // if not - fallback to more heavy way
        try {
            // Any other X, such as a number or a quoted string, is parsed by org.json, so
            // {"value":5} yields a number and {"value":"a"} yields the String "a".
            JSONObject jo = new JSONObject(valueStr);
            if (jo.has(VALUE_NAME)) {
                out.value = jo.get(VALUE_NAME);
                return true;
            } else {
                Logger.logWarning(sLogTag, "Can't deserialize value: " + valueStr);
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Can't deserialize value: " + valueStr, ex);
        }

        return false;
    }

    /**
     * Turns a JSON object string into a HashMap through JsonUtils.toMap. A null string gives null,
     * and a parse failure is logged and also gives null, so callers then pass null options or data
     * on to Jalvibex.
     */
    private static HashMap<String, Object> getMap(String jsonMapStr) {
        HashMap<String, Object> result = null;
        if (jsonMapStr != null) {
            try {
                result = JsonUtils.toMap((Object) new JSONObject(jsonMapStr));
            } catch (Exception ex) {
                Logger.logError(sLogTag, "Failed to parse launch options: " + jsonMapStr, ex);
            }
        }

        return result;
    }

    private JalvibexUnityAdapter() {
    }
}
