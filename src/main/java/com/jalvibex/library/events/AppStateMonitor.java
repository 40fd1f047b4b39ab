/*
 * Tracks the network type as a trace while resumed. resume registers a connectivity broadcast
 * receiver and records the current type at once, and pause unregisters the receiver. On each
 * change the type is looked up through JalvibexManager's device info. When it differs from the
 * last value, it is stored here and pushed to the event recorder under "network". getTraceEvents
 * reports only the latest stored value.
 */
package com.jalvibex.library.events;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;

/**
 * Follows the network connection while resumed and records it as the "network" trace (a
 * NetworkType value).
 */
public class AppStateMonitor implements TraceEventSource {
    private static final String TAG = "AppStateMonitor";

    private final Application application;
    /**
     * Volatile because updateNetwork writes it from the broadcast callback without the lock, while
     * getTraceEvents reads it from any thread.
     */
    private volatile TraceEvent networkEvent;
    /**
     * Guarded by the instance lock in resume and pause, which keeps repeated calls from
     * registering twice or unregistering a receiver that is not registered.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each connectivity broadcast, outside the instance lock.
            updateNetwork();
        }
    };

    public AppStateMonitor(Application application) {
        this.application = application;
    }

    @Override
    public synchronized void resume() {
        if (registered) {
            return;
        }
        try {
            // If registering throws, registered stays false; the current type is still recorded
            // below, and a later resume tries to register again.
            application.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to listen for network changes", e);
        }
        // Records the current type right away instead of waiting for a broadcast.
        updateNetwork();
    }

    @Override
    public synchronized void pause() {
        if (!registered) {
            return;
        }
        try {
            application.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to stop listening for network changes", e);
        }
        // Cleared even when unregistering threw, so the next resume registers again.
        registered = false;
    }

    private void updateNetwork() {
        DeviceInfoProvider.NetworkType type = JalvibexManager.getInstance().getDeviceInfo().getNetworkType(application);
        String value = type == null ? null : type.toString();
        TraceEvent last = networkEvent;
        // Skips only a repeat of the same non-null value; a null type is always recorded, so two
        // null readings in a row give two events.
        if (last != null && value != null && value.equals(last.value)) {
            return;
        }
        TraceEvent event = new TraceEvent(System.currentTimeMillis()).withValue(value);
        networkEvent = event;
        JalvibexManager.getInstance().getEventRecorder().updateTrace("network", event);
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        HashMap<String, TraceEvent> result = new HashMap<>();
        TraceEvent event = networkEvent;
        if (event != null) {
            result.put("network", event);
        }
        return result;
    }
}
