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

    @JvmStatic fun d(t: Throwable?) = Timber.d(t)

    // A message, or a format string with its arguments, optionally after a Throwable.
    @JvmStatic fun log(t: Throwable?, fmt: String, vararg args: Any?) = Timber.d(t, fmt, *args)
    @JvmStatic fun e(t: Throwable?, fmt: String, vararg args: Any?) = Timber.e(t, fmt, *args)
    @JvmStatic fun d(fmt: String, vararg args: Any?) = Timber.d(fmt, *args)
    @JvmStatic fun debug(fmt: String, vararg args: Any?) = Timber.d(fmt, *args)
    @JvmStatic fun log(fmt: String, vararg args: Any?) = Timber.d(fmt, *args)
    @JvmStatic fun i(fmt: String, vararg args: Any?) = Timber.i(fmt, *args)
    @JvmStatic fun info(fmt: String, vararg args: Any?) = Timber.i(fmt, *args)
    @JvmStatic fun info(t: Throwable?, fmt: String, vararg args: Any?) = Timber.i(t, fmt, *args)
    @JvmStatic fun w(fmt: String, vararg args: Any?) = Timber.w(fmt, *args)
    @JvmStatic fun w(t: Throwable?, fmt: String, vararg args: Any?) = Timber.w(t, fmt, *args)
    @JvmStatic fun warn(fmt: String, vararg args: Any?) = Timber.w(fmt, *args)
    @JvmStatic fun warn(t: Throwable?, fmt: String, vararg args: Any?) = Timber.w(t, fmt, *args)
    @JvmStatic fun warning(fmt: String, vararg args: Any?) = Timber.w(fmt, *args)
    @JvmStatic fun warning(t: Throwable?, fmt: String, vararg args: Any?) = Timber.w(t, fmt, *args)
    @JvmStatic fun e(fmt: String, vararg args: Any?) = Timber.e(fmt, *args)
    @JvmStatic fun error(fmt: String, vararg args: Any?) = Timber.e(fmt, *args)
    @JvmStatic fun error(t: Throwable?, fmt: String, vararg args: Any?) = Timber.e(t, fmt, *args)
    @JvmStatic fun exception(t: Throwable?, fmt: String, vararg args: Any?) = Timber.e(t, fmt, *args)
}
