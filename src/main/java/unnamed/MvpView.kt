package unnamed

/**
 * A screen that a presenter drives.
 */
interface MvpView {
    fun showError(message: String) {}
}
