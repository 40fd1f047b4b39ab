package unnamed

import io.reactivex.Single

interface ManifestProvider {
	/**
	 * Emits the account manifest for callers to share.
	 */
	fun manifest(): Single<AccountManifest>
}
