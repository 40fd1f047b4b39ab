/*
 * Drives the anonymous sign-up screen as a chain of steps. A completed sign-up refreshes the
 * manifest and watches VPN credentials. The first non-empty credentials start a watch on whether
 * VPN is allowed, and each value from that watch hides progress and tells the view which way to
 * go. An error at any stage shows a message and hides progress, and sign-up and credential errors
 * are also tracked. All subscriptions sit in one CompositeDisposable, and their callbacks run on
 * the main thread.
 */
package unnamed

import android.content.res.Resources
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.network.ApiException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import unnamed.AnonymousContracts.AnonymousPresenter
import unnamed.AnonymousContracts.AnonymousView

class AnonymousPresenterImpl(view: AnonymousView?,
							 private val resources: Resources = App.appModule.resources,
							 private val accountService: AccountService = App.serviceModule.accountService,
							 private val manifestService: ManifestService = App.serviceModule.manifestService,
							 private val analytics: Analytics = App.analyticsModule.analytics) : AnonymousPresenter {
	var view: AnonymousView? = view
		private set

	private val disposables = CompositeDisposable()

	private var vpnStateDisposable: Disposable? = null

	override fun onAttach(view: AnonymousView?) {
		this.view = view
	}

	override fun onStart() {
		// Clearing disposes any sign-up or VPN watch still running from an earlier start, so its
		// callbacks no longer reach the view.
		disposables.clear()
	}

	override fun continueAnonymously() {
		view?.showAnonymousProgress()
		disposables.add(accountService.signupAnonymously()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeBy(onError = { onAnonymousError(it) }, onComplete = { onAnonymousCompleted() }))
	}

	private fun onAnonymousError(e: Throwable) {
		if (e is ApiException) {
			view?.showError(e.errorMessage)
		} else {
			view?.showError(resources.getString(R.string.error_generic))
		}

		view?.hideAnonymousProgress()
		analytics.trackEvent("AUTH_ERROR", "type" to "signup_anonymous", "error" to e.message)
	}

	private fun onAnonymousCompleted() {
		manifestService.refresh()
		// takeUntil passes on every emission, including the first non-empty one, and then
		// completes. Empty credentials are therefore observed until real ones arrive.
		disposables.add(manifestService.vpnCredentials()
				.takeUntil { !it.isEmpty() }
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeBy(onError = { onVpnCredentialError(it) }, onNext = { onVpnCredential(it) }))
	}

	private fun onVpnCredentialError(e: Throwable) {
		if (Logger.treeCount() > 0) {
			Logger.log(e, "Error in getting VPN credentials")
		}

		view?.showError(resources.getString(R.string.error_generic))
		view?.hideAnonymousProgress()
		analytics.trackEvent("AUTH_ERROR", "type" to "signup_anonymous", "error" to e.message)
	}

	private fun onVpnCredential(credentials: VpnCredentials) {
		if (Logger.treeCount() > 0) {
			Logger.log(null, "VPN Credential received, empty: " + credentials.isEmpty())
		}

		// The first non-empty emission replaces any earlier vpnAllowed subscription and sends one
		// AUTH_SUCCESS event.
		if (!credentials.isEmpty()) {
			// Removing the earlier subscription from the composite also disposes it, so only one
			// vpnAllowed watch delivers to the view.
			vpnStateDisposable?.let { disposables.remove(it) }
			vpnStateDisposable = manifestService.vpnAllowed()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeBy(onError = { onVpnStateError(it) }, onNext = { onVpnState(it) })
			disposables.add(vpnStateDisposable!!)

			val userDetails = manifestService.userDetails().value
			// Falls back to "NONE" when the subject holds no user details yet or the status maps
			// to no plan.
			val plan = userDetails?.rawAccountStatus?.toPlan()?.name ?: "NONE"

			analytics.trackEvent("AUTH_SUCCESS", "type" to "signup_anonymous", "user_status" to plan)
		}
	}

	private fun onVpnStateError(e: Throwable) {
		if (Logger.treeCount() > 0) {
			Logger.log(e, "Error in getting if VPN is enabled")
		}

		view?.showError(resources.getString(R.string.error_generic))
		view?.hideAnonymousProgress()
	}

	private fun onVpnState(isVpnEnabled: Boolean) {
		if (Logger.treeCount() > 0) {
			Logger.log(null, "VPN Status: " + isVpnEnabled)
		}

		view?.hideAnonymousProgress()

		if (isVpnEnabled) {
			view?.vpnAllowed()
		} else {
			view?.vpnNotAllowed()
		}
	}
}
