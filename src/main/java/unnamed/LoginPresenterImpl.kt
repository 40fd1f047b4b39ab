/*
 * Runs a two-step sign-in: requestCode asks accountService to send a code, and submitCode logs in
 * with it. A completed login refreshes manifestService and chains into its credentials stream,
 * then its VPN-allowed stream, which ends in vpnAllowed or vpnNotAllowed on the view. One-shot
 * requests sit in a CompositeDisposable, while each stream has its own SerialDisposable, and
 * onDetach releases all three.
 */
package unnamed

import android.content.res.Resources
import android.util.Patterns
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.network.ApiException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.subscribeBy
import unnamed.LoginContracts.LoginPresenter
import unnamed.LoginContracts.LoginView

class LoginPresenterImpl(
    view: LoginView?,
    private val resources: Resources = App.appModule.resources,
    private val accountService: AccountService = App.serviceModule.accountService,
    private val manifestService: ManifestService = App.serviceModule.manifestService,
    private val analytics: Analytics = App.analyticsModule.analytics
) : LoginPresenter {

    /**
     * requestCode sets this before the call is made and only a code-request error clears it;
     * onDetach leaves it as it is.
     */
    private var codeRequested: Boolean = false

    var view: LoginView? = view
        private set

    private val disposables = CompositeDisposable()

    /**
     * Holds only the latest credentials subscription, and setting a new one disposes the old one,
     * so repeated submissions don't stack listeners.
     */
    private val credentialsDisposable = SerialDisposable()

    private val vpnAllowedDisposable = SerialDisposable()

    override fun onAttach(view: LoginView?) {
        this.view = view
    }

    override fun setCodeRequested(value: Boolean) {
        codeRequested = value
    }

    override fun isCodeRequested(): Boolean = codeRequested

    /**
     * The whole string must match Patterns.EMAIL_ADDRESS. For example, an empty string fails at
     * once and shows the account email error.
     */
    override fun validateEmail(email: String): Boolean {
        // Check for empty or not perfectly matching email
        return if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            true
        } else {
            view?.showError(resources.getString(R.string.account_error_email))
            false
        }
    }

    override fun requestCode(email: String) {
        view?.showCodeProgress()
        // Set before the request finishes, so isCodeRequested reports true while the request is in
        // flight.
        setCodeRequested(true)
        disposables.add(accountService.requestAccess(email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::onCodeRequestError, onComplete = ::onCodeRequestSent))
    }

    /**
     * Resets codeRequested so no pending code is reported. It then shows the server's errorMessage
     * for an ApiException, or the generic error for anything else.
     */
    private fun onCodeRequestError(throwable: Throwable) {
        setCodeRequested(false)
        if (throwable is ApiException) {
            view?.showError(throwable.errorMessage)
        } else {
            view?.showError(resources.getString(R.string.error_generic))
        }
        view?.hideCodeProgress()
        analytics.trackEvent(
            "AUTH_ERROR",
            "type" to "login_request_code",
            "error" to throwable.message
        )
    }

    private fun onCodeRequestSent() {
        view?.codeRequestSuccess()
    }

    /**
     * Accepts any code of at least four characters: "123" fails with the code error, while "1234"
     * passes, and the content itself is not checked.
     */
    override fun validateCode(code: String): Boolean {
        // Check for empty or too short code
        return if (code.isNotEmpty() && code.length >= 4) {
            true
        } else {
            view?.showError(resources.getString(R.string.account_error_code))
            false
        }
    }

    /**
     * Login progress stays visible after completion, until onVpnState or one of the stream error
     * handlers hides it.
     */
    override fun submitCode(code: String) {
        view?.showLoginProgress()

        disposables.add(accountService.login(code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::onCodeSubmissionError, onComplete = ::onCodeSubmitted))
    }

    private fun onCodeSubmissionError(throwable: Throwable) {
        // For an ApiException, 403 maps to account not found, 400 to an invalid code and 406 to an
        // expired code. A 500, or any error that is not an ApiException, falls back to the generic
        // error.
        val errorMessage: String = when (throwable) {
            is ApiException -> when (throwable.statusCode) {
                403 -> resources.getString(R.string.account_error_account_not_found)
                400 -> resources.getString(R.string.account_error_code_invalid)
                406 -> resources.getString(R.string.account_error_code_expired)
                else -> resources.getString(R.string.error_generic)
            }
            else -> resources.getString(R.string.error_generic)
        }
        view?.showError(errorMessage)
        view?.hideLoginProgress()
        // A null throwable.message is written as "null" by Kotlin's string concatenation.
        analytics.trackEvent(
            "AUTH_ERROR",
            "type" to "login_submit_code",
            "error" to (throwable.message + ", user message: $errorMessage")
        )
    }

    private fun onCodeSubmitted() {
        // The refresh starts before the credentials subscription, and set() disposes any listener
        // left over from an earlier submission.
        manifestService.refresh()

        credentialsDisposable.set(manifestService.vpnCredentials()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::onVpnCredentialError, onNext = ::onVpnCredential))
    }

    /**
     * Like onVpnStateError, this hides the login progress that would otherwise stay visible until
     * onVpnState.
     */
    private fun onVpnCredentialError(throwable: Throwable) {
        if (Logger.loggerCount() > 0) {
            Logger.log(throwable, "Error in getting VPN credentials")
        }
        view?.showError(resources.getString(R.string.error_generic))
        view?.hideLoginProgress()
    }

    /**
     * Runs once per emission. Empty credentials are only logged and leave the login progress
     * showing.
     */
    private fun onVpnCredential(credentials: VpnCredentials) {
        if (Logger.loggerCount() > 0) {
            Logger.log(null, "VPN Credential: ${if (credentials.isEmpty()) "empty" else "received"}")
        }
        // Check whether the VPN is allowed for this user
        if (!credentials.isEmpty()) {
            // Each non-empty credential emission replaces the previous subscription.
            vpnAllowedDisposable.set(manifestService.vpnAllowed()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = ::onVpnStateError, onNext = ::onVpnState))
            // Reads the current user details without waiting, and reports NONE if the value or any
            // step in the chain is null.
            val accountStatus = manifestService.userDetails().value?.rawAccountStatus?.toPlan()?.name ?: "NONE"
            analytics.trackEvent(
                "AUTH_SUCCESS",
                "type" to "login",
                "user_status" to accountStatus
            )
        }
    }

    private fun onVpnStateError(throwable: Throwable) {
        if (Logger.loggerCount() > 0) {
            Logger.log(throwable, "Error in getting if VPN is enabled")
        }
        view?.showError(resources.getString(R.string.error_generic))
        view?.hideLoginProgress()
    }

    /**
     * Hides progress before telling the view the result; any later emission repeats this.
     */
    private fun onVpnState(allowed: Boolean) {
        if (Logger.loggerCount() > 0) {
            Logger.log(null, "VPN Status: $allowed")
        }
        view?.hideLoginProgress()
        if (allowed) {
            view?.vpnAllowed()
        } else {
            view?.vpnNotAllowed()
        }
    }

    /**
     * set(null) disposes each stream's current subscription. The view reference is kept, so both
     * progress indicators can still be hidden.
     */
    override fun onDetach() {
        disposables.clear()
        credentialsDisposable.set(null)
        vpnAllowedDisposable.set(null)
        view?.hideCodeProgress()
        view?.hideLoginProgress()
    }
}
