/*
 * Builds the one account manifest on an io thread. The manifest is stored in a MessagePack file
 * under the app's files directory; it is loaded, wired to forward its relogin events, and synced.
 * manifest() and start() share the same pipeline, so start only runs the work early, and a failure
 * there is just logged.
 */
package unnamed

import android.app.Application
import android.os.Build
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient

class ManifestProviderImpl(private val application: Application,
						   private val okHttpClient: OkHttpClient,
						   private val deviceId: String) : ManifestProvider {
	private val deviceIdProvider = { deviceId }
	private val reloginRelay = PublishRelay.create<Unit>()

	private val reloginEvents: Observable<Unit> = reloginRelay

	/**
	 * cache builds the manifest once, on the first subscription, and hands that one manifest to
	 * every later subscriber.
	 */
	private val manifestSingle = Observable
			.fromCallable {
				val result = AccountManifest(
						store = ManifestFileStore(
								fileDirectory = application.filesDir,
								fileName = "accountsv2.mpack",
								recordFactory = AccountManifest.recordFactory,
								converter = MessagePackCodec
						),
						httpClient = okHttpClient,
						syncLevel = 10403,
						packageName = "com.getkeepsafe.browser",
						deviceDescription = Build.PRODUCT,
						baseSyncUrl = System.getProperty("accounts.url", "https://accounts.example"),
						deviceIdProvider = deviceIdProvider
				)

				result.load()
				// The manifest's relogin events are republished through the relay, so
				// reloginEvents exists before the manifest does.
				result.reloginEvents.subscribe(reloginRelay)
				result.sync()
				result
			}
			.cache()
			.singleOrError()
			.subscribeOn(Schedulers.io())

	override fun manifest(): Single<AccountManifest> {
		return manifestSingle
	}

	override fun start() {
		manifestSingle.subscribe({}, { if (Logger.treeCount() > 0) Logger.e(it, "Error loading the account manifest") })
	}
}
