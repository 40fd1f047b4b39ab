/*
 * Declares a two-step login contract. The presenter validates an email and requests a code for it,
 * then validates and submits that code. The view shows progress for each step and the resulting
 * VPN permission.
 */
package unnamed

sealed interface LoginContracts {
    interface LoginView : MvpView {
        fun showCodeProgress()
        fun hideCodeProgress()
        fun codeRequestSuccess()

        fun showLoginProgress()
        fun hideLoginProgress()
        fun vpnNotAllowed()
        fun vpnAllowed()
    }

    interface LoginPresenter : MvpPresenter<LoginView> {
        fun setCodeRequested(requested: Boolean)
        fun isCodeRequested(): Boolean
        fun validateEmail(email: String): Boolean
        fun requestCode(email: String)

        fun validateCode(code: String): Boolean
        fun submitCode(code: String)
    }
}
