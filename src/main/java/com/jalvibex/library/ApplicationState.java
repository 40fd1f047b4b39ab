/*
 * Contract for querying the app's runtime state (started activities, current activity, foreground,
 * multi-window mode, library or sensitive screens) and for recording metrics as name-to-long
 * entries.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.MultiWindowMode;

import java.util.List;
import java.util.Map;

public interface ApplicationState {
    int getStartedActivityCount();
    Activity getCurrentActivity();
    boolean isInForeground();
    boolean isLibraryScreenStarted();
    boolean isSensitiveScreenShown();
    MultiWindowMode getMultiWindowMode();
    <T extends Activity> boolean isActivityStarted(final Class<T> cls);
    void recordMetrics(List<Map.Entry<String, Long>> metricValues);
}
