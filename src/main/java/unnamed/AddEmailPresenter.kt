/*
 * Validates an email and sends it to accountService, reporting progress, errors and the next step
 * to a nullable view that onAttach replaces. Every view call is null-safe, so results that arrive
 * with no view attached are dropped. Pending requests are held in one CompositeDisposable that
 * onDetach clears.
 */
package unnamed

import android.content.res.Resources
import android.util.Patterns
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * An [AddEmailContracts.Presenter] that adds a provided email to the user's account manifest.
 */
class AddEmailPresenter(
    view: AddEmailContracts.View?,
    private val resources: Resources = App.appModule.resources,
    private val accountService: AccountService = App.serviceModule.accountService)
    : AddEmailContracts.Presenter {

    var view: AddEmailContracts.View? = view
        private set

    private val disposables = CompositeDisposable()

    override fun onAttach(view: AddEmailContracts.View?) {
        this.view = view
    }

    override fun validateEmail(email: String): Boolean {
        // Check for empty or not perfectly matching email
        return if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            true
        } else {
            view?.showError(resources.getString(R.string.account_error_email))
            false
        }
    }

    override fun addEmail(email: String) {
        view?.showAddEmailProgress()

        if (Logger.loggerCount() > 0) {
            Logger.log(null, "Adding email to account manifest")
        }
        // Results move to the main thread before the callbacks touch the view. The subscription is
        // kept so that onDetach can cancel it.
        disposables.add(accountService.addEmail(email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::onAddEmailError, onSuccess = ::onAddEmailSuccess))
    }

    private fun onAddEmailError(throwable: Throwable) {
        if (Logger.loggerCount() > 0) {
            Logger.log(throwable, "Error adding email to Account Manifest")
        }
        view?.showError(resources.getString(R.string.error_generic))
        view?.hideAddEmailProgress()
    }

    /**
     * Both outcomes, added or already present, go on to startVpnConnection; addResult only changes
     * the log line.
     */
    private fun onAddEmailSuccess(addResult: Boolean) {
        if (addResult) {
            if (Logger.loggerCount() > 0) {
                Logger.log(null, "Email added to account manifest")
            }
        } else {
            if (Logger.loggerCount() > 0) {
                Logger.log(null, "Email was not added to account manifest, email already existing")
            }
        }
        view?.startVpnConnection()
    }

    /**
     * clear() disposes pending requests but leaves the container usable, so the presenter can take
     * new requests after another attach.
     */
    override fun onDetach() {
        disposables.clear()
        view?.hideAddEmailProgress()
    }
}
