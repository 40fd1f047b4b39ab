/*
 * Pairs a view that shows progress and VPN allowed or refused results with a presenter offering
 * continueAnonymously.
 */
package unnamed

sealed interface AnonymousContracts {
    interface AnonymousView : MvpView {
        fun showAnonymousProgress()
        fun hideAnonymousProgress()
        fun vpnNotAllowed()
        fun vpnAllowed()
    }

    interface AnonymousPresenter : MvpPresenter<AnonymousView> {
        fun continueAnonymously()
    }
}
