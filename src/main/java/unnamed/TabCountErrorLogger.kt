package unnamed

/**
 * Tab-count stream error handler; the throwable goes to bsj.a, never rethrown.
 */
internal object TabCountErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        bsj.a(it)
    }
}
