package unnamed

/**
 * Groups the VPN view and presenter so each side depends only on these interfaces.
 */
interface VpnContract {
    /**
     * View interface for VPN
     */
    interface VpnView : MvpView {
        fun showVpnConnecting()
        fun showVpnConnected()
        fun showVpnConnectionError()
        fun showPermissionError()
    }

    /**
     * Presenter interface for VPN
     */
    interface VpnPresenter : MvpPresenter<VpnContract.VpnView> {
        fun connectVpn()
    }
}
