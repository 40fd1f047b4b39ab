package unnamed

import timber.log.Timber

/**
 * Screenshot error handler; hands the throwable to Timber.e without rethrowing.
 */
internal object ScreenshotErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
