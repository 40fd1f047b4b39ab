/*
 * Starts the library and runs one process-wide controller for screen capture, event collection and
 * report sending. doLaunch sets up JalvibexManager, builds the pausable components, registers
 * listeners, then either restarts into a fresh resource generation or starts capture on the
 * current activity. Capture start is posted through ThreadUtils and runs under lock, moving state
 * from ListenersResumed to ScreenCaptureResumeStarted; the CaptureManager callback then moves it
 * to ScreenCaptureResumeFinished. Every report path (shake, dialog, upload, handled exception,
 * crash) stops recording, enqueues the current generation as a bundle through SendBundleManager,
 * and most then restart so that later data lands in a new generation.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.cache.EventCache;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.encode.mediacodec.MediaCodecSupport;
import com.jalvibex.library.events.ActivityCallbacks;
import com.jalvibex.library.events.ActivityEventTracker;
import com.jalvibex.library.events.AppStateMonitor;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.CompositeEventListener;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.EventSwitch;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.events.TraceEventsProvider;
import com.jalvibex.library.events.lifecycle.ActivityEventListener;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.logs.LogcatManager;
import com.jalvibex.library.nativecrash.NativeCrashHandler;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.resourcestore.AppSettings;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ContextUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.HttpClientUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ActivityThemeUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.squareup.seismic.ShakeDetector;

/**
 * Holds all mutable library state as instance fields of one singleton; nearly every public entry
 * point is static and forwards to getInstance().
 */
public class Jalvibex {

    /**
     * Created on the first getInstance call and never replaced, so each static method and callback
     * in this class acts on the same object.
     */
    private static Jalvibex instance;
    /**
     * The class's simple name with an "e" suffix, passed to the library Logger; tag goes to
     * android.util.Log for messages meant for the host app's developer.
     */
    private static final String errorTag = Jalvibex.class.getSimpleName() + "e";
    public final static String tag = Jalvibex.class.getSimpleName();

    /**
     * Weak references keep the library from holding the host Application or Activity alive;
     * getApplication and getLastActivity return null once the referent is collected.
     */
    private WeakReference<Application> applicationRef;
    private WeakReference<Activity> activityRef;
    /**
     * The pausable components that setupComponents adds, each behind a guard so none is added
     * twice. startCapture resumes them in list order, pauseCapture pauses them, and eventsProvider
     * asks each for trace events.
     */
    private final ArrayList<TraceEventSource> components = new ArrayList<TraceEventSource>();
    private ShakeDetector shakeDetector;
    private CaptureManager screenCapture;
    private LogcatManager logCapture;
    /**
     * Set true only at the very end of a full first launch and cleared by stop; many public
     * methods only log a warning while it is false.
     */
    private volatile boolean launched;
    /**
     * True while one of the library's own screens (send report, feedback) has taken over.
     * setCaptureSuspended mirrors it into the data store, and launch reads it back, so it carries
     * over to a new process.
     */
    private boolean captureSuspended;
    /**
     * Changed only through setState, and transitions happen under lock; volatile lets
     * onSendBundleActivityStarted read it without the lock.
     */
    private volatile RecordingState state = RecordingState.Paused;
    /**
     * The state held before the last real transition, recorded by setState; onAppStateChanged uses
     * it to undo a PauseRequested.
     */
    private volatile RecordingState previousState;
    /**
     * Guards state transitions, the launch sequence, and the posted capture-start and stop tasks
     * so they never interleave.
     */
    private final Object lock = new Object();
    /**
     * Set when onActivityCreated has already started capture for an activity, so the
     * onActivityStarted that follows for the same activity does not start it again; every
     * onActivityStopped clears it.
     */
    private boolean activityResumeHandled;
    /**
     * Set only by a repeated launch call and consumed once by the next startScreenCapture, which
     * passes the flag to JalvibexManager and then nulls this field.
     */
    private ServiceModeState serviceModeState;
    private NotificationController notificationController = new NotificationController();
    private final ActivityEventTracker activityTracker = new ActivityEventTracker();
    /**
     * Set by launchFromActivity; updateNotification then lets a still-usable launching activity
     * show the notification even when the tracker counts no started activities.
     */
    private boolean launchedFromActivity;

    /**
     * Called by CaptureManager once a capture start has fully completed; finishes session
     * bookkeeping and either honours a stop requested meanwhile or turns on shake detection and
     * the notification.
     */
    private final CaptureManager.ScreenCaptureListener screenCaptureListener = new CaptureManager.ScreenCaptureListener() {
        @Override
        public void onResumeFinished() {
            // A start has now happened, so the RecordingNotStarted placeholder reason is cleared;
            // any other reason stays as it is.
            if (JalvibexManager.getInstance().getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                JalvibexManager.getInstance().setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (lock) {
                // Makes sure an app id exists before recording counts as running. A newly created
                // id refreshes the send session; an existing id resets the session only when the
                // device identity has changed.
                if (AppIdResolver.isAppIdUnset(JalvibexManager.getInstance().getDataStore())) {
                    AppIdResolver.initializeAppId(JalvibexManager.getInstance());
                    SendBundleManager.getInstance().refreshSession();
                } else {
                    if (AppIdResolver.isDeviceIdentityChanged(JalvibexManager.getInstance())) {
                        SendBundleManager.getInstance().resetSession();
                    }
                }

                // The state is captured before setState overwrites it, because a stop may have
                // come in while the start was running.
                RecordingState prevState = state;
                setState(RecordingState.ScreenCaptureResumeFinished);

                // A stop arrived during the start and only set PauseRequested. The posted stop now
                // sees ScreenCaptureResumeFinished, so stopRecordingNow goes straight to
                // pauseCapture.
                if (prevState == RecordingState.PauseRequested) {
                    stopRecordingAsync();
                } else if (getApplication() != null) {
                    // The shake detector needs the sensor service from the Application, which is
                    // why this branch requires getApplication() to be non-null.
                    if (JalvibexManager.getInstance().getConfig().isShakeToReportEnabled()) {
                        SensorManager sensorManager = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
                        shakeDetector.start(sensorManager);
                    }

                    updateNotification();
                }
            }
        }
    };

    /**
     * Registered with the event cache only when crash reporting is enabled in config; turns a
     * caught crash into a Crash bundle.
     */
    private final EventCache.CrashReportListener crashListener = new EventCache.CrashReportListener() {
        @Override
        public void onCrash(CrashInfo crashInfo) {
            // The stop is only posted, but the bundle is enqueued at once for the current
            // generation; the generation is advanced afterwards so anything recorded later goes
            // into a new bundle.
            stopRecordingAsync();
            crashInfo.uuid = JalvibexManager.getInstance().getUuid();

            SendBundleInfo info = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(),
                    crashInfo.exception.name, crashInfo.exception.reason, JalvibexManager.getInstance().getConfig().getDefaultSeverity());
            info.type = Report.Type.Crash;
            info.crashInfo = crashInfo;
            info.Email = JalvibexManager.getInstance().getUserId();

            // submitBundle always passes isCrashed=true to sendBundleInternal, so the bundle gets
            // a copy of the current composite video info.
            submitBundle(info, true);
            JalvibexManager.getInstance().getResourceStore().advanceGeneration();
        }
    };

    /**
     * The lifecycle listener is attached in the constructor, so cold-start detection is in place
     * before setupComponents registers the tracker with the Application.
     */
    private Jalvibex() {
        activityTracker.setLifecycleListener(lifecycleListener);
    }

    /**
     * Double-checked creation: the unsynchronized null check skips the class lock once the
     * instance exists, and the inner check stops two racing threads from each creating one.
     */
    static Jalvibex getInstance() {
        if (instance == null) {
            synchronized (Jalvibex.class) {
                if (instance == null) {
                    instance = new Jalvibex();
                }
            }
        }

        return instance;
    }

    /**
     * Shared by both launch paths. The first successful call does full setup; a later call while
     * launched only records the service-mode option and re-runs the native-crash check, restart
     * decision and capture start. Every failure is logged rather than thrown to the host app.
     */
    private static void doLaunch(final Application application, final Activity activity, String appToken, HashMap<String, Object> options) {

        logWrapperInfo(options);
        Logger.logInfo(errorTag, "Jalvibex.launch() method called", true);

        // Launching on API levels below 14 is refused with a log message and nothing else.
        if (Build.VERSION.SDK_INT < 14) {
            Log.e(tag, "Jalvibex was not launched, because app build version " + Build.VERSION.SDK_INT + " is less than minimum: 14");
            return;
        }

        if (StringUtils.isNullOrEmpty(appToken)) {
            Log.e(tag, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        Jalvibex jalvibex = Jalvibex.getInstance();

        try {
            // Everything below runs under lock, so posted startCapture or stop tasks cannot run in
            // the middle of setup.
            synchronized (jalvibex.lock) {
                RestartState restartState = new RestartState(false);

                boolean canRecordVideo;
                // Already launched: nothing is re-initialised. The service-mode option is stored
                // for the next startScreenCapture, and canRecordVideo is false for the
                // native-crash check.
                if (jalvibex.launched) {
                    jalvibex.serviceModeState = new ServiceModeState(isServiceMode(options, false));
                    canRecordVideo = false;
                } else {
                    jalvibex.applicationRef = new WeakReference<Application>(application);
                    if (activity != null) {
                        jalvibex.activityRef = new WeakReference<Activity>(activity);
                        // A launch with an activity counts as a cold start for CaptureManager;
                        // application-only launches leave that flag to the lifecycle listener.
                        CaptureManager.getInstance().setColdStart(true);
                    }

                    boolean isInstantApp = ContextUtils.isInstantApp(application);
                    boolean ndb = JalvibexManager.readBooleanOption(options, Option.NdkCrashReport, false);

                    // For instant apps the native media libraries are not loaded at all, and the
                    // manager is later told that neither library is loaded.
                    if (!isInstantApp) {
                        MediaCodecSupport.loadLibraries(application, ndb);
                    }

                    JalvibexManager jalvibexManager = JalvibexManager.getInstance();
                    jalvibexManager.init(application, options, appToken);

                    // Returns before launched is set, so a device disabled remotely stays
                    // unlaunched and later public calls only warn.
                    if (jalvibexManager.isDisabledRemotely()) {
                        Log.w(tag, "Jalvibex was disabled on this device remotely");
                        return;
                    }

                    if (isInstantApp) {
                        jalvibexManager.setLibrariesLoaded(false, false);
                        jalvibexManager.setNoVideoReason(NoVideoReason.InstantApp);
                    } else {
                        jalvibexManager.setLibrariesLoaded(MediaCodecSupport.nativeLibrariesLoaded, MediaCodecSupport.ndkLibraryLoaded);

                        // Without the native libraries video can't be recorded, and that is
                        // recorded as the no-video reason; launch still continues.
                        if (!MediaCodecSupport.nativeLibrariesLoaded) {
                            Logger.logWarning(errorTag, "Disable video recording, because was not able to load native libraries.");
                            jalvibexManager.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (ndb && !MediaCodecSupport.ndkLibraryLoaded) {
                            Log.w(tag, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");
                            Logger.logWarning(errorTag, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");
                        }
                    }


                    // Decided before the event provider, crash listener and components are set up,
                    // because checkRestartNeeded may wipe the resource directories and data store.
                    restartState = jalvibex.checkRestartNeeded();
                    jalvibexManager.getEventRecorder().setTraceEventsProvider(jalvibex.eventsProvider);
                    // read build uuid and store it for app token
                    String buildUuid = readBuildUuid(application, appToken);
                    Logger.logInfo(errorTag, "Got build UUID from wrapper: " + buildUuid, true);
                    // Uses the UUID from the manifest or the custom build value; if neither
                    // exists, storeBuildUuid generates one from the app token.
                    storeBuildUuid(appToken, buildUuid);

                    if (jalvibexManager.getConfig().isCrashReportEnabled()) {
                        jalvibexManager.getEventCache().setCrashListener(jalvibex.crashListener);
                    }

                    canRecordVideo = JalvibexManager.getInstance().getConfig().isNdkCrashReportEnabled() && MediaCodecSupport.ndkLibraryLoaded;

                    SendBundleManager.getInstance().start(appToken);
                    // Reads back the suspension persisted by a previous process, for example one
                    // that died while a library screen was up.
                    jalvibex.captureSuspended = jalvibexManager.getDataStore().isCaptureSuspended(false);
                    // The detector is created once and reused; it is only started after a capture
                    // start completes and is stopped in pauseCapture.
                    if (jalvibex.shakeDetector == null) {
                        jalvibex.shakeDetector = new ShakeDetector(jalvibex.shakeListener);
                    }

                    // Components must exist before registerEventListeners and before any capture
                    // start, because startCapture resumes whatever is in the components list.
                    jalvibex.setupComponents(application, activity);

                    // Launching from a visible activity while no library screen is up clears a stale
                    // suspension so capture can start at once.
                    if (activity != null && !jalvibexManager.getApplicationState().isLibraryScreenStarted()) {
                        if (jalvibex.captureSuspended) {
                            jalvibex.setCaptureSuspended(false);
                        }
                    }

                    jalvibex.registerEventListeners();

                    // Set last, so a throw anywhere above leaves the library unlaunched.
                    jalvibex.launched = true;
                }

                // A native crash left over from a previous run forces a restart and marks
                // recording as required. The check also runs on repeated launches.
                boolean hasNdkCrash = NativeCrashHandler.checkForNativeCrashes(canRecordVideo, tag);
                restartState.recordingRequired = hasNdkCrash;
                // The |= keeps a restart already requested by checkRestartNeeded; a native crash
                // can only add a restart, never cancel one.
                restartState.restart |= restartState.recordingRequired;

                // With no restart pending, launch is handled as a move to the foreground. If the
                // state is still Paused and capture is not suspended, onAppStateChanged posts a
                // capture start itself.
                if (!restartState.restart) {
                    jalvibex.onAppStateChanged(EventLogger.AppState.Foreground);
                }

                // While capture is suspended, neither restart nor capture start is applied here;
                // capture comes back later through finishSending, relaunchIfPaused or
                // onActivityStarted.
                if (!jalvibex.captureSuspended) {
                    jalvibex.applyRestartState(restartState, activity);
                }

                // Runs after applyRestartState, so events are enabled on every launch path, as
                // restart() does. Capture start is posted and runs later.
                jalvibex.setEventsEnabled(true);
                // Clears the persisted stopped flag that stop() sets.
                JalvibexManager.getInstance().getDataStore().setStopped(false);

                Log.i(tag, "Jalvibex launched successfully");
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(tag, "Jalvibex failed to launch");
            Logger.logError(errorTag, "Failed to launch.", e);
        }
    }

    /**
     * Carries the ServiceMode option from a repeated launch to the next screen-capture start,
     * where it is applied once.
     */
    static class ServiceModeState {
        final boolean enabled;

        public ServiceModeState(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Recording lifecycle: Paused, then ListenersResumed (components running) or
     * WaitingForStoragePermission, then ScreenCaptureResumeStarted, then
     * ScreenCaptureResumeFinished. PauseRequested marks a stop that arrived before the start
     * finished and is carried out when it does.
     */
    enum RecordingState {
        Paused,
        ListenersResumed,
        WaitingForStoragePermission,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * Launch-time decision: restart means begin a fresh generation; sendPending means the current
     * generation must be marked for cleanup first; recordingRequired is set when a native crash
     * from a previous run is found.
     */
    static class RestartState {
        boolean sendPending;
        boolean recordingRequired;
        boolean restart;

        /**
         * The argument sets only restart; sendPending and recordingRequired start false.
         */
        RestartState(boolean moved) {
            this.restart = moved;
        }
    }

    /**
     * A shake opens the send-report screen with no location or prefilled info; the detector runs
     * only while capture is fully resumed.
     */
    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            showSendActivity(ReportType.ShakeDevice, null, null);
        }
    };

    /**
     * Reacts only to "app_state" events and only while launched. Handling is posted through
     * ThreadUtils and runs under its own try block, so a failure is logged and does not reach the
     * code that emitted the event.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String eventName, final Object object) {
            if (!launched) {
                return;
            }

            if ("app_state".equals(eventName)) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onAppStateChanged(EventLogger.AppState.parse(object.toString()));
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.logError(errorTag, "Failed to handle app state change.", e);
                        }
                    }
                });
            }
        }
    };

    /**
     * The first activity created without saved state is a cold start; a restored one is left to
     * onActivityCreated, which clears the flag.
     */
    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                CaptureManager.getInstance().setColdStart(true);
            }
        }
    };

    /**
     * Delegate of the activity tracker. It restarts a capture that is still starting on newly
     * created or started activities, resumes capture after a library screen, keeps the last
     * activity up to date, and forwards lifecycle calls to the manager's listeners and capture
     * observer.
     */
    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            synchronized (lock) {
                // An activity recreated from saved state is not a cold start, so the flag is
                // cleared for CaptureManager.
                if (savedInstanceState != null) {
                    CaptureManager.getInstance().setColdStart(false);
                }

                // A capture start is still in progress, so it is restarted on the new activity;
                // activityResumeHandled keeps onActivityStarted from starting it a second time.
                if (state == RecordingState.ListenersResumed
                        || state == RecordingState.WaitingForStoragePermission
                        || state == RecordingState.ScreenCaptureResumeStarted) {
                    startCapture(activity);
                    activityResumeHandled = true;
                }
            }
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            // Only fills activityRef when it is empty or its activity was collected;
            // onActivityResumed replaces it unconditionally.
            if (getLastActivity() == null) {
                activityRef = new WeakReference<Activity>(activity);
            }

            if (JalvibexManager.getInstance().getEventListener() != null) {
                JalvibexManager.getInstance().getEventListener().onActivityStarted(activity);
            }

            synchronized (lock) {
                if (!activityResumeHandled) {
                    if (state == RecordingState.ListenersResumed
                            || state == RecordingState.WaitingForStoragePermission
                            || state == RecordingState.ScreenCaptureResumeStarted) {
                        startCapture(activity);
                    } else if (!JalvibexManager.getInstance().getApplicationState().isLibraryScreenStarted()) {
                        if (captureSuspended) {
                            setCaptureSuspended(false);
                            startCapture(activity);
                        }
                    }
                }

                // After screen capture resume state change to restore notification.
                if (state == RecordingState.ScreenCaptureResumeFinished) {
                    updateNotification();
                }
            }

            JalvibexManager.getInstance().getEventBuffer().getLifecycleCallbacks().onActivityStarted(activity);

            if (JalvibexManager.getInstance().getEventTracker() != null) {
                JalvibexManager.getInstance().getEventTracker().onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            // The resumed activity becomes the target of restartOnCurrentActivity and
            // showSendActivity.
            activityRef = new WeakReference<Activity>(activity);
            if (JalvibexManager.getInstance().getEventListener() != null) {
                JalvibexManager.getInstance().getEventListener().onActivityResumed(activity);
            }

            if (screenCapture != null) {
                screenCapture.getLifecycleObserver().onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (JalvibexManager.getInstance().getEventListener() != null) {
                JalvibexManager.getInstance().getEventListener().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (JalvibexManager.getInstance().getEventListener() != null) {
                JalvibexManager.getInstance().getEventListener().onActivityStopped(activity);
            }

            if (screenCapture != null) {
                screenCapture.getLifecycleObserver().onActivityStopped(activity);
            }

            synchronized (lock) {
                // Cleared on every stop, so the next activity's onActivityStarted can start
                // capture again when needed.
                activityResumeHandled = false;
            }

            // When no activity is started any more, the notification is hidden.
            if (activityTracker != null && activityTracker.getStartedActivityCount() == 0) {
                notificationController.hide(getApplication());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (lock) {
                // startScreenCapture does not start capture while the permission activity is
                // shown, so a start still pending when it closes is retried on the last activity.
                if (activity instanceof RequestPermissionsActivity) {
                    if (state == RecordingState.ListenersResumed
                            || state == RecordingState.WaitingForStoragePermission
                            || state == RecordingState.ScreenCaptureResumeStarted) {
                        restartOnCurrentActivity();
                    }
                }
            }
        }
    };

    /**
     * Builds one snapshot of trace events from every component, the Unity adapter and the
     * disk-memory event. putAll means a later source overwrites an earlier one with the same key.
     */
    private final TraceEventsProvider eventsProvider = new TraceEventsProvider() {
        @Override
        public HashMap<String, TraceEvent> collectTraceEvents() {
            HashMap<String, TraceEvent> events = new HashMap<String, TraceEvent>();

            for (TraceEventSource source : components) {
                HashMap<String, TraceEvent> elements = source.getTraceEvents();
                if (elements != null) {
                    events.putAll(elements);
                }
            }

            HashMap<String, TraceEvent> unityAdapterEvents = JalvibexUnityAdapter.getEventsState();
            if (unityAdapterEvents != null) {
                // The adapter's map is locked while it is copied, so the copy does not overlap a
                // change made under the same lock.
                synchronized (unityAdapterEvents) {
                    events.putAll(unityAdapterEvents);
                }
            }

            JalvibexManager.getInstance().addDiskMemoryEvent(events);

            return events;
        }
    };

    /**
     * Application-only launch: no initial activity, so the cold-start flag and first capture
     * target come from activity callbacks.
     */
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        doLaunch(application, null, appToken, options);
    }

    public static void launch(Application application, String appToken) {
        launch(application, appToken, null);
    }

    /**
     * Marks the launch as activity-based before doLaunch, so updateNotification can use the
     * activity; a null activity only logs a warning.
     */
    static void launchFromActivity(Activity activity, String appToken, HashMap<String, Object> options) {
        if (activity != null) {
            Jalvibex.getInstance().launchedFromActivity = true;
            doLaunch(activity.getApplication(), activity, appToken, options);
        } else {
            Log.w(errorTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    /**
     * Opens the feedback screen. Recording is stopped, the event handler is resumed, and capture
     * is suspended before the screen starts. With no context and no current activity it returns
     * early, and capture stays suspended.
     */
    public static void showFeedbackActivity(Context context) {
        if (getInstance().launched) {
            Jalvibex.getInstance().stopRecordingAsync();
            JalvibexManager.getInstance().getEventHandler().resume();
            Jalvibex.getInstance().setCaptureSuspended(true);

            if (context == null && getInstance().activityTracker != null) {
                context = getInstance().activityTracker.getCurrentActivity();
            }

            if (context == null) {
                return;
            }

            Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
            // REORDER_TO_FRONT brings an existing feedback activity forward instead of stacking a
            // second one.
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(feedbackIntent);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        JalvibexManager.getInstance().getFeedbackManager().setNewFeedbackListener(listener);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        JalvibexManager.getInstance().getFeedbackManager().setDefaultText(greeting);
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexManager.getInstance().getAppearance();
    }

    /**
     * Returns the builder passed in, with the library's network interceptor added by
     * HttpClientUtils, so it can be chained.
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder builder) {
        return HttpClientUtils.addJalvibexInterceptor(builder);
    }

    /**
     * Same as the builder variant but for the older com.squareup.okhttp client, which is changed
     * in place.
     */
    public static void addNetworkLoggingToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
        HttpClientUtils.addJalvibexInterceptor(client);
    }

    /**
     * The returned socket comes from HttpClientUtils, wrapped so the library can record its
     * traffic.
     */
    public static WebSocket newOkHttpWrappedWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        return HttpClientUtils.newJalvibexWebSocket(client, request, listener);
    }

    private static EventLogger getEventLogger() {
        return JalvibexManager.getInstance().getEventRecorder();
    }

    public static void log(String message) {
        getEventLogger().log(message);
    }

    public static void log(String message, JalvibexLogLevel level) {
        getEventLogger().log(message, level);
    }

    /**
     * The value is wrapped in a new TraceEvent stored under the given name.
     */
    public static void trace(String name, Object value) {
        getEventLogger().trace(name, new TraceEvent().withValue(value));
    }

    public static void event(String name) {
        getEventLogger().addEvent(new GeneralEvent().withName(name));
    }

    public static void event(String name, HashMap<String, Object> params) {
        getEventLogger().addEvent(new GeneralEvent().withName(name).withParams(params));
    }

    /**
     * The caller's timestamp is used in place of the one a GeneralEvent gets by default.
     */
    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        getEventLogger().addEvent(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    /**
     * Logs the wrapper's type, version and build when the options hold a "wrapper_info" map with
     * those keys, then always logs the SDK version line.
     */
    private static void logWrapperInfo(HashMap<String, Object> options) {
        if (options != null && options.containsKey("wrapper_info")) {
            HashMap<String, String> info = (HashMap<String, String>) options.get("wrapper_info");
            Log.d(tag, "Jalvibex wrapper " + info.get("type")+" ver:" + info.get("version") + " build:" + info.get("build"));
        }

        Log.d(tag, "Jalvibex Android SDK ver:1.12.4 build:de81737f");
    }

    /**
     * Reads the build UUID from manifest meta-data and warns if the manifest app token differs
     * from the one passed to launch. Any exception, including missing meta-data, is swallowed, and
     * the custom build UUID from the manager is used instead.
     */
    private static String readBuildUuid(Application application, String appToken) {
        String uuid = null;

        try {
            PackageManager pm = application.getPackageManager();
            String packageName = application.getPackageName();
            int flags = PackageManager.GET_META_DATA;

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, flags);
            String manifestAppToken = appInfo.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if (manifestAppToken != null && !manifestAppToken.equals(appToken)) {
                Logger.logWarning(errorTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }
            uuid = appInfo.metaData.getString("com.jalvibex.android.BUILD_UUID");
        } catch (Exception ignored) { }

        if (uuid == null) {
            uuid = JalvibexManager.getInstance().getCustomBuildUuid();
        }

        return uuid;
    }

    /**
     * A found UUID is stored as is; otherwise one is generated from the app token.
     */
    private static void storeBuildUuid(String appToken, String uuid) {
        if (uuid != null) {
            JalvibexManager.getInstance().setUuid(uuid);
        } else {
            JalvibexManager.getInstance().generateUuid(appToken);
        }
    }

    /**
     * The cleanup mark must come before restart, because restart advances the generation and the
     * old one would no longer be the current one. Without a restart, capture simply starts on the
     * given activity.
     */
    private void applyRestartState(RestartState restartState, Activity activity) {
        if (restartState.sendPending) {
            SendBundleManager.getInstance().addCleanupGeneration(JalvibexManager.getInstance().getResourceStore().getGeneration());
        }

        if (restartState.restart) {
            restart();
        } else {
            startCapture(activity);
        }
    }

    /**
     * Collects the reasons to start over with a fresh generation: a screen density change since
     * the last capture start, a restored app id or a changed library version (which also wipe
     * stored data), and a restart flag in the data store.
     */
    private RestartState checkRestartNeeded() {
        RestartState result = new RestartState(false);

        JalvibexManager jalvibexManager = JalvibexManager.getInstance();

        // startCapture stores the density on every start. For example, 2.0 stored and 3.0 now
        // means the old recording can't continue, so restart is set and the old generation is
        // marked for cleanup.
        Float dpAtLastStart = jalvibexManager.getCompositeVideoInfo().getScreenDensity();
        Float dpNow = jalvibexManager.getDeviceInfo().getDensity(getApplication());

        if (dpAtLastStart != null && !dpNow.equals(dpAtLastStart)) {
            Logger.logInfo(errorTag, "Restart on dp changed.", true);
            result.restart = true;
            result.sendPending = true;
        }

        boolean wasAppIdRestored = AppIdResolver.refreshAppInfoFromFile(jalvibexManager);
        String lastJalvibexVersion = jalvibexManager.getDataStore().getLastVersion();
        boolean isJalvibexVersionChanged = !ObjectUtils.equals(lastJalvibexVersion, "1.12.4");

        // Both cases delete the resource directories, clean the data store and reset the app id
        // before restarting, so nothing recorded under the old identity or library version is
        // reused.
        if (wasAppIdRestored || isJalvibexVersionChanged) {
            jalvibexManager.getResourceStore().clearResourceDirectories();
            jalvibexManager.getDataStore().clean();
            AppIdResolver.resetAppId(jalvibexManager);
            result.restart = true;
        }

        // The version constant is stored only after the wipe above, so the wipe happens once per
        // version change.
        if (isJalvibexVersionChanged) {
            Logger.logInfo(errorTag, MessageFormat.format("Jalvibex version changed from {0} to {1}", lastJalvibexVersion, "1.12.4"), true);
            jalvibexManager.getDataStore().setLastVersion("1.12.4");
        }

        if (wasAppIdRestored) {
            Logger.logInfo(errorTag, "Restored from backup", true);
        }

        if (jalvibexManager.getDataStore().isRestartRequired()) {
            result.restart = true;
        }

        return result;
    }

    /**
     * Used when returning from the background. The device-info cache is reset on a change, so
     * later density reads see the new value.
     */
    private boolean isDensityChanged() {
        if (JalvibexManager.getInstance().getDeviceInfo().isDensityChanged(getApplication())) {
            Logger.logInfo(errorTag, "Restart on dp changed.", true);

            JalvibexManager.getInstance().getDeviceInfo().resetCache(getApplication());
            return true;
        }

        return false;
    }

    /**
     * Stops recording, optionally attaches a screenshot, and enqueues the current generation right
     * away. The restart that opens a new generation is posted after the stop task, and a failed
     * restart is only logged.
     */
    private void sendBundle(final SendBundleInfo info, boolean attachScreenshot) {
        stopRecordingAsync();
        if (attachScreenshot) {
            attachScreenshot(info);
        }
        submitBundle(info, true);

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    restart();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.logError(errorTag, "Failed to restart.", e);
                }
            }
        });
    }

    /**
     * ScreenshotAttrs is built and the image saved before recycle() frees the bitmap, so nothing
     * may use the bitmap after this method.
     */
    private static void attachScreenshot(SendBundleInfo info) {
        Bitmap bitmap = JalvibexManager.getInstance().getScreenshot();
        if (bitmap != null) {
            info.screenshotAttrs = new ScreenshotAttrs(bitmap, false);
            JalvibexManager.getInstance().getResourceStore().saveScreenshot(bitmap);
            bitmap.recycle();
        }
    }

    /**
     * Lifts a suspension left over from a library screen by ending the send flow without sending.
     */
    static void relaunchIfPaused() {
        if (Jalvibex.getInstance().captureSuspended) {
            finishSending(false, null);
        }
    }

    /**
     * Ends a send-report flow. Suspension is lifted, then either the bundle is enqueued as a Bug
     * (info must be non-null when send is true) or the current generation is only marked for
     * cleanup. Either way restart opens a fresh generation.
     */
    static void finishSending(boolean send, SendBundleInfo info) {
        getInstance().setCaptureSuspended(false);

        if (send) {
            info.type = Report.Type.Bug;
            getInstance().submitBundle(info, true);
        } else {
            getInstance().submitBundle(null, false);
        }

        getInstance().restart();
    }

    /**
     * Returns false, and hides the notification, when the library isn't launched or capture has
     * not reached the screen-capture stage; otherwise recording is stopped, capture suspended, and
     * true returned.
     */
    static boolean onSendBundleActivityStarted(final Context context) {
        boolean notReady = !getInstance().launched ||
                getInstance().state == RecordingState.ListenersResumed
                || getInstance().state == RecordingState.WaitingForStoragePermission;

        if (notReady) {
            Logger.printInfo(errorTag, "Hide notification from onSendBundleActivityStarted() method");
            getInstance().notificationController.hide(context);

            return false;
        } else {
            getInstance().stopRecordingAsync();
            getInstance().setCaptureSuspended(true);

            return true;
        }
    }

    /**
     * Opens the send-report screen from the last activity. If the activity can't be started, the
     * report is sent directly with a screenshot and a toast tells the user.
     */
    private void showSendActivity(ReportType reportType, String location, SendBundleInfo info) {
        // Reports are not offered while one of the library's own screens is shown.
        if (JalvibexManager.getInstance().getApplicationState().isLibraryScreenStarted()) {
            return;
        }

        Activity activity = getLastActivity();
        // A collected or unusable last activity ends the request with a warning; nothing is
        // stopped.
        if (!ViewUtils.canBeUsed(activity)) {
            Logger.logWarning(errorTag, "mLastActivity is not valid in Jalvibex.mShakeListener.hearShake()");
            return;
        }

        stopRecordingAsync();
        // A null report type gives a source with a null name; the caller location becomes its
        // origin.
        CreateIssueRequest.Source source = new CreateIssueRequest.Source(reportType == null ? null : reportType.toString());
        source.origin = location;

        Intent intent = SendBundleActivity.getIntent(activity, info, source);

        try {
            activity.startActivity(intent);
            // Suspension is set only after startActivity succeeds; on failure capture is not
            // suspended and sendBundle restarts recording.
            setCaptureSuspended(true);
        } catch (Exception e) {
            Logger.logError(errorTag, "Failed to start SendBundleActivity", e);

            if (info == null) {
                // Fallback info for a report started without any, with empty summary and
                // description and Medium severity.
                info = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(), "", "", IssueSeverity.Medium);
            }

            if (info.type == null) {
                info.type = Report.Type.Bug;
            }

            info.Email = JalvibexManager.getInstance().getUserId();

            sendBundle(info, true);
            Toast.makeText(activity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The event recorder gets one composite listener, so this class, the send manager and the
     * network listener all see every recorded event.
     */
    private void registerEventListeners() {
        CompositeEventListener listeners = new CompositeEventListener(
                Arrays.asList(new EventListener[]{eventListener, SendBundleManager.getInstance().getEventListener(), JalvibexManager.getInstance().getNetworkListener()}));
        JalvibexManager.getInstance().getEventRecorder().setListener(listeners);
    }

    /**
     * Creates each component at most once, using null or started checks, so a relaunch after stop
     * reuses the existing ones. The order of the adds is the order in which they are resumed and
     * paused.
     */
    private void setupComponents(Application application, Activity activity) {
        JalvibexManager jalvibexManager = JalvibexManager.getInstance();

        if (jalvibexManager.getEventHandler() == null) {
            AppStateMonitor notifier = new AppStateMonitor(application);
            jalvibexManager.setEventHandler(notifier);
            components.add(notifier);
        }

        if (activityTracker.getDelegate() == null) {
            activityTracker.setDelegate(activityCallbacks);
            activityTracker.setInitialActivity(activity);

            // The tracker, not activityCallbacks, is registered with the Application; it passes
            // calls on to activityCallbacks and also serves as the application state.
            application.registerActivityLifecycleCallbacks(activityTracker);

            components.add(activityTracker);
            jalvibexManager.setApplicationState(activityTracker);
        }


        // The activity capture listener exists only when the video mode has video.
        if (jalvibexManager.getEventListener() == null && jalvibexManager.getVideoMode().hasVideo()) {
            ActivityEventListener captureEventListener = new ActivityEventListener();
            jalvibexManager.setEventListener(captureEventListener);
            components.add(captureEventListener);
        }

        if (logCapture == null && jalvibexManager.getConfig().isCaptureLogsEnabled()) {
            logCapture = LogcatManager.getInstance();
            components.add(logCapture);
        }


        // Network monitoring is started here and listed as a component only when enabled and not
        // already started.
        if (!NetworkEventRecorder.getInstance().isStarted()) {
            if (jalvibexManager.getConfig().isMonitorNetworkEnabled()) {
                NetworkEventRecorder.getInstance().start();
                components.add(NetworkEventRecorder.getInstance());
            }
        }

        // The feedback manager is always a component, but contains() keeps it from being added
        // twice across launches.
        if (!components.contains(jalvibexManager.getFeedbackManager())) {
            components.add(jalvibexManager.getFeedbackManager());
        }
    }

    /**
     * Starts a fresh recording: the composite video info is cleared, events are enabled, the
     * generation is advanced so new data goes into a new bundle, then capture starts on the last
     * activity.
     */
    private void restart() {
        Logger.printInfo(errorTag, "restart");
        synchronized (lock) {
            JalvibexManager jalvibexManager = JalvibexManager.getInstance();

            // An unstable no-video reason is reset to RecordingNotStarted; screenCaptureListener
            // clears that to Unknown once a start completes.
            if (!jalvibexManager.getNoVideoReason().isStable()) {
                jalvibexManager.setNoVideoReason(NoVideoReason.RecordingNotStarted);
            }

            jalvibexManager.getCompositeVideoInfo().clear();
            setEventsEnabled(true);
            jalvibexManager.getResourceStore().advanceGeneration();
            restartOnCurrentActivity();
        }
    }

    private void setEventsEnabled(boolean enable) {
        JalvibexManager.getInstance().getEventRecorder().setEnabled(enable);
    }

    private void restartOnCurrentActivity() {
        startCapture(getLastActivity());
    }

    private Activity getLastActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Resumes all components and marks listeners as resumed without starting screen capture;
     * clears the storage-permission requirement unless told to keep waiting for it.
     */
    void resumeListeners(boolean keepWaitingForPermission) {
        if (!keepWaitingForPermission) {
            JalvibexManager.getInstance().setStoragePermissionRequired(false);
        }

        for (EventSwitch cmp : components) {
            cmp.resume();
        }

        setState(RecordingState.ListenersResumed);
    }

    /**
     * Posted, so callers on any thread return at once; the body then runs under lock. It records
     * the density for checkRestartNeeded, resumes components if they are not running yet, and asks
     * startScreenCapture to begin.
     */
    private void startCapture(final Activity newActivity) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    JalvibexManager jalvibexManager = JalvibexManager.getInstance();

                    DeviceInfoProvider deviceInfoProvider = jalvibexManager.getDeviceInfo();
                    jalvibexManager.getCompositeVideoInfo().setScreenDensity(deviceInfoProvider.getDensity(getApplication()));

                    // Capture is already fully running, so a second start does nothing; the
                    // density above is still refreshed.
                    if (state == RecordingState.ScreenCaptureResumeFinished) {
                        return;
                    }

                    jalvibexManager.setRecordingActive(true);

                    // With low disk space, LowDiskMemory is recorded as the reason for missing
                    // video unless a stable reason is already set, but the start still goes ahead.
                    if (jalvibexManager.getDiskMemoryLevel() != DiskMemoryLevel.Normal) {
                        if (!jalvibexManager.getNoVideoReason().isStable()) {
                            jalvibexManager.setNoVideoReason(NoVideoReason.LowDiskMemory);
                        }
                    }

                    if (jalvibexManager.isStoragePermissionRequired()) {
                        setState(RecordingState.WaitingForStoragePermission);
                    } else if (state != RecordingState.ListenersResumed && state != RecordingState.ScreenCaptureResumeStarted) {
                        for (EventSwitch cmp : components) {
                            cmp.resume();
                        }

                        setState(RecordingState.ListenersResumed);
                    }

                    startScreenCapture(newActivity);
                }
            }
        });
    }

    /**
     * Applies any pending service mode, then begins screen capture unless there's no activity to
     * capture, the activity is excluded or has no history, or the permission activity is shown.
     */
    private void startScreenCapture(Activity newActivity) {
        if (serviceModeState != null) {
            JalvibexManager.getInstance().setServiceMode(serviceModeState.enabled);
            serviceModeState = null;
        }

        boolean storagePermissionNotGranted = JalvibexManager.getInstance().isStoragePermissionRequired();
        InternalVideoMode internalVideoMode = JalvibexManager.getInstance().getVideoMode();
        boolean videoIsEnabled = internalVideoMode.hasVideo();
        // Screenshots are needed either for video or while storage permission is missing, and in
        // both cases capture needs a real activity.
        boolean screenshotsEnabled = videoIsEnabled || storagePermissionNotGranted;

        // Returns with state left at ListenersResumed or WaitingForStoragePermission, so the next
        // created or started activity restarts capture through activityCallbacks.
        if (newActivity == null && screenshotsEnabled) {
            return;
        }

        if (newActivity != null && JalvibexManager.excludedActivities.contains(newActivity.getClass())) {
            return;
        }

        if (screenshotsEnabled && ActivityThemeUtils.isNoHistoryActivity(newActivity)) {
            return;
        }

        // From here the start counts as in progress, and a stop now only sets PauseRequested until
        // screenCaptureListener reports completion.
        setState(RecordingState.ScreenCaptureResumeStarted);

        screenCapture = CaptureManager.getInstance();
        // Each start hands CaptureManager the same listener, which later moves state to
        // ScreenCaptureResumeFinished.
        screenCapture.setListener(screenCaptureListener);

        boolean requestPermissionsActivity = newActivity instanceof RequestPermissionsActivity && ViewUtils.canBeUsed(newActivity);

        // The capture is not started while the permission activity is shown or targeted;
        // onActivityDestroyed retries after it closes, and state stays at
        // ScreenCaptureResumeStarted meanwhile.
        if (getApplication() != null && !activityTracker.isActivityStarted(RequestPermissionsActivity.class) && !requestPermissionsActivity) {
            screenCapture.start(newActivity, JalvibexManager.getInstance().getCompositeVideoInfo(), storagePermissionNotGranted, internalVideoMode);
        }
    }

    private Application getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }

    /**
     * Runs the stop on the caller's thread instead of posting it.
     */
    static void stopRecording() {
        Jalvibex.getInstance().stopRecordingNow();
    }

    private void stopRecordingAsync() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                stopRecordingNow();
            }
        });
    }

    /**
     * A start in progress is only marked PauseRequested, which screenCaptureListener honours when
     * the start completes; a fully running capture is paused at once. Paused or PauseRequested is
     * left as it is, but the stop is logged in every case.
     */
    private void stopRecordingNow() {
        synchronized (lock) {
            if (state == RecordingState.ListenersResumed
                    || state == RecordingState.WaitingForStoragePermission
                    || state == RecordingState.ScreenCaptureResumeStarted) {
                setState(RecordingState.PauseRequested);
            } else if (state == RecordingState.ScreenCaptureResumeFinished) {
                pauseCapture();
            }
        }
        Logger.logInfo(errorTag, "Recording stopped", true);
    }

    /**
     * Hides the notification, stops shaking and screen capture, pauses every component and sets
     * Paused. screenCapture is nulled so lifecycle forwarding stops until the next start.
     */
    private void pauseCapture() {
        if (getApplication() != null) {
            notificationController.hide(getApplication());
        }

        shakeDetector.stop();

        if (screenCapture != null) {
            screenCapture.stop();
            screenCapture = null;
        }

        for (EventSwitch cmp : components) {
            cmp.pause();
        }

        setState(RecordingState.Paused);
    }

    /**
     * Pauses capture on going to the background and recording the time; on return to the
     * foreground it resumes, restarting with a new generation if density changed or the app stayed
     * away longer than the configured timeout.
     */
    private void onAppStateChanged(EventLogger.AppState appState) {
        if (JalvibexManager.getInstance().isRestricted()) {
            return;
        }

        AppSettings appSettings = JalvibexManager.getInstance().getDataStore();

        // While suspended, capture is already stopped for a library screen, so only the event
        // handler is paused and no pause time is recorded.
        if (appState == EventLogger.AppState.Background) {
            if (!captureSuspended) {
                appSettings.setPauseTime(System.currentTimeMillis());
                pauseCapture();
            } else {
                JalvibexManager.getInstance().getEventHandler().pause();
            }
        } else {
            // Returning to the foreground while a library screen holds the suspension leaves
            // capture alone.
            if (captureSuspended) {
                return;
            }

            boolean needToRestart = false;
            synchronized (lock) {
                if (state == RecordingState.PauseRequested) {
                    // Cancel the pending pause by returning to the state before it.
                    setState(previousState);
                    needToRestart = true;
                }
                // Continues only from Paused, or when a cancelled pause restored ListenersResumed
                // or WaitingForStoragePermission. For example, PauseRequested with previous state
                // ScreenCaptureResumeStarted is restored to that state and returns here, and the
                // in-progress start completes normally.
                if (state != RecordingState.Paused
                        && (!needToRestart || (state != RecordingState.ListenersResumed && state != RecordingState.WaitingForStoragePermission)))
                {
                    return;
                }
            }

            Long onPauseTime = appSettings.getPauseTime();
            // With no stored background time there is nothing to measure, so capture just starts
            // on the last activity in the same generation.
            if (onPauseTime == null) {
                restartOnCurrentActivity();
                return;
            }

            appSettings.clearPauseTime();
            // Whole seconds spent in the background. Paused at 1,000,000 ms and back at 1,125,000
            // ms gives 125; with a 120-second timeout that forces a restart, and the old
            // generation is marked for cleanup.
            final int elapsed = (int) ((System.currentTimeMillis() - onPauseTime) / 1000);


            if (isDensityChanged() || elapsed > JalvibexManager.getInstance().getConfig().getBackgroundRestartTimeout()) {
                SendBundleManager.getInstance().addCleanupGeneration(JalvibexManager.getInstance().getResourceStore().getGeneration());
                restart();
            } else {
                restartOnCurrentActivity();
            }
        }
    }


    /**
     * Setting the same state again is ignored, so previousState always holds a state different
     * from the current one.
     */
    private void setState(RecordingState newState) {
        if (state == newState) {
            return;
        }

        previousState = state;
        state = newState;
        Logger.printInfo(errorTag, "change state to " + newState);
    }

    /**
     * Persists the flag as well, so launch in a new process restores it.
     */
    private void setCaptureSuspended(boolean suspended) {
        captureSuspended = suspended;
        JalvibexManager.getInstance().getDataStore().setCaptureSuspended(suspended);
    }

    /**
     * Always passes isCrashed=true, so bundles that are sent include a copy of the current
     * composite video info.
     */
    private void submitBundle(SendBundleInfo info, boolean sendBugReport) {
        sendBundleInternal(info, sendBugReport, true);
    }

    /**
     * Shared send path. It may drop the storage-permission requirement, ensures an app id exists,
     * takes the current generation as the bundle id, drains logs and flushes events, then either
     * enqueues the bundle or only marks the generation for cleanup.
     */
    private void sendBundleInternal(SendBundleInfo info, boolean sendBugReport, boolean isCrashed) {
        if (JalvibexManager.getInstance().getConfig().shouldSkipStoragePermissionOnSend()) {
            if (JalvibexManager.getInstance().isStoragePermissionRequired()) {
                JalvibexManager.getInstance().setStoragePermissionRequired(false);
            }
        }

        if (AppIdResolver.isAppIdUnset(JalvibexManager.getInstance().getDataStore())) {
            AppIdResolver.initializeAppId(JalvibexManager.getInstance());
        }

        // The bundle is the current generation; callers that keep recording advance it afterwards
        // through restart, so the enqueued data is not written to again.
        int bundleId = JalvibexManager.getInstance().getResourceStore().getGeneration();

        if (logCapture != null) {

            // Waits for the log reader before flushing, so log lines already read go into this
            // bundle.
            logCapture.awaitReader();
        }
        JalvibexManager.getInstance().getEventRecorder().flush();

        if (sendBugReport) {
            // info must be non-null here. Only isCrashed copies the live video info; otherwise the
            // bundle gets empty video info.
            info.VideoInfo = isCrashed ? new CompositeVideoInfo(JalvibexManager.getInstance().getCompositeVideoInfo()) : new CompositeVideoInfo();
            SendBundleManager.getInstance().enqueueBundle(info, bundleId);
        } else {
            // Nothing is sent; the generation is only handed over for cleanup.
            SendBundleManager.getInstance().addCleanupGeneration(bundleId);
        }
    }

    /**
     * Reads the literal "ServiceMode" key, the same string as Option.ServiceMode; a missing key or
     * a null value yields the default.
     */
    private static boolean isServiceMode(HashMap<String, Object> options, boolean defaultValue) {
        if (options != null && options.containsKey("ServiceMode")) {
            Boolean value = (Boolean) options.get("ServiceMode");
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * Shows the notification only when the config enables it and either an activity is started or
     * an activity-based launch still has a usable activity; it never hides it.
     */
    private void updateNotification() {
        Activity newActivity = activityRef == null ? null : activityRef.get();
        boolean showNotification = activityTracker.getStartedActivityCount() > 0 || (launchedFromActivity && ViewUtils.canBeUsed(newActivity));
        if (JalvibexManager.getInstance().getConfig().isNotificationBarTriggerEnabled() && showNotification) {
            notificationController.show(getApplication());
        }
    }

    /**
     * Opens the send screen with the given type and the caller's location taken from the stack.
     */
    static void showReport(ReportType reportType) {
        Jalvibex.getInstance().showSendActivity(reportType, Jalvibex.getCallerLocation(), null);
    }

    public static void showReportDialog() {
        if (Jalvibex.getInstance().launched) {
            Jalvibex.getInstance().showSendActivity(ReportType.DialogFromCode, Jalvibex.getCallerLocation(), null);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Sends a Bug report without showing any screen. A null severity becomes the config default,
     * and the source records Upload and the caller location.
     */
    public static void upload(String summary, String description, IssueSeverity severity) {
        if (Jalvibex.getInstance().launched) {
            if (severity == null) {
                severity = JalvibexManager.getInstance().getConfig().getDefaultSeverity();
            }

            SendBundleInfo info = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(),
                    summary, description, severity);
            info.type = Report.Type.Bug;
            info.Email = JalvibexManager.getInstance().getUserId();
            info.IssueSource = new CreateIssueRequest.Source(ReportType.Upload.toString());
            info.IssueSource.origin = Jalvibex.getCallerLocation();
            Jalvibex.getInstance().sendBundle(info, true);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    /**
     * Like the parameterless dialog but with the screen prefilled; the severity is passed through
     * as given, even if null.
     */
    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        if (Jalvibex.getInstance().launched) {
            SendBundleInfo info = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(), summary, description, severity);
            Jalvibex.getInstance().showSendActivity(ReportType.DialogFromCode, Jalvibex.getCallerLocation(), info);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * With sendBugReport a screenshot is attached and the live video info copied; otherwise the
     * bundle is still enqueued, but with empty video info and no screenshot.
     */
    static void sendReport(SendBundleInfo info, boolean sendBugReport) {
        if (sendBugReport) {
            attachScreenshot(info);
            Jalvibex.getInstance().submitBundle(info, true);
        } else {
            Jalvibex.getInstance().sendBundleInternal(info, true, false);
        }
    }

    /**
     * Reports a handled throwable as an Error bundle titled "Handled " plus the exception name,
     * with Medium severity; a null throwable is ignored.
     */
    public static void logException(Throwable e) {
        if (!Jalvibex.getInstance().launched) {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (e == null) {
            return;
        }

        // When the throwable has an OutOfMemoryError among its causes, recording is stopped first;
        // sendBundle also posts a stop, followed by a restart.
        if (ExceptionUtils.hasSpecificException(e, OutOfMemoryError.class)) {
            Jalvibex.getInstance().stopRecordingAsync();
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), e, true);
        crashInfo.uuid = JalvibexManager.getInstance().getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        SendBundleInfo info = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(), "Handled " + crashInfo.exception.name,
                crashInfo.exception.reason, IssueSeverity.Medium);
        info.type = Report.Type.Error;
        info.crashInfo = crashInfo;
        info.Email = JalvibexManager.getInstance().getUserId();

        // No screenshot is attached; sendBundle enqueues the bundle and then restarts recording
        // into a new generation.
        Jalvibex.getInstance().sendBundle(info, false);
    }

    /**
     * Like logException but takes exception details that are already extracted. Unhandled ones
     * become Crash bundles with the config's default severity and no "Handled " prefix.
     */
    static void reportException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled) {
        if (!Jalvibex.getInstance().launched) {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        // Out-of-memory is recognised by a case-insensitive name match, so any name containing
        // "outofmemoryexception" triggers the early stop.
        boolean outOfMemoryError = exceptionInfo.name != null && exceptionInfo.name.toLowerCase().contains("outofmemoryexception");

        if (outOfMemoryError) {
            Jalvibex.getInstance().stopRecordingAsync();
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exceptionInfo, handled);

        JalvibexManager jalvibexManager = JalvibexManager.getInstance();
        crashInfo.uuid = jalvibexManager.getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        String title = handled ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;

        SendBundleInfo info = new SendBundleInfo(jalvibexManager.getNoVideoReason(), title,
                crashInfo.exception.reason, handled ? IssueSeverity.Medium : jalvibexManager.getConfig().getDefaultSeverity());
        info.type = handled ? Report.Type.Error : Report.Type.Crash;
        info.crashInfo = crashInfo;
        info.Email = jalvibexManager.getUserId();

        Jalvibex.getInstance().sendBundle(info, false);
    }

    /**
     * Screen names are kept by the activity tracker; these three methods work even before launch
     * because the tracker exists from construction.
     */
    public static void addSecureActivity(String activityName) {
        getInstance().activityTracker.addScreenName(activityName);
    }

    public static void removeSecureActivity(String activityName) {
        getInstance().activityTracker.removeScreenName(activityName);
    }

    public static boolean isSecureActivity(String activityName) {
        return getInstance().activityTracker.hasScreenName(activityName);
    }

    /**
     * Only flips the manager's paused flag; this class's recording state is not changed here.
     */
    public static void pause() {
        if (Jalvibex.getInstance().launched) {
            JalvibexManager.getInstance().setPaused(true);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    public static void resume() {
        if (Jalvibex.getInstance().launched) {
            JalvibexManager.getInstance().setPaused(false);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    public static boolean isResumed() {
        return !JalvibexManager.getInstance().isPaused();
    }

    /**
     * Passed to the event cache with no launched check; when crash reporting was enabled at
     * launch, crashListener turns it into a Crash bundle.
     */
    public static void onUncaughtException(Thread thread, Throwable e) {
        JalvibexManager.getInstance().getEventCache().handleUncaughtException(thread, e, false);
    }

    /**
     * These secure-area methods go straight to the event tracker with no launched check.
     */
    public static void addSecureRectangle(Rect rectangle) {
        JalvibexManager.getInstance().getEventTracker().addSecureRectangle(rectangle);
    }

    public static void removeSecureRectangle(Rect rectangle) {
        JalvibexManager.getInstance().getEventTracker().removeSecureRectangle(rectangle);
    }

    public static void removeAllSecureRectangles() {
        JalvibexManager.getInstance().getEventTracker().removeAllSecureRectangles();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexManager.getInstance().getEventTracker().getAllSecureRectangles();
    }

    public static void addSecureView(View view) {
        JalvibexManager.getInstance().getEventTracker().addSecureView(view, false);
    }

    /**
     * Unlike addSecureView, this one requires launch and only warns otherwise.
     */
    public static void addSecureWebView(WebView webView) {
        if (Jalvibex.getInstance().launched) {
            JalvibexManager.getInstance().getEventTracker().addSecureWebView(webView);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    public static void addSecureViews(int id, Activity activity) {
        JalvibexManager.getInstance().getEventTracker().addSecureViews(id, activity);
    }

    public static void removeSecureView(View view) {
        JalvibexManager.getInstance().getEventTracker().removeSecureView(view);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        NetworkEventRecorder.getInstance().setFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {
        LogcatManager.getInstance().setFilter(filter);
    }

    /**
     * The email is kept as the user id, which each report later copies into its Email field.
     */
    public static void setEmail(String email) {
        if (Jalvibex.getInstance().launched) {
            JalvibexManager.getInstance().setUserId(email);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.setEmail()");
        }
    }

    public static String getEmail() {
        if (Jalvibex.getInstance().launched) {
            return JalvibexManager.getInstance().getUserId();
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.getEmail()");
            return null;
        }
    }

    public static void setAttribute(String key, Object attribute) {
        if (Jalvibex.getInstance().launched) {
            JalvibexManager.getInstance().setAttribute(key, attribute);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.setAttribute()");
        }
    }

    public static void clearAttribute(String key) {
        if (Jalvibex.getInstance().launched) {
            // Clearing stores a null value under the key.
            JalvibexManager.getInstance().setAttribute(key, (Object) null);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.clearAttribute()");
        }
    }

    public static Object getAttribute(String key) {
        if (Jalvibex.getInstance().launched) {
            return JalvibexManager.getInstance().getAttribute(key);
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.getAttribute()");
            return null;
        }
    }

    public static void clearAllAttributes() {
        if (Jalvibex.getInstance().launched) {
            // Clears all attributes by resetting the whole data store.
            JalvibexManager.getInstance().resetDataStore();
        } else {
            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.clearAllAttributes()");
        }
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        SendBundleManager.getInstance().setAttachmentsProvider(provider);
    }

    /**
     * Posts a stop, marks the current generation for cleanup, persists the stopped flag and clears
     * launched. Components and listeners stay registered, and a later launch reuses them because
     * setupComponents skips existing ones.
     */
    public static void stop() {
        Jalvibex.getInstance().stopRecordingAsync();
        Jalvibex.getInstance().submitBundle(null, false);
        JalvibexManager.getInstance().getDataStore().setStopped(true);
        Jalvibex.getInstance().launched = false;
    }

    public static void relaunch() {
        relaunch(null);
    }

    /**
     * Needs a previous launch to have stored an Application; it stops, then launches again with
     * that Application, the stored app key and the new options.
     */
    public static void relaunch(HashMap<String, Object> options) {
        if (Jalvibex.getInstance().applicationRef == null) {
            Log.w(tag, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        stop();
        launch(Jalvibex.getInstance().applicationRef.get(), JalvibexManager.getInstance().getAppKey(), options);
    }

    /**
     * Finds the first stack frame outside the library package, starting at index 2 and skipping
     * each frame whose class name starts with the package prefix. The frame's text, e.g.
     * "com.example.app.MainActivity.onClick(MainActivity.java:42)", becomes the report origin;
     * null is returned if no such frame exists.
     */
    private static String getCallerLocation() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String invokerClassName = "com.jalvibex.library";
        if (stackTraceElements != null && stackTraceElements.length > 2) {
            int jalvibexInvokerIndex = 2;
            for ( ; jalvibexInvokerIndex < stackTraceElements.length; jalvibexInvokerIndex++) {
                if (stackTraceElements[jalvibexInvokerIndex].getClassName() != null
                        && stackTraceElements[jalvibexInvokerIndex].getClassName().startsWith(invokerClassName)) {
                    continue;
                }
                break;
            }

            // find first method that is in separate library
            if (jalvibexInvokerIndex < stackTraceElements.length) {
                return stackTraceElements[jalvibexInvokerIndex].toString();
            }
        }

        return null;
    }

    /**
     * Keys for the options map passed to launch; the string value is the key, and it is not always
     * the same as the field name, as MaxNetworkBodySize shows.
     */
    public static class Option {
        public static final String ShakeToTrigger = "ShakeToReport";
        public static final String CrashReport = "CrashReport";
        public static final String MonitorNetwork = "MonitorNetwork";
        public static final String NdkCrashReport = "NdkCrashReport";
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";
        public static final String NotificationBarTrigger = "NotificationBarTrigger";
        public static final String CaptureLogs = "CaptureLogs";
        public static final String CaptureDeviceAndNetworkNames = "CaptureDeviceAndNetworkNames";
        public static final String MaxNetworkBodySize = "bodySizeLimit";
        public static final String MaxDataSize = "MaxDataSize";
        public static final String LogLevel = "LogLevel";
        public static final String MaxRecordingTime = "MaxRecordingTime";
        public static final String UseSdCard = "UseSdCard";
        public static final String VideoEnabled = "VideoEnabled";
        public static final String VideoMode = "VideoMode";
        public static final String FrameRate = "FrameRate";
        public static final String ScreenshotEnabled = "ScreenshotEnabled";
        public static final String ExtendedVideoMode = "ExtendedVideoMode";
        public static final String VideoScale = "VideoScale";
        public static final String WifiOnlyUpload = "WifiOnlyUpload";
        public static final String ServiceMode = "ServiceMode";
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";
    }
}
