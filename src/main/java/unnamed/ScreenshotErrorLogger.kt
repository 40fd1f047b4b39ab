package unnamed

/**
 * Screenshot error handler; hands the throwable to bsj.a without rethrowing.
 */
internal object ScreenshotErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        bsj.a(it)
    }
}
