package unnamed

import io.reactivex.Single

interface ManifestProvider {
	/**
	 * Emits the account manifest for callers to share.
	 */
	fun manifest(): Single<AccountManifest>

	/**
	 * Loads the manifest from storage and starts its sync in the background, ahead of the first
	 * caller of [manifest].
	 */
	fun start()
}
