/*
 * Implements the account contract using the manifest's local state for ids and the public key,
 * calls the account API on the io scheduler, and writes the returned token and tracking id back
 * into that state. Sign-up and login both pass the Response through successChecker before reading
 * its body. Both then discard the value, so callers see only completion or an error.
 */
package unnamed

import android.os.Build
import com.amplitude.api.DeviceInfo
import com.getkeepsafe.core.jvm.manifests.account.v2.models.SignInState
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AccountServiceImpl(private val accountApi: AccountApi,
						 private val manifestService: ManifestService,
						 private val deviceInfo: DeviceInfo) : AccountService {
	/**
	 * The manifest and its local state are read once, at construction, and every method below
	 * reuses them.
	 */
	private val accountManifest = manifestService.accountManifest()
	private val localState = accountManifest.localAccountState

	override fun signupAnonymously(deviceId: String?): Completable {
		return accountApi
				.signup(localState.applicationId,
						PemEncoder.toPem(localState.publicKey),
						localState.deviceId,
						"",
						"com.getkeepsafe.browser",
						Build.MODEL,
						deviceInfo.getLanguage(),
						true,
						deviceInfo.getCountry(),
						"android",
						6)
				.map(ResponseTransformers.successChecker())
				.map { completeSignIn(accountManifest, it.body()?.token ?: "", it.body()?.tracking_id ?: "") }
				.ignoreElements()
				.subscribeOn(Schedulers.io())
	}

	override fun isVerified(): Boolean = localState.isVerified()

	override fun addEmail(email: String): Single<Boolean> {
		return Single.fromCallable {
			// Drop blank email records before adding the new address
			accountManifest.getEmailRecords()
					.filter { it.email.isBlank() }
					.forEach { accountManifest.removeRecord(it) }

			// The result is captured before refresh() so that the Single emits the outcome of the
			// add, after the service has re-read the manifest.
			val result = accountManifest.addEmail(email)
			manifestService.refresh()
			result
		}.subscribeOn(Schedulers.io())
	}

	override fun requestAccess(email: String): Completable {
		// This is set as soon as the method is called, before anything subscribes. The state is
		// therefore pending login even if the returned Completable is never subscribed or the
		// request fails.
		localState.signInState = SignInState.PENDING_LOGIN
		return accountApi.requestAccess(
				localState.applicationId,
				PemEncoder.toPem(localState.publicKey),
				localState.deviceId,
				email,
				"com.getkeepsafe.browser",
				Build.MODEL,
				deviceInfo.getLanguage(),
				"android",
				6)
				.map(ResponseTransformers.successChecker())
				.ignoreElements()
				.subscribeOn(Schedulers.io())
	}

	override fun login(code: String): Completable {
		return accountApi
				.login(accountManifest.localAccountState.applicationId, code, 6)
				.map(ResponseTransformers.successChecker())
				.map { completeSignIn(accountManifest, it.body()?.token ?: "", it.body()?.tracking_id ?: "") }
				.ignoreElements()
				.subscribeOn(Schedulers.io())
	}

	private fun completeSignIn(manifest: AccountManifest, token: String, trackingId: String) {
		manifest.localAccountState.completeSignIn(token, trackingId)
	}
}
