/*
 * Process-wide singleton that holds the library's configuration and runtime state. init copies the
 * caller's option map, builds network and video settings from it, creates the persistent stores
 * and checks whether the app key was disabled earlier. The typed option getters all read that
 * shared map while holding its monitor, turning Integer codes into enums and falling back to the
 * given default when a key is missing or has the wrong type. Video availability comes from a
 * NoVideoReason combined with disk level, service mode and the configured mode, while pause,
 * sensitive-screen and capture-suspension flags feed a "capture" trace event. buildEnvironment
 * gathers device, app and SDK details into one Environment snapshot, and many accessors return
 * null fields until init has run.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.Checks.EventTracker;
import com.jalvibex.library.Checks.buffer.EventBuffer;
import com.jalvibex.library.cache.EventCache;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.events.AppStateMonitor;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.collect.EventCollector;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.frame.CaptureMode;
import com.jalvibex.library.network.NetworkConfig;
import com.jalvibex.library.resourcestore.AppSettings;
import com.jalvibex.library.resourcestore.FileResourceStore;
import com.jalvibex.library.resourcestore.SynchronizedResourceStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.BuildConfigHelper;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.Size;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ContextUtils;
import com.jalvibex.library.util.ValueHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvibexManager {
    private static final String TAG = JalvibexManager.class.getSimpleName();

    private static JalvibexManager instance;
    /**
     * The library's own activities, wrapped in an unmodifiable list so callers can read it but any
     * attempt to add or remove throws UnsupportedOperationException.
     */
    public final static List<Class<? extends Activity>> excludedActivities = Collections.unmodifiableList(
            Arrays.asList(
                    SendBundleActivity.class,
                    EditScreenshotActivity.class,
                    RequestPermissionsActivity.class,
                    FeedbackActivity.class));
    public static int defaultLimit = 24;

    /**
     * Notified at the end of init, after the stores, network settings and video settings have been
     * built.
     */
    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Must be set through setReadyCallback before init to be notified; init is the only place in
     * this class that calls it.
     */
    private ReadyCallback readyCallback;

    /**
     * These fields are volatile so a write on one thread is visible to others, but an update that
     * spans several fields is not atomic.
     */
    private volatile AppSettings dataStore;
    private volatile FileResourceStore resourceStore;
    private volatile String appKey;
    private volatile NetworkSettings config;
    private volatile VideoConfig videoSettings;
    private volatile JalvibexEnvironmentTestSettings testSettings;
    private volatile PersistentCompositeVideoInfo compositeVideoInfo;
    private volatile DeviceInfoProvider deviceInfo;
    /**
     * Set by updateNoVideoReason during init and adjusted by setServiceMode; getVideoMode merges
     * its recording type with the configured mode.
     */
    private volatile NoVideoReason noVideoReason;
    /**
     * Null until updateDiskMemoryLevel first runs; addDiskMemoryEvent triggers that first run
     * lazily.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;
    private volatile boolean serviceMode;
    /**
     * Held weakly so the manager does not keep the Application alive; getApplication returns null
     * before init or after collection.
     */
    private volatile WeakReference<Application> applicationRef;
    /**
     * Read from the persisted disabled-key list during init and set to true by
     * markDisabledRemotely.
     */
    private volatile boolean disabledRemotely;
    private volatile ApplicationState applicationState;
    private volatile boolean foreground;
    private volatile boolean background;

    public final JalvibexState state;

    private volatile boolean paused;
    private volatile boolean storagePermissionRequired;
    private volatile boolean recordingActive;
    /**
     * Boxed so it has three states: null until setLibrariesLoaded is called, then true or false.
     */
    private volatile Boolean nativeLibrariesLoaded;
    private volatile boolean ndkLibraryLoaded;

    private final EventLogger eventRecorder;
    private final EventCache eventCache;
    /**
     * Each executor has a single core thread, so tasks submitted to the same executor never run at
     * the same time.
     */
    private final ScheduledThreadPoolExecutor primaryExecutor = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor secondaryExecutor = new ScheduledThreadPoolExecutor(1);
    private final EventTracker eventTracker;
    private final EventBuffer eventBuffer;
    private final FeedbackManager feedbackManager;
    /**
     * Options passed to init; option lookups in this class synchronize on this map, which is the
     * lock the getters share.
     */
    private final HashMap<String, Object> options = new HashMap<>();
    private final ReentrantLock configLock = new ReentrantLock();
    private volatile EventCollector eventListener;
    private volatile String networkType;
    private AppStateMonitor eventHandler;
    /**
     * Null until generateUuid or setUuid is called.
     */
    private volatile String uuid = null;
    private final JalvibexAppearance appearance = new JalvibexAppearance();

    /**
     * Keeps the latest value published for the "network" component and ignores every other
     * component. The value must be a String, or the cast throws ClassCastException; getNetworkType
     * parses the stored text.
     */
    private final EventListener networkListener = new EventListener() {
        @Override
        public void onEvent(String componentName, Object value) {
            if ("network".equals(componentName)) {
                networkType = (String) value;
            }
        }
    };

    /**
     * Null until getWrapperType first runs. The holder then caches the result, including a null
     * type, so wrapper_info is read only once.
     */
    private ValueHolder<String> wrapperType;

    /**
     * Only getInstance calls this. It builds the in-memory collaborators, and the tracker shares
     * the same state object, while the stores and settings wait for init.
     */
    private JalvibexManager() {
        state = new JalvibexState();
        deviceInfo = new DeviceInfoProvider();
        eventRecorder = new EventLogger();
        eventCache = new EventCache();
        eventTracker = new EventTracker(state);
        eventBuffer = new EventBuffer();
        feedbackManager = new FeedbackManager();
    }

    /**
     * Creates the instance on first call; the method is synchronized on the class object, so
     * concurrent first calls still produce a single instance.
     */
    public static synchronized JalvibexManager getInstance() {
        if (instance == null) {
            synchronized (JalvibexManager.class) {
                if (instance == null) {
                    instance = new JalvibexManager();
                }
            }
        }

        return instance;
    }

    /**
     * Options are replaced as a whole: cleared, then copied under the map lock. A null map leaves
     * no options, so every getter returns its default.
     */
    public void init(Application application, HashMap<String, Object> options, String appKey) {
        synchronized (this.options) {
            this.options.clear();
            if (options != null) {
                this.options.putAll(options);
            }
        }

        this.appKey = appKey;
        // Must come before buildConfig, whose UseSdCard rule calls getApplication for the
        // limited-access check.
        applicationRef = new WeakReference<Application>(application);

        // Read before buildConfig because the shake and notification triggers and the UseSdCard
        // default all depend on service mode.
        this.serviceMode = this.getNullableBooleanOption("ServiceMode", false);

        buildConfig();
        // Both stores are created only when absent, so a second init or an injected store keeps
        // its instance. dataStore must exist before isDisabledKey, which reads it without a null
        // check.
        if (dataStore == null)
            dataStore = new SynchronizedResourceStore(application);

        this.disabledRemotely = isDisabledKey(appKey);

        if (this.resourceStore == null)
            this.resourceStore = new FileResourceStore(application, dataStore);
        // Rebuilt on every init, unlike the stores, and bound to whichever dataStore is current.
        this.compositeVideoInfo = new PersistentCompositeVideoInfo(this.dataStore);

        // Must follow store creation, since the feedback manager receives the resource store.
        feedbackManager.initialize(this.resourceStore);
        buildVideoConfig();

        // Logger.enabled is static, so the "debug" option switches logging for every Logger call
        // in the process.
        Logger.enabled = this.getNullableBooleanOption("debug", false);

        if (this.readyCallback != null)
            this.readyCallback.onReady();
    }

    /**
     * Replaces config with a new NetworkSettings built from the current options; called by init
     * and setUseSdCard.
     */
    private void buildConfig() {
        // Event count 100, batch count 10 and interval 60 seconds are fixed rather than options.
        // UseSdCard is forced false when the app has limited access; otherwise the option is used,
        // defaulting to true outside service mode and false in it, so service mode with no
        // "UseSdCard" key gives false. Both triggers are off in service mode whatever their
        // options say.
        this.config = new NetworkSettings.Builder()
                .setMaxEventCount(100)
                .setMaxBatchCount(10)
                .setMaxIntervalSeconds(60)
                .setShakeToReport(shouldShowShakeTrigger(serviceMode))
                .setNotificationBarTrigger(shouldShowNotificationTrigger(serviceMode))
                .setCrashReport(getBooleanOption("CrashReport", true))
                .setNdkCrashReport(getBooleanOption("NdkCrashReport", false))
                .setUseSdCard(ContextUtils.hasLimitedAccess(this.getApplication()) ? false : getBooleanOption("UseSdCard", !serviceMode))
                .setLogLevel(getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose))
                .setMonitorNetwork(getBooleanOption("MonitorNetwork", true))
                .setBodySizeLimit(this.getIntOption("bodySizeLimit", NetworkConfig.DEFAULT_BODY_SIZE_LIMIT))
                .setMaxDataSize(getNullableIntOption("MaxDataSize", 50))
                .setWifiOnlyUpload(getNullableBooleanOption("WifiOnlyUpload", false))
                .setReportPrioritySelector(getNullableBooleanOption("JalvibexReportPrioritySelector", false))
                .setDefaultBugPriority(this.getSeverityOption("JalvibexDefaultBugPriority", IssueSeverity.High))
                .setDefaultCrashPriority(this.getSeverityOption("JalvibexDefaultCrashPriority", IssueSeverity.Blocker))
                .setCaptureLogs(getNullableBooleanOption("CaptureLogs", true))
                .setScreenshotEnabled(getNullableBooleanOption("ScreenshotEnabled", null))
                .setRecordHttpBodyWithoutType(getBooleanOption("RecordHttpBodyWithoutType", false))
                .setCaptureDeviceAndNetworkNames(getBooleanOption("CaptureDeviceAndNetworkNames", true))
                .build();
    }

    /**
     * Resolves recording time, frame rate, scale and video mode from the options and stores the
     * result in videoSettings, then refreshes the no-video reason and the capture area.
     */
    private void buildVideoConfig() {
        int recordingTime = getIntOption("MaxRecordingTime", 60);
        // A missing option gives 60, and a non-positive value such as 0 or -5 also falls back to
        // 60 seconds.
        if (recordingTime <= 0)
            recordingTime = 60;

        // Both are nullable, so "not set" differs from false: only an explicit false disables
        // video, and only an explicit true selects the extended mode.
        Boolean extendedVideoMode = getNullableBooleanOption("ExtendedVideoMode", null);
        Boolean videoEnabled = getNullableBooleanOption("VideoEnabled", null);
        VideoMode videoMode = getVideoModeOption("VideoMode", null);

        // Starts from the mapping of the explicit VideoMode option, which the checks below can
        // override.
        InternalVideoMode internalMode = InternalVideoMode.getByVideoMode(videoMode);

        // An explicit VideoEnabled false wins over everything. ExtendedVideoMode true selects V2
        // only when VideoMode is absent, so {ExtendedVideoMode:true} gives V2, but adding a
        // VideoMode keeps that mode's mapping.
        if (videoEnabled != null && !videoEnabled) {
            internalMode = InternalVideoMode.None;
        } else if (videoMode == null && ((extendedVideoMode != null && extendedVideoMode))) {
            internalMode = InternalVideoMode.V2;
        }

        // If the mapping produced no mode, for example when no option picked one, V1 is used.
        if (internalMode == null) {
            internalMode = InternalVideoMode.V1;
        }

        this.videoSettings = new VideoConfig.Builder()
                .setName("jalvibexVideo")
                .setMaxFps(30)
                .setFrameRate(getFrameRateOption("FrameRate", FrameRate.High))
                .setKeyFrameInterval(10)
                .setSegmentDuration(10)
                .setMaxRecordingTime(recordingTime)
                .setBitRate(1000)
                .setCodec(VideoConfig.Codec.H264)
                .setOrientation(Orientation.Mixed)
                .setVideoMode(internalMode)
                .setVideoScale(this.getFloatOption("VideoScale", 1.0f))
                .build();

        // Runs after videoSettings is assigned so isVideoEnabled also checks the built mode's
        // hasVideo.
        updateNoVideoReason();

        // The capture area comes from device info for the current application, with the video
        // offset taken separately from the no-offset value.
        Size defaultCaptureSize = this.deviceInfo.getDefaultCaptureSize(this.getApplication());

        this.videoSettings.setCaptureArea(defaultCaptureSize,
                this.deviceInfo.getNoOffset(this.getApplication()),
                this.deviceInfo.getVideoOffset(this.getApplication()));
    }

    /**
     * Needs the VideoEnabled option, default true. Before video settings exist only the option
     * counts; afterwards the configured mode must also have video.
     */
    private boolean isVideoEnabled() {
        boolean videoEnabled = this.getBooleanOption("VideoEnabled", true);
        if (this.videoSettings == null) {
            return videoEnabled;
        }

        return videoEnabled && this.videoSettings.getVideoMode().hasVideo();
    }

    /**
     * The first matching case wins. API levels below 21 report UnsupportedOs even if video is
     * enabled, and a disabled SDK outranks service mode.
     */
    private void updateNoVideoReason() {

        if (Build.VERSION.SDK_INT < 21) {
            this.setNoVideoReason(NoVideoReason.UnsupportedOs);
        } else if (!this.isVideoEnabled()) {
            this.setNoVideoReason(NoVideoReason.SdkDisabled);
        } else if (this.serviceMode) {
            this.setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else {
            this.setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    public boolean isInitialized() {
        // True once init has created both stores; it does not check config or video settings.
        return this.resourceStore != null && this.dataStore != null;
    }

    public int getBodySizeLimit() {
        // Before init, config is null and the NetworkConfig default is returned.
        return config == null ? NetworkConfig.DEFAULT_BODY_SIZE_LIMIT : config.getBodySizeLimit();
    }

    String getAppKey() {
        return appKey;
    }

    public JalvibexAppearance getAppearance() {
        return appearance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return background;
    }

    /**
     * Both flags are stored exactly as given; this method does not keep them consistent with each
     * other.
     */
    public void setLifecycleState(boolean foreground, boolean background) {
        this.foreground = foreground;
        this.background = background;
    }

    public boolean isDisabledRemotely() {
        return this.disabledRemotely;
    }

    /**
     * Does nothing before init or without an app key. The key is added only if absent, and the
     * whole list is written back either way: stored ["a"] with key "b" becomes ["a","b"], while
     * key "a" leaves ["a"].
     */
    public void markDisabledRemotely() {
        if (dataStore == null || appKey == null) {
            return;
        }

        List<String> disabledKeys = this.dataStore.getDisabledAppKeys();
        if (disabledKeys == null) {
            disabledKeys = new ArrayList<>();
        }

        if (!disabledKeys.contains(appKey)) {
            disabledKeys.add(appKey);
        }

        dataStore.setDisabledAppKeys(disabledKeys);
        // Set directly so isDisabledRemotely is true at once; the next init rereads the stored
        // list through isDisabledKey.
        this.disabledRemotely = true;
    }

    /**
     * Returns false when nothing is stored. Needs dataStore, which is why init creates it first.
     */
    private boolean isDisabledKey(final String appKey) {
        List<String> disabledKeys = this.dataStore.getDisabledAppKeys();
        return disabledKeys != null && disabledKeys.contains(appKey);
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    /**
     * Computes the level on first use without forcing it. It then puts a "disk_memory_level" event
     * stamped with the current time into props, replacing any entry already under that key; props
     * must not be null.
     */
    public void addDiskMemoryEvent(HashMap<String, TraceEvent> props) {
        if (diskMemoryLevel == null) {
            updateDiskMemoryLevel(false);
        }

        TraceEvent event = new TraceEvent(System.currentTimeMillis());
        event.value = diskMemoryLevel.toString();

        props.put("disk_memory_level", event);
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        return this.diskMemoryLevel;
    }

    /**
     * Measures the level through deviceInfo, or takes it from test settings when they set one, and
     * returns early if there is no deviceInfo.
     */
    public void updateDiskMemoryLevel(boolean forever) {
        if (this.deviceInfo == null) {
            return;
        }

        DiskMemoryLevel newLevel = this.deviceInfo.getDiskMemoryLevel();
        if (this.testSettings != null && this.testSettings.DiskMemoryLevel != null) {
            newLevel = this.testSettings.DiskMemoryLevel;
        }

        // Once the level dropped, it only goes back to normal when forced
        if (!forever && !DiskMemoryLevel.isNormal(diskMemoryLevel) && newLevel == DiskMemoryLevel.Normal) {
            return;
        }

        // A trace event and a warning are produced only when the level actually changes; repeated
        // calls at the same level stay silent.
        if (diskMemoryLevel != newLevel) {
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = newLevel.toString();
            this.getEventRecorder().putTraceEvent("disk_memory_level", event);

            if (newLevel == DiskMemoryLevel.Low) {
                Log.w(Jalvibex.tag, "Running low on disk memory, disabling video and logs.");
            } else if (newLevel == DiskMemoryLevel.Critical) {
                Log.w(Jalvibex.tag, "We completely run out of disk space.");
            }
        }

        diskMemoryLevel = newLevel;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    /**
     * Requires init to have run, because the no-video reason and config are dereferenced. Setting
     * the same value is a no-op.
     */
    public void setServiceMode(boolean serviceMode) {
        if (this.serviceMode == serviceMode)
            return;

        // Entering service mode overrides the reason only when it is not stable. Leaving service
        // mode restores RecordingNotStarted only if service mode itself was the reason, so other
        // reasons survive the switch.
        if (serviceMode && !this.getNoVideoReason().isStable()) {
            this.setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else if (!serviceMode && this.getNoVideoReason() == NoVideoReason.LaunchedFromService) {
            this.setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }

        this.serviceMode = serviceMode;

        // The existing config is changed in place instead of rebuilt, so only the two trigger
        // flags follow the new mode.
        this.config.setNotificationBarTrigger(shouldShowNotificationTrigger(serviceMode));
        this.config.setShakeToReport(shouldShowShakeTrigger(serviceMode));
    }

    /**
     * Off in service mode; otherwise the option decides, defaulting to true.
     */
    private boolean shouldShowNotificationTrigger(boolean serviceMode) {
        return !serviceMode && getBooleanOption("NotificationBarTrigger", true);
    }

    /**
     * Same rule as the notification trigger, using the ShakeToReport option.
     */
    private boolean shouldShowShakeTrigger(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ShakeToReport", true);
    }

    public EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    public AppStateMonitor getEventHandler() {
        return eventHandler;
    }

    void setEventHandler(AppStateMonitor eventHandler) {
        this.eventHandler = eventHandler;
    }

    public EventCollector getEventListener() {
        return eventListener;
    }

    void setEventListener(EventCollector listener) {
        this.eventListener = listener;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public ReentrantLock getConfigLock() {
        return configLock;
    }

    public boolean isPausedOrSensitiveScreenShown() {
        // Needs applicationState to have been set through setApplicationState; it is not created here.
        return this.paused || this.applicationState.isSensitiveScreenShown();
    }

    /**
     * Extends the paused-or-sensitive check with CaptureManager's suspension. It has the same need
     * for applicationState to be set.
     */
    public boolean isCaptureHeldBack() {
        return paused || applicationState.isSensitiveScreenShown() || CaptureManager.getInstance().isCaptureSuspended();
    }

    /**
     * The flag is written before reportCaptureState so the trace reflects the new value.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        this.reportCaptureState();
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isStoragePermissionRequired() {
        return storagePermissionRequired;
    }

    public void setStoragePermissionRequired(boolean required) {
        this.storagePermissionRequired = required;
    }

    /**
     * Set when capture starts; the "capture" trace is refreshed to match.
     */
    public void setRecordingActive(boolean active) {
        // The reported state is computed from paused, the sensitive screen and capture suspension,
        // not from this flag.
        this.recordingActive = active;
        this.reportCaptureState();
    }

    public void setLibrariesLoaded(boolean librariesLoaded, boolean ndkLoaded) {
        this.nativeLibrariesLoaded = librariesLoaded;
        this.ndkLibraryLoaded = ndkLoaded;
    }

    /**
     * Null before launch, then whether the native video libraries loaded.
     */
    public Object getNativeLibraryState() {
        return nativeLibrariesLoaded;
    }

    /**
     * Before the user unlocks the device the app has only limited storage, so app state changes
     * are not acted on.
     */
    public boolean isRestricted() {
        return ContextUtils.hasLimitedAccess(getApplication());
    }

    public void reportCaptureState() {
        // The status is derived from isCaptureHeldBack at the moment of the call, so callers must
        // update paused or capture state first.
        TraceEvent event = new TraceEvent(System.currentTimeMillis()).withValue(this.isCaptureHeldBack() ? EventLogger.CaptureState.Paused.toString() : EventLogger.CaptureState.Active.toString());
        // Stored under "capture" as either the Paused or the Active string of
        // EventLogger.CaptureState.
        this.eventRecorder.putTraceEvent("capture", event);
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    public void setApplicationState(ApplicationState appState) {
        this.applicationState = appState;
    }

    public Application getApplication() {
        // Null before init, or after the weakly held Application has been collected.
        return applicationRef == null ? null : applicationRef.get();
    }

    public ScheduledThreadPoolExecutor getPrimaryExecutor() {
        return primaryExecutor;
    }

    public ScheduledThreadPoolExecutor getSecondaryExecutor() {
        return secondaryExecutor;
    }

    public FileResourceStore getResourceStore() {
        return resourceStore;
    }

    public VideoConfig getVideoSettings() {
        return videoSettings;
    }

    public AppSettings getDataStore() {
        return dataStore;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return deviceInfo;
    }

    public PersistentCompositeVideoInfo getCompositeVideoInfo() {
        return compositeVideoInfo;
    }

    public EventLogger getEventRecorder() {
        return eventRecorder;
    }

    public EventCache getEventCache() {
        return eventCache;
    }

    public NetworkSettings getConfig() {
        return config;
    }

    /**
     * Writes the option, then rebuilds the whole config from every current option, so other option
     * changes and the service-mode triggers are picked up too. The limited-access rule can still
     * force UseSdCard to false. Stored feedback messages are reloaded after the rebuild.
     */
    void setUseSdCard(boolean connect) {
        synchronized (this.options) {
            this.options.put("UseSdCard", connect);
        }

        this.buildConfig();

        feedbackManager.loadStoredMessages();
    }

    /**
     * Requires init, because it uses config and dataStore. Config is fetched through the singleton
     * rather than this, which is the same object when only getInstance creates managers.
     */
    public Environment buildEnvironment(Context context) {
        NetworkSettings config = JalvibexManager.getInstance().getConfig();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        String locale = Locale.getDefault().toString();

        Environment env = new Environment();
        env.platform = new Environment.Platform();
        env.platform.type = "android";
        env.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        env.platform.release_name = Build.VERSION.RELEASE;

        env.platform.disk_free = this.deviceInfo.getInternalAvailableMb();
        env.platform.disk_total = this.deviceInfo.getInternalTotalMb();

        // SD card figures are gathered only when the app has full storage access; otherwise those
        // fields stay unset.
        if (!ContextUtils.hasLimitedAccess(context)) {
            env.platform.sd_card_free = this.deviceInfo.getExternalAvailableMb();
            env.platform.sd_card_total = this.deviceInfo.getExternalTotalMb();
        }

        env.platform.supported_abis = DeviceInfoProvider.getAbis();

        env.platform.mem = new Environment.Memory();
        int totalRam = this.deviceInfo.getTotalRam(context);
        // A total RAM of 0 is treated as unknown, so system_total and system_free are both left
        // unset.
        if (totalRam != 0) {
            env.platform.mem.system_total = totalRam;
            env.platform.mem.system_free = this.deviceInfo.getAvailableRam(context);
        }
        env.platform.mem.app_total = this.deviceInfo.getMemoryClass(context);
        env.platform.locale = locale;

        // Locale.Category lookups are used only from API 24 on; older devices get the plain locale
        // only.
        if (Build.VERSION.SDK_INT >= 24) {
            env.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            env.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getLocales();
            env.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
            env.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();
        }

        env.app = new Environment.App();
        env.app.package_id = context.getApplicationContext().getPackageName();
        env.app.version = this.deviceInfo.getAppVersionName(context);
        env.app.build = String.valueOf(this.deviceInfo.getAppVersionCode(context));
        env.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A bitwise test of FLAG_DEBUGGABLE in the manifest flags; this is separate from whether a
        // debugger is attached.
        env.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        env.app.debugger_attached = Debug.isDebuggerConnected();
        env.app.debug = BuildConfigHelper.getDebug(context);
        env.app.build_type = BuildConfigHelper.getBuildType(context);
        env.app.build_flavor = BuildConfigHelper.getFlavor(context);
        env.app.locale = locale;
        env.app.instant = ContextUtils.isInstantApp(context);
        env.app.mdm_config = DeviceInfoProvider.isWorkProfile(context);

        env.hardware = new Environment.Hardware();
        env.hardware.model = Build.MODEL;
        env.hardware.manufacturer = Build.MANUFACTURER;

        // Battery, charging and Wi-Fi are skipped when storage access is limited, but the carrier
        // below is still gathered.
        if (!ContextUtils.hasLimitedAccess(context)) {
            env.hardware.battery = this.deviceInfo.getBatteryLevel(context);
            env.hardware.charging = this.deviceInfo.isPlugged(context);

            // When capture of device and network names is disabled, the Wi-Fi name, carrier and
            // Bluetooth name are replaced with the literal "<redacted>".
            if (config.shouldCaptureDeviceAndNetworkNames()) {
                env.hardware.wifi = this.deviceInfo.getWifiSsid(context);
            } else {
                env.hardware.wifi = "<redacted>";
            }
        }

        if (config.shouldCaptureDeviceAndNetworkNames()) {
            env.hardware.carrier = this.deviceInfo.getCarrierName(context);
        } else {
            env.hardware.carrier = "<redacted>";
        }

        env.hardware.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        env.hardware.device_id = this.getDataStore().getDeviceId();

        env.hardware.screen = new Environment.Screen();
        env.hardware.screen.width = deviceInfo.getScreenSize(context).x;
        env.hardware.screen.height = deviceInfo.getScreenSize(context).y;
        env.hardware.screen.scale = deviceInfo.getRoundedDensity(context);
        env.hardware.screen.density = dm.density;
        env.hardware.screen.density_dpi = dm.densityDpi;
        env.hardware.screen.xdpi = dm.xdpi;
        env.hardware.screen.ydpi = dm.ydpi;
        env.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityName(dm);
        env.hardware.screen.scaled_density = dm.scaledDensity;

        if (config.shouldCaptureDeviceAndNetworkNames()) {
            env.hardware.name = this.deviceInfo.getBluetoothName(context);
        } else {
            env.hardware.name = "<redacted>";
        }

        env.hardware.gpu = this.deviceInfo.getGpu();

        env.sdk = new Environment.Sdk();
        env.sdk.version = "1.12.4";
        env.sdk.build = "de81737f";

        synchronized (this.options) {
            // Assigns a reference to the live options map, so later option changes appear in this
            // Environment; the lock covers only the assignment.
            env.sdk.options = this.options;
        }

        return env;
    }

    // Name-based UUID from the app key and the app's version name and code
    public void generateUuid(final String appKey) {
        // The same key and version always give the same UUID: key "k", version "1.0" and code 5
        // hash the text "k|1.0|5". getBytes uses the platform default charset.
        this.uuid = UUID.nameUUIDFromBytes((appKey + "|" + this.deviceInfo.getAppVersionName(this.getApplication()) + "|" + this.deviceInfo.getAppVersionCode(this.getApplication())).getBytes()).toString();
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    String getCustomBuildUuid() {
        return getStringOption("CustomBuildUuid", null);
    }

    /**
     * Requires init because config is dereferenced; config decides, given whether video is enabled
     * here.
     */
    public boolean canRecordVideo() {
        return this.config.isVideoAllowed(this.isVideoEnabled());
    }

    public void setNoVideoReason(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
    }

    /**
     * Returns None when there are no settings or the disk level is not normal. UnityOpenGl is kept
     * only for a Unity wrapper, and the result is then merged with the recording type of the
     * current no-video reason.
     */
    public InternalVideoMode getVideoMode() {
        if (this.videoSettings == null)
            return InternalVideoMode.None;

        if (!DiskMemoryLevel.isNormal(this.diskMemoryLevel))
            return InternalVideoMode.None;

        InternalVideoMode res = videoSettings.getVideoMode();

        // Example: wrapper_info {"type":"Unity"} keeps UnityOpenGl because the comparison ignores
        // case; no wrapper_info downgrades the mode to V1.
        if (res == InternalVideoMode.UnityOpenGl && !isUnityWrapper("unity")) {
            res = InternalVideoMode.V1;
        }

        return InternalVideoMode.merge(this.getNoVideoReason().getVideoRecordingType(), res);
    }

    /**
     * True only when wrapper_info is a Map whose "type" is a String equal to value, ignoring case.
     */
    private boolean isUnityWrapper(String value) {
        Map wrapperInfo = getWrapperInfo();
        if (wrapperInfo != null) {
            Object type = wrapperInfo.get("type");
            if (type instanceof String)
                return value.equalsIgnoreCase((String) type);
        }

        return false;
    }

    /**
     * Returns null when wrapper_info is missing or is not a Map.
     */
    private Map getWrapperInfo() {
        Object value;
        synchronized (this.options) {
            value = this.options.get("wrapper_info");
        }

        if (value instanceof Map) {
            return (Map) value;
        }

        return null;
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public boolean shouldRequestStoragePermission() {
        // True only when config asks for the SD card and WRITE_EXTERNAL_STORAGE is not yet
        // granted.
        return this.getConfig().isUseSdCard() && !RequestPermissionsActivity.isPermissionGranted(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when no screenshot is flagged or the disk level is abnormal, and in video mode
     * also when video cannot be recorded. Otherwise it prefers the last captured frame and falls
     * back to the stored initial screenshot.
     */
    public Bitmap getScreenshot() {
        if (!this.getDataStore().hasScreenshot() || !DiskMemoryLevel.isNormal(this.getDiskMemoryLevel()))
            return null;

        CaptureMode mode = this.getDataStore().isSingleFrameMode() ? CaptureMode.SingleFrame : CaptureMode.Video;

        if (mode == CaptureMode.Video && !this.canRecordVideo()) {
            return null;
        }

        Bitmap bitmap = CaptureManager.getInstance().getLastFrame();
        if (bitmap != null)
            return bitmap;

        bitmap = this.getResourceStore().getInitialScreenshot();
        // A missing file while the preference says one exists is only logged; null is still
        // returned.
        if (bitmap == null)
            Logger.logWarning(TAG, "Screenshot file does not exist and HaveScreenshot preference is true");
        return bitmap;
    }

    /**
     * Stored first, then handed to AppIdResolver.saveAppId along with this manager.
     */
    public void setUserId(String userId) {
        this.getDataStore().setUserId(userId);
        AppIdResolver.saveAppId(this, userId);
    }

    public String getUserId() {
        return this.getDataStore().getUserId();
    }

    /**
     * Reads the stored JSON, changes one key and writes the whole object back. A null or empty
     * name is ignored, and a null value removes the key.
     */
    public void setAttribute(String name, Object value) {
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }

        JSONObject att = this.getDataStore().getAttributes();
        if (att == null) {
            att = new JSONObject();
        }

        try {
            if (value == null) {
                att.remove(name);
            } else {
                att.put(name, JsonUtils.toJsonValue(value));
            }
        } catch (JSONException e) {
            // If conversion fails the error is logged, and the object is still saved without that
            // change.
            Logger.logError(TAG, "Failed to update attributes json", e);
        }

        this.getDataStore().setAttributes(att);
    }

    /**
     * Returns null for an empty name, an absent key or a JSON error; a stored value comes back as
     * the raw object from JSONObject.get.
     */
    public Object getAttribute(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        JSONObject att = this.getDataStore().getAttributes();
        if (att == null) {
            att = new JSONObject();
        }

        if (!att.has(name)) {
            return null;
        }

        try {
            return att.get(name);
        } catch (JSONException e) {
            return null;
        }
    }

    public void resetDataStore() {
        this.getDataStore().reset();
    }

    public EventListener getNetworkListener() {
        return networkListener;
    }

    public DeviceInfoProvider.NetworkType getNetworkType() {
        return DeviceInfoProvider.NetworkType.fromString(networkType);
    }

    /**
     * Cached after the first call, so later changes to wrapper_info in the options are not seen.
     */
    public String getWrapperType() {
        if (wrapperType == null) {
            wrapperType = new ValueHolder<>(this.readWrapperType());
        }

        return wrapperType.value;
    }

    /**
     * Returns the "type" String from a Map-valued wrapper_info, or null for any other shape.
     */
    private String readWrapperType() {
        Object wrapperInfoData;
        synchronized (this.options) {
            if (!this.options.containsKey("wrapper_info")) {
                return null;
            }
            wrapperInfoData = this.options.get("wrapper_info");
        }

        if (wrapperInfoData instanceof Map) {
            Map wrapperInfo = (Map) wrapperInfoData;

            Object typeData = wrapperInfo.get("type");
            if (typeData instanceof String) {
                return (String) typeData;
            }

            return null;
        }

        return null;
    }

    void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    void setDeviceInfo(DeviceInfoProvider deviceInfoProvider) {
        this.deviceInfo = deviceInfoProvider;
    }

    /**
     * Returns the live map, not a copy; this class's own reads lock on it.
     */
    HashMap<String, Object> getOptions() {
        return this.options;
    }

    void setTestSettings(JalvibexEnvironmentTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    /**
     * Accepts Float, or Double narrowed to float; any other type, such as Integer 2, yields the
     * default.
     */
    public float getFloatOption(String key, float defaultValue) {
        synchronized (this.options) {
            if (!this.options.containsKey(key))
                return defaultValue;

            if (this.options.get(key) instanceof Float) {
                return (Float) this.options.get(key);
            } else if (this.options.get(key) instanceof Double) {
                return (float) ((double) (Double) this.options.get(key));
            }
        }

        return defaultValue;
    }

    /**
     * Accepts a FrameRate, or an Integer code that FrameRate.fromIntValue recognises; an
     * unrecognised code gives the default.
     */
    public FrameRate getFrameRateOption(String key, FrameRate defaultValue) {
        synchronized (this.options) {
            if (!this.options.containsKey(key))
                return defaultValue;

            Object obj = this.options.get(key);
            if (obj instanceof FrameRate) {
                return (FrameRate) obj;
            } else if (obj instanceof Integer) {
                FrameRate rate = FrameRate.fromIntValue((Integer) obj);
                if (rate != null) {
                    return rate;
                }
            }
        }

        return defaultValue;
    }

    /**
     * An Integer is used as an ordinal index: with n modes, values 0 to n-1 select a mode, while
     * -1 or n gives the default.
     */
    VideoMode getVideoModeOption(String key, VideoMode defaultValue) {
        synchronized (this.options) {
            if (!this.options.containsKey(key))
                return defaultValue;

            Object obj = this.options.get(key);
            if (obj instanceof VideoMode) {
                return (VideoMode) obj;
            } else if (obj instanceof Integer) {
                int value = (Integer) obj;
                if (value >= 0 && value < VideoMode.values().length) {
                    return VideoMode.values()[value];
                }
            }
        }

        return defaultValue;
    }

    /**
     * The default is passed in boxed, so the result is never null and the null check only guards
     * the unboxing.
     */
    public boolean getBooleanOption(String key, boolean defaultValue) {
        Boolean res = getNullableBooleanOption(key, defaultValue);
        return res != null ? res : defaultValue;
    }

    /**
     * Accepts the enum itself or an Integer code; codes fromIntValue does not recognise fall back
     * to the default.
     */
    public JalvibexLogLevel getLogLevelOption(final String key, final JalvibexLogLevel defaultLevel) {
        synchronized (this.options) {
            if (!this.options.containsKey(key)) {
                return defaultLevel;
            }

            Object obj = this.options.get(key);
            if (obj instanceof JalvibexLogLevel) {
                return (JalvibexLogLevel) obj;
            } else if (obj instanceof Integer) {
                JalvibexLogLevel logLevel = JalvibexLogLevel.fromIntValue((Integer) obj);

                if (logLevel != null) {
                    return logLevel;
                }
            }
        }

        return defaultLevel;
    }

    /**
     * Same rule as the log level option: the enum or a known Integer code, otherwise the default.
     */
    public IssueSeverity getSeverityOption(final String key, final IssueSeverity defaultSeverity) {
        synchronized (this.options) {
            if (!this.options.containsKey(key)) {
                return defaultSeverity;
            }

            Object obj = this.options.get(key);
            if (obj instanceof IssueSeverity) {
                return (IssueSeverity) obj;
            } else if (obj instanceof Integer) {
                IssueSeverity severity = IssueSeverity.fromIntValue((Integer) obj);
                if (severity != null) {
                    return severity;
                }
            }
        }

        return defaultSeverity;
    }

    public Boolean getNullableBooleanOption(String key, Boolean defaultValue) {
        synchronized (this.options) {
            return readBooleanOption(this.options, key, defaultValue);
        }
    }

    /**
     * Static so it can read any map. A null map, a missing key or a non-Boolean value such as the
     * string "true" all give the default.
     */
    public static Boolean readBooleanOption(Map<String, Object> options, String key, Boolean defaultValue) {
        if (options == null)
            return defaultValue;

        if (!options.containsKey(key))
            return defaultValue;

        if (options.get(key) instanceof Boolean)
            return (Boolean) options.get(key);

        return defaultValue;
    }

    /**
     * Only a String value counts; any other type gives the default.
     */
    public String getStringOption(String key, String defaultValue) {
        synchronized (this.options) {
            if (!this.options.containsKey(key))
                return defaultValue;

            if (this.options.get(key) instanceof String) {
                return (String) this.options.get(key);
            }
        }

        return defaultValue;
    }

    /**
     * The boxed default keeps the result non-null, so unboxing cannot throw.
     */
    public int getIntOption(String key, int defaultValue) {
        Integer res = getNullableIntOption(key, defaultValue);
        return res != null ? res : defaultValue;
    }

    /**
     * Only Integer is accepted: a Long 5L or a Double gives the default.
     */
    public Integer getNullableIntOption(String key, Integer defaultValue) {
        synchronized (this.options) {
            if (!this.options.containsKey(key))
                return defaultValue;

            if (this.options.get(key) instanceof Integer)
                return (Integer) this.options.get(key);
        }

        return defaultValue;
    }
}
