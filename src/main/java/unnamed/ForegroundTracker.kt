package unnamed

import android.app.Activity
import android.app.Application

/**
 * Counts started activities: the first start brings the app to the foreground, the last stop sends
 * it to the background, and each listener is told.
 */
object ForegroundTracker : ActivityLifecycleCompat {
    private val listeners = mutableListOf<AppStateListener>()
    private var started = 0

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) {
            listeners.forEach { it.onForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) {
            listeners.forEach { it.onBackground() }
        }
    }
}
