package unnamed

/**
 * A presenter whose view shows errors (ErrorView).
 */
interface Presenter<V : MvpView> : MvpPresenter<V>
