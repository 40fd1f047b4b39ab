package unnamed

/**
 * A screen whose presenter reports failures to it as text.
 */
interface ErrorView : MvpView
