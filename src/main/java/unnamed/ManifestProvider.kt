package unnamed

import unnamed.Single

interface ManifestProvider {
	/**
	 * Emits the account manifest for callers to share.
	 */
	fun manifest(): Single<AccountManifest>
}
