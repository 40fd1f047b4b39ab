/*
 * A process-wide singleton that gates network capture. The recording flag, flipped by pause and
 * resume, decides whether OkHttp requests and responses (both okhttp3 and com.squareup.okhttp) and
 * WebView ajax events reach their helpers, and whether finished events reach the manager's event
 * recorder. recording starts false, so nothing is recorded until resume is called. Events enter
 * through addEvent, which applies the host filter, then pass to record, which checks the flag
 * again. start only sets started, which isStarted reads back; it does not gate recording.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.network.ajax.AjaxNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;

/**
 * Records the traffic seen by the library's OkHttp interceptors and WebView bridge into the
 * current bundle, after the host's filter. Nothing is recorded while paused.
 */
public class NetworkEventRecorder implements TraceEventSource {
    private static final String TAG = "NetworkEventRecorder";
    private static volatile NetworkEventRecorder instance;

    private final NetworkEventHelper helper = new NetworkEventHelper();
    private final AjaxNetworkReporter ajaxReporter = new AjaxNetworkReporter();
    private volatile boolean started;
    private volatile boolean recording;
    private volatile NetworkEventFilter filter;

    /**
     * Double-checked locking; the volatile instance field makes the published object visible to
     * other threads.
     */
    public static NetworkEventRecorder getInstance() {
        if (instance == null) {
            synchronized (NetworkEventRecorder.class) {
                if (instance == null) {
                    instance = new NetworkEventRecorder();
                }
            }
        }
        return instance;
    }

    private NetworkEventRecorder() {
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void setFilter(NetworkEventFilter filter) {
        this.filter = filter;
    }

    public void recordRequest(okhttp3.Interceptor.Chain chain, String requestId) {
        // Checked on each call, so a request seen while recording but answered after pause has its
        // response dropped.
        if (recording) {
            helper.recordRequest(chain, requestId);
        }
    }

    public void recordRequest(com.squareup.okhttp.Interceptor.Chain chain, String requestId) {
        if (recording) {
            helper.recordRequest(chain, requestId);
        }
    }

    public void recordResponse(okhttp3.Interceptor.Chain chain, okhttp3.Response response, String requestId, Exception failure) {
        if (recording) {
            helper.recordResponse(chain, response, requestId, failure);
        }
    }

    public void recordResponse(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String requestId, Exception failure) {
        if (recording) {
            helper.recordResponse(chain, response, requestId, failure);
        }
    }

    public void recordAjaxEvent(AjaxNetworkEvent event) {
        if (recording) {
            ajaxReporter.report(event);
        }
    }

    /**
     * Passes the event through the host's filter, then records it. A filter that throws keeps the
     * event unchanged.
     */
    public void addEvent(NetworkEvent event) {
        // Read once into a local so that a concurrent setFilter can't swap it between the null
        // check and the call.
        NetworkEventFilter filter = this.filter;
        if (filter != null) {
            try {
                // Returning false drops the event. The filter runs even while paused, and record
                // then discards the result.
                if (!filter.filter(new JalvibexNetworkEventImpl(event))) {
                    return;
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Network event filter failed", e);
            }
        }
        record(event);
    }

    public void record(NetworkEvent event) {
        if (recording) {
            JalvibexManager.getInstance().getEventRecorder().addEvent(event);
        }
    }

    @Override
    public void pause() {
        recording = false;
    }

    @Override
    public void resume() {
        recording = true;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // No trace events of its own to contribute; callers get null rather than an empty map.
        return null;
    }
}
