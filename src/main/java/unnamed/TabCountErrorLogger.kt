package unnamed

import timber.log.Timber

/**
 * Tab-count stream error handler; the throwable goes to Timber.e, never rethrown.
 */
internal object TabCountErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        Timber.e(it)
    }
}
