/*
 * Extends the sync network IO so that, once a sync completes, duplicate emails are removed from
 * the manifest.
 */
package unnamed

import com.getkeepsafe.core.jvm.manifests.account.v2.io.SyncV2NetworkIO

class ManifestSyncNetworkIO(
        manifest: AccountManifest,
        recordFactory: (opCode: Int) -> Record,
        converter: RecordCodec,
        api: SyncApiClient
) : SyncV2NetworkIO(manifest, recordFactory, converter, api) {
    /**
     * The base completion handling runs first. The cleanup is skipped when the manifest is not an
     * AccountManifest.
     */
    override fun onSyncComplete() {
        super.onSyncComplete()

        (getManifest() as? AccountManifest)?.removeDuplicateEmails()
    }
}
