package com.jalvibex.library.events.collect;

import android.app.Activity;

/**
 * Told of the activity lifecycle while video is recorded.
 */
public interface EventCollector {
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
}
