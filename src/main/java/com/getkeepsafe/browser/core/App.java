/*
 * Builds the app-wide services once at process start and exposes them through one static App
 * instance. onCreate runs in a fixed order: analytics tracker, crash reporting, the preferences
 * store, install tracking, tabs, URL recognizer, content blocker (lists loaded, then stored
 * category choices applied), a foreground listener, and finally analytics user properties. Each
 * service field is written once there, and its getter throws if read earlier. The content blocker
 * field must be assigned before configureBlockers runs, and the preferences store must be built
 * before the blocker preferences are read.
 */
package com.getkeepsafe.browser.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.getkeepsafe.browser.activity.PinActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AmplitudeEventCollector;
import unnamed.AppInstallChecker;
import unnamed.ContentBlocker;
import unnamed.ContentBlockerApi;
import unnamed.DefaultArgs;
import unnamed.EventCollector;
import unnamed.EventTracker;
import unnamed.ForegroundTracker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.KitManager;
import unnamed.RequestFilter;
import unnamed.RequestFilterImpl;
import unnamed.SharedPrefs;
import unnamed.TabManager;
import unnamed.TabManagerImpl;

public final class App extends Application {

    /**
     * Assigned at the start of onCreate; getInstance throws UninitializedPropertyAccessException
     * if called before that.
     */
    private static App instance;
    public static App getInstance() {
        App app = instance;
        if (app == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        return app;
    }

    /**
     * Returns the shared flag itself, so callers can read or set it atomically from any thread.
     */
    public static AtomicBoolean getAppReady() {
        return appReady;
    }

    /**
     * Kotlin-style companion whose members delegate to the static getters, so call sites can use
     * App.companion.getInstance().
     */
    public static final Companion companion = new Companion(null);
    /**
     * Starts true, and the background callback in onCreate sets it true again whenever the app
     * leaves the foreground.
     */
    private static AtomicBoolean appReady = new AtomicBoolean(true);

    /**
     * The four service fields below are assigned only in onCreate, and each getter throws
     * UninitializedPropertyAccessException while its field is still null.
     */
    private TabManager tabs;
    private RequestFilter urlRecognizer;
    private ContentBlockerApi contentBlocker;
    private EventTracker analytics;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultArgs marker) {
            this();
        }

        public final App getInstance() {
            return App.getInstance();
        }

        public final AtomicBoolean getAppReady() {
            return App.getAppReady();
        }
    }

    public final TabManager getTabs() {
        TabManager tabManager = this.tabs;
        if (tabManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabs");
        }
        return tabManager;
    }

    public final RequestFilter getUrlRecognizer() {
        RequestFilter requestFilter = this.urlRecognizer;
        if (requestFilter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("urlRecognizer");
        }
        return requestFilter;
    }

    public final ContentBlockerApi getContentBlocker() {
        ContentBlockerApi contentBlockerApi = this.contentBlocker;
        if (contentBlockerApi == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
        }
        return contentBlockerApi;
    }

    public final EventTracker getAnalytics() {
        EventTracker eventTracker = this.analytics;
        if (eventTracker == null) {
            Intrinsics.throwUninitializedPropertyAccessException("analytics");
        }
        return eventTracker;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        instance = this;
        // One collector array with a single Amplitude collector; the EventTracker forwards events
        // and properties to each collector in it.
        EventCollector[] collectors = new EventCollector[1];
        AmplitudeEventCollector.Factory factory = AmplitudeEventCollector.factory;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        collectors[0] = factory.create(applicationContext);
        this.analytics = new EventTracker(collectors);
        // Crash reporting is started with its core explicitly enabled (disabled(false)), together
        // with the Answers kit.
        KitManager.init(getApplicationContext(), new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build(), new Answers());
        // Opens the app's preferences store in mode 0 (private to the app) with the secure flag;
        // configureBlockers later reads and writes through SharedPrefs' static methods, so this
        // has to come first.
        new SharedPrefs.Builder().context(getApplicationContext()).mode(0).name("com.getkeepsafe.browser").secure(true).build();
        initAdjust();
        this.tabs = new TabManagerImpl();
        Context applicationContext2 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext2, "applicationContext");
        this.urlRecognizer = new RequestFilterImpl(applicationContext2);
        ContentBlocker contentBlocker2 = new ContentBlocker();
        Context applicationContext3 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext3, "applicationContext");
        // Lists are loaded before the blocker is published to the field, so any getContentBlocker
        // caller sees a blocker with its lists present.
        contentBlocker2.loadLists(applicationContext3);
        this.contentBlocker = contentBlocker2;
        configureBlockers();
        ForegroundTracker foregroundTracker = ForegroundTracker.INSTANCE;
        foregroundTracker.register(this);
        // Only the background transition has an effect; entering the foreground does nothing.
        foregroundTracker.setListener(new ForegroundTracker.Listener() {
            @Override
            public void onForeground() {
            }

            @Override
            public void onBackground() {
                App.companion.getAppReady().set(true);
            }
        });
        EventTracker eventTracker = this.analytics;
        if (eventTracker == null) {
            Intrinsics.throwUninitializedPropertyAccessException("analytics");
        }
        ContentBlockerApi contentBlockerApi = this.contentBlocker;
        if (contentBlockerApi == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
        }
        // Read after configureBlockers, so the property reflects the stored category choices
        // applied on this launch.
        eventTracker.setUserProperty("active_blockers", contentBlockerApi.getActiveCategories());
        EventTracker eventTracker2 = this.analytics;
        if (eventTracker2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("analytics");
        }
        // Three more user properties: whether a PIN exists, and whether each of two other apps is
        // installed on the device.
        eventTracker2.setUserProperty("pin_set", Boolean.valueOf(PinActivity.Companion.isPinSet()));
        EventTracker eventTracker3 = this.analytics;
        if (eventTracker3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("analytics");
        }
        Context applicationContext4 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext4, "applicationContext");
        eventTracker3.setUserProperty("photo_vault_installed", Boolean.valueOf(AppInstallChecker.isPhotoVaultInstalled(applicationContext4)));
        EventTracker eventTracker4 = this.analytics;
        if (eventTracker4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("analytics");
        }
        Context applicationContext5 = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext5, "applicationContext");
        eventTracker4.setUserProperty("vpn_installed", Boolean.valueOf(AppInstallChecker.isVpnInstalled(applicationContext5)));
    }

    /**
     * Applies the user's saved on/off choice for each of the four blocker categories to the
     * content blocker, seeding defaults on first launch.
     */
    private final void configureBlockers() {
        // First run: store the default state of each blocker category
        if (!SharedPrefs.getPrefs().contains(ContentBlocker.Companion.prefKeyForCategory("Advertising"))) {
            // Only the Advertising key is checked, so the defaults are written when that key is
            // absent: Advertising, Analytics and Social on, Content off.
            SharedPrefs.putBoolean(ContentBlocker.Companion.prefKeyForCategory("Advertising"), true);
            SharedPrefs.putBoolean(ContentBlocker.Companion.prefKeyForCategory("Analytics"), true);
            SharedPrefs.putBoolean(ContentBlocker.Companion.prefKeyForCategory("Social"), true);
            SharedPrefs.putBoolean(ContentBlocker.Companion.prefKeyForCategory("Content"), false);
        }
        // Only stored true values call setCategoryEnabled; a stored false leaves that category as
        // the blocker already has it. On first run this turns on three categories and skips
        // Content.
        if (SharedPrefs.getBoolean(ContentBlocker.Companion.prefKeyForCategory("Advertising"), false)) {
            ContentBlockerApi contentBlockerApi = this.contentBlocker;
            if (contentBlockerApi == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
            }
            contentBlockerApi.setCategoryEnabled("Advertising", true);
        }
        if (SharedPrefs.getBoolean(ContentBlocker.Companion.prefKeyForCategory("Analytics"), false)) {
            ContentBlockerApi contentBlockerApi2 = this.contentBlocker;
            if (contentBlockerApi2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
            }
            contentBlockerApi2.setCategoryEnabled("Analytics", true);
        }
        if (SharedPrefs.getBoolean(ContentBlocker.Companion.prefKeyForCategory("Social"), false)) {
            ContentBlockerApi contentBlockerApi3 = this.contentBlocker;
            if (contentBlockerApi3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
            }
            contentBlockerApi3.setCategoryEnabled("Social", true);
        }
        if (SharedPrefs.getBoolean(ContentBlocker.Companion.prefKeyForCategory("Content"), false)) {
            ContentBlockerApi contentBlockerApi4 = this.contentBlocker;
            if (contentBlockerApi4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentBlocker");
            }
            contentBlockerApi4.setCategoryEnabled("Content", true);
        }
    }

    private final void initAdjust() {
        LogLevel logLevel = LogLevel.SUPRESS;
        // Configures install tracking for the production environment with logging suppressed, then
        // starts it.
        AdjustConfig adjustConfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production", true);
        adjustConfig.setLogLevel(logLevel);
        Adjust.onCreate(adjustConfig);
        // Forwards every activity's resume and pause to Adjust so it can track sessions; the other
        // callbacks only null-check their activity.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(Activity activity) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(Activity activity) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
                Adjust.onResume();
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityPaused(Activity activity) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
                Adjust.onPause();
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStopped(Activity activity) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityDestroyed(Activity activity) {
                Intrinsics.checkParameterIsNotNull(activity, "activity");
            }
        });
    }
}
