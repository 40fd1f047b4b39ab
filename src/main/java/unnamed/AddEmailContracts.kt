package unnamed

/**
 * Contracts for adding an email to an anonymous account; the view then goes on to the VPN.
 */
sealed interface AddEmailContracts {
    interface View : MvpView {
        fun showAddEmailProgress()
        fun hideAddEmailProgress()
        fun startVpnConnection()
    }

    interface Presenter : MvpPresenter<View> {
        fun validateEmail(email: String): Boolean
        fun addEmail(email: String)
    }
}
