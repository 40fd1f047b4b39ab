/*
 * At process start this sets up crash reporting, builds the shared module graph into companion
 * fields, starts the account service and foreground tracking, configures Adjust attribution and
 * records startup analytics. The steps in onCreate must run in their written order, because
 * startServices and trackStartupStats read the lateinit companion fields that initModules assigns.
 * Other classes, such as PinMvpActivity, read those companion fields as global state. Five seconds
 * after start, a one-shot timer records the session count on the main thread.
 */
package com.getkeepsafe.browser.common.core

import android.app.Activity
import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.browser.BrowserActivity
import java.util.concurrent.TimeUnit
import unnamed.ActivityLifecycleCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AnalyticsModule
import unnamed.Analytics
import unnamed.AppModule
import io.reactivex.functions.Consumer
import io.fabric.sdk.android.Fabric
import com.github.ajalt.reprint.core.Reprint
import unnamed.LaunchOptions
import unnamed.NetworkModule
import io.reactivex.Observable
import unnamed.PaymentModule
import io.reactivex.schedulers.Schedulers
import unnamed.ServiceModule
import unnamed.DrariRoManager
import unnamed.ForegroundTracker
import unnamed.VpnModule
import unnamed.isKiiSafeInstalled
import unnamed.isVpnInstalled

class App : Application() {
    /**
     * Reordering these calls so that a companion field is read before initModules sets it throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        initCrashlytics()
        initModules()
        startServices()
        initAdjust()
        trackStartupStats()
    }

    private fun initCrashlytics() {
        // The Crashlytics core is built with reporting enabled, and it is registered together with
        // Answers in a single Fabric.with call.
        val crashlytics = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build()

        Fabric.with(
                this,
                crashlytics,
                Answers())
    }

    private fun initModules() {
        // These launch options are handed to the DrariRoManager builder as its state storage, and
        // the manager is then wrapped by VpnModule.
        val options = LaunchOptions.Builder()
                .setRequestCode(R.mipmap.ic_launcher)
                .setActivityClass(BrowserActivity::class.java)
                .setIconRes(R.string.app_name)
                .setFlags(R.drawable.ic_vpn_status)
                .setAutoStart(true)
                .build()

        val drariRoSdk: DrariRoManager = DrariRoManager.Builder(this, "YOUR_DRARIRO_CLIENT_ID")
                .setStateStorage(options)
                .build()

        Reprint.initialize(this)

        // appModule is built first because the analytics, network and payment modules take it, and
        // serviceModule is built last because it takes all of them. Only three modules are kept in
        // companion fields; the rest can be reached only through serviceModule.
        appModule = AppModule(this)
        analyticsModule = AnalyticsModule(appModule)
        val networkModule = NetworkModule(appModule)
        val vpnModule = VpnModule(drariRoSdk)
        val paymentModule = PaymentModule(appModule)
        serviceModule = ServiceModule(appModule, analyticsModule, networkModule, vpnModule, paymentModule)
    }

    private fun startServices() {
        serviceModule.accountRepository.start()
        // ForegroundTracker is given the listeners from serviceModule, so activity lifecycle
        // changes reach them for every activity from here on.
        registerActivityLifecycleCallbacks(ForegroundTracker(serviceModule.appStateListeners))
    }

    private fun initAdjust() {
        val appToken = "YOUR_ADJUST_APP_TOKEN"
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        // The final true allows the SUPRESS log level set on the next line to take effect.
        val config = AdjustConfig(this, appToken, environment, true)
        config.setLogLevel(LogLevel.SUPRESS)

        Adjust.onCreate(config)

        // These callbacks forward each activity's pause and resume to Adjust, which it needs to
        // track sessions.
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private fun trackStartupStats() {
        val tracker = analyticsModule.analytics

        // associateWith maps each enabled category to true, so categories [ads, trackers] become
        // {ads=true, trackers=true}. An empty list sends an empty map.
        tracker.trackEvent("active_blockers",
                serviceModule.contentBlocker.getEnabledCategories().associateWith { true })

        tracker.setUserProperty("pin_set", serviceModule.lockService.isPinEnabled())
        tracker.setUserProperty("fingerprint_set", serviceModule.lockService.isFingerprintEnabled())
        tracker.setUserProperty("fingerprint_sensor", serviceModule.lockService.isFingerprintAvailable())
        tracker.setUserProperty("pin_timeout", serviceModule.lockService.isPinTimeoutEnabled())
        tracker.setUserProperty("photo_vault_installed", isKiiSafeInstalled(this))
        tracker.setUserProperty("vpn_installed", isVpnInstalled(this))

        tracker.setUserProperty("days_since_install", serviceModule.userSessionService.daysSinceInstall())

        // The timer emits 0L once after five seconds. SessionCountConsumer ignores that value and
        // reads the current count on the main thread.
        Observable
                .timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SessionCountConsumer(tracker))
    }

    /**
     * Only pause and resume are overridden here.
     */
    internal class AdjustLifecycleCallbacks : ActivityLifecycleCompat {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }
    }

    /**
     * The value from the timer is ignored. The count always comes from serviceModule.userSessionService.
     */
    internal class SessionCountConsumer<T>(private val analytics: Analytics) : Consumer<T> {
        override fun accept(l: T) {
            // The timer emits Long, so this cast succeeds for the only use shown.
            recordSessionCount(l as Long?)
        }

        /**
         * The count comes from the companion serviceModule, which needs initModules to have run.
         */
        fun recordSessionCount(l: Long?) {
            analytics.setUserProperty("total_app_sessions",
                    serviceModule.userSessionService.sessionCount())
        }
    }

    /**
     * Reading any of these fields before initModules assigns them throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var appModule: AppModule
        lateinit var analyticsModule: AnalyticsModule
        lateinit var serviceModule: ServiceModule
    }
}
