package unnamed

import timber.log.Timber

/**
 * The app's log calls, handed to Timber. Callers check [treeCount] (or its other names) before
 * building a message, so nothing is formatted while no tree is planted.
 */
object Logger {
    @JvmStatic fun treeCount(): Int = Timber.treeCount()
    @JvmStatic fun loggerCount(): Int = treeCount()
    @JvmStatic fun count(): Int = treeCount()
    @JvmStatic fun level(): Int = treeCount()

    @JvmStatic fun log(t: Throwable?, message: String) = Timber.d(t, message)
    @JvmStatic fun log(message: String) = Timber.d(message)
    @JvmStatic fun d(t: Throwable?) = Timber.d(t)
    @JvmStatic fun d(message: String) = Timber.d(message)
    @JvmStatic fun e(t: Throwable?, message: String) = Timber.e(t, message)
    @JvmStatic fun error(t: Throwable?, message: String) = Timber.e(t, message)
    @JvmStatic fun warn(t: Throwable?, message: String) = Timber.w(t, message)
}
