package unnamed

import android.app.Activity

/**
 * Counts started activities: the first start brings the app to the foreground, the last stop sends
 * it to the background, and each listener is told.
 */
class ForegroundTracker(private val listeners: List<AppStateListener>) : ActivityLifecycleCompat {
    private var started = 0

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
