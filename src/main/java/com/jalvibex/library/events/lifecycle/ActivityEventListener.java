/*
 * Records the class name of each activity resumed while recording is enabled, as a timestamped
 * trace event. getTraceEvents reports the latest one under "video_activity". resume and pause only
 * switch recording on and off, and the last event is kept across a pause, so getTraceEvents still
 * returns it. The started, paused and stopped callbacks do nothing.
 */
package com.jalvibex.library.events.lifecycle;

import android.app.Activity;

import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.events.collect.EventCollector;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * While video is recorded, keeps the activity on screen as the "video_activity" trace, so the
 * video can be matched to screens.
 */
public class ActivityEventListener implements EventCollector, TraceEventSource {
    /**
     * Starts false, so nothing is recorded until resume is called.
     */
    private volatile boolean enabled;
    /**
     * Volatile because lifecycle callbacks write it while getTraceEvents may read it on another
     * thread; only the latest event is kept.
     */
    private volatile TraceEvent current;

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (enabled) {
            // getLocalClassName drops the application's package prefix when the activity class
            // lives under that package.
            current = new TraceEvent(System.currentTimeMillis()).withValue(activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void pause() {
        enabled = false;
    }

    @Override
    public void resume() {
        enabled = true;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        HashMap<String, TraceEvent> result = new HashMap<>();
        TraceEvent event = current;
        if (event != null) {
            result.put("video_activity", event);
        }
        return result;
    }
}
