/*
 * Exposes the library's internal managers to other modules through static methods that each
 * forward one call. Most calls go to the JalvibexManager singleton for its limits, options, event
 * recorder, event tracker and data store, and the rest go to SendBundleManager or to Jalvibex.
 * WebView callbacks pass their string payloads to the event tracker unchanged, while network
 * exchanges are converted into NetworkEvent objects before they are recorded.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;

import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import retrofit2.Retrofit;

/**
 * Static facade that lets other Jalvibex modules reach the internal managers. Every method delegates
 * straight to a singleton or to Jalvibex, so it keeps no state of its own.
 */
public class JalvibexInternalAdapter {

    private static final String sLogTag = "JalvibexInternalAdapter";
    private static final boolean sIsVerbose = false;

    public static int getMaxNetworkBodySize() {
        return JalvibexManager.getInstance().getBodySizeLimit();
    }

    /**
     * Converts the exchange-layer event into a NetworkEvent before handing it to the event
     * recorder, since the recorder's addEvent is called with that type.
     */
    public static void addNetworkEvent(ExchangeNetworkEvent event) {
        JalvibexManager.getInstance().getEventRecorder().addEvent(new NetworkEvent(event));
    }

    public static void onWebViewAjaxNetworkEvent(final String ajaxNetworkEventInfo) {
        JalvibexManager.getInstance().getEventTracker().onAjaxNetworkEvent(ajaxNetworkEventInfo);
    }

    public static void onWebViewFocusChanged(final String webViewCoordinatesInfo) {
        JalvibexManager.getInstance().getEventTracker().onFocusChanged(webViewCoordinatesInfo);
    }

    public static void onWebViewViewsUpdated(final String viewsUpdateInfo) {
        JalvibexManager.getInstance().getEventTracker().onViewsUpdated(viewsUpdateInfo);
    }

    public static void logWarning(final String tag, final String message, final boolean logAsWarning) {
        Logger.logWarning(tag, message);
    }

    public static void launch(final Activity activity, final String apiKey, final HashMap<String, Object> options) {
        Jalvibex.launchFromActivity(activity, apiKey, options);
    }

    public static HashMap<String, Object> getLaunchOptions() {
        return JalvibexManager.getInstance().getOptions();
    }

    /**
     * A native crash goes through the same report-sending path as other bundles, and endSession is
     * passed along to decide whether the session ends after sending.
     */
    public static void uploadNativeCrash(SendBundleInfo sendBundleInfo, boolean endSession) {
        Jalvibex.sendReport(sendBundleInfo, endSession);
    }

    public static void stop() {
        Jalvibex.stopRecording();
    }

    public static Retrofit getJalvibexRetrofit() {
        return SendBundleManager.getInstance().getRetrofit();
    }

    /**
     * Blocks the calling thread until the session-creation task finishes. A failure inside that
     * task surfaces here as ExecutionException, and an interrupted wait as InterruptedException.
     */
    public static void waitForCreateSessionTask() throws ExecutionException, InterruptedException {
        SendBundleManager.getInstance().getCreateSessionTask().get();
    }

    public static void showReportDialog(ReportType reportType) {
        Jalvibex.showReport(reportType);
    }

    /**
     * Closing the feedback screen asks Jalvibex to relaunch recording if it was left paused.
     */
    public static void onFeedbackActivityClosed() {
        Jalvibex.relaunchIfPaused();
    }

    public static boolean onSendBundleActivityStarted(Context context) {
        return Jalvibex.onSendBundleActivityStarted(context);
    }

    /**
     * send tells whether the user chose to send the bundle, and both outcomes are routed to
     * finishSending with the same bundle info.
     */
    public static void onSendBundleActivityResult(boolean send, SendBundleInfo bundleInfo) {
        Jalvibex.finishSending(send, bundleInfo);
    }

    public static CreateSessionResponse getServerSession() {
        return JalvibexManager.getInstance().getDataStore().getSessionResponse();
    }

    public static void throwException() {
        DebugCrasher.crash();
    }

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private JalvibexInternalAdapter() { }
}
