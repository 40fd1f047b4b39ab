/*
 * Keeps an account's records: account settings, a local unsynced state record, user settings, this
 * device's instance and email records. Each record is looked up under the manifest lock and, if
 * missing, created and stored on first access. The sync network layer is built lazily from
 * syncNetworkIO, but only once the local state is VERIFIED. Its request signer reads credentials
 * from the local state, and its relogin requests reach reloginEvents. On load, initializeRecords
 * creates the base records, stamps the device build number, drops duplicate emails and deactivates
 * device records left by other application ids. The record version is kept in the local state
 * record.
 */
package unnamed

import com.getkeepsafe.core.jvm.manifests.account.v2.io.SyncV2NetworkIO
import com.getkeepsafe.core.jvm.manifests.account.v2.models.LocalAccountState
import com.getkeepsafe.core.jvm.manifests.account.v2.records.EmailRecord
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import okhttp3.OkHttpClient

open class AccountManifest(private val store: RecordStore?,
                           private val httpClient: OkHttpClient,
                           private val syncLevel: Int,
                           private val packageName: String,
                           private val deviceDescription: String,
                           private val baseSyncUrl: String,
                           private val deviceIdProvider: () -> String)
    : V2Manifest() {

    override fun getStore() = store

    override fun getChangeListener() = syncNetworkIO as ChangeListener?

    private var cachedKey: String? = null
    /**
     * Stays null until the local state is VERIFIED; once built, it is reused for the life of this
     * manifest, because nothing here resets it.
     */
    private var networkIO: SyncV2NetworkIO? = null
    /**
     * A PublishRelay does not replay, so only subscribers already attached to reloginEvents see a
     * given relogin request.
     */
    private val reloginRelay: PublishRelay<Unit> = PublishRelay.create()

    val reloginEvents: Observable<Unit>
        get() = reloginRelay

    open val syncNetworkIO: SyncV2NetworkIO?
        get() {
            val localState = localAccountState
            // Both conditions are needed: the client is created once, and never before
            // verification, so unverified accounts get null.
            if (networkIO == null && localState.localState == LocalAccountState.VERIFIED) {
                networkIO = ManifestSyncNetworkIO(
                        this,
                        recordFactory,
                        MessagePackCodec,
                        SyncApiClient(
                                httpClient,
                                createCredentials(),
                                baseSyncUrl
                        )
                ).apply {
                    // Each relogin request (status 451) is forwarded to reloginRelay, so
                    // subscribers of reloginEvents see it.
                    getReloginRelay().subscribe(reloginRelay)
                }
            }
            return networkIO
        }

    /**
     * Each lambda takes the lock and reads the local state only when RequestSigner calls it, so a
     * later change to the auth token or key is seen without rebuilding the signer.
     */
    fun createCredentials(): RequestSigner {
        return RequestSigner(
                { synchronized(lock) { localAccountState.applicationId } },
                { synchronized(lock) { localAccountState.privateKey } },
                { synchronized(lock) { localAccountState.authToken } }
        )
    }

    /**************************************
     *                                    *
     *               RECORDS              *
     *                                    *
     ***************************************/
    val accountRecord: AccountSettingsRecord
        get() = synchronized(lock) {
            // A missing settings record is created, synced and stored, so later reads find the
            // same instance.
            get<AccountSettingsRecord>(AccountSettingsRecord.ID)
                ?: AccountSettingsRecord().also {
                    it.sync()
                    putRecord(it)
                }
        }

    val localAccountState: UnsyncedRecord
        get() = synchronized(lock) {
            // Unlike the other base records, the local state record is stored without sync(), and
            // it takes its device id from deviceIdProvider.
            get<UnsyncedRecord>("__unsynced_record")
                ?: UnsyncedRecord.create(deviceIdProvider.invoke()).also { putRecord(it) }
        }

    val settingsRecord: UserSettings
        get() = synchronized(lock) {
            get<UserSettings>("002")
                ?: UserSettings().also {
                    it.sync()
                    putRecord(it)
                }
        }

    val deviceRecord: DeviceInstance
        get() = synchronized(lock) {
            // cachedKey avoids a full scan. The cached record is reused only while it is still a
            // DeviceInstance with the current application id. For example, after the id changes
            // from A to B, the A record fails the check, the cache is cleared, and the scan either
            // finds B's record or creates one.
            val applicationId = localAccountState.applicationId
            cachedKey?.let {
                val record = get<Record>(it)
                if (record is DeviceInstance && record.applicationId == applicationId) {
                    return record
                }
            }
            cachedKey = null

            // records() skips deleted records, so a soft-deleted device instance is never
            // returned. The first match wins.
            val deviceRecord = records().ofType(DeviceInstance::class.java)
                    .filter { it.applicationId == applicationId }
                    .blockingFirst(null)
                    ?: DeviceInstance.create(localAccountState, syncLevel, packageName, deviceDescription).also {
                        putRecord(it)
                    }
            cachedKey = deviceRecord.id
            return deviceRecord
        }

    /**
     * The read runs inside beginUpdate/endUpdate. With no email records and createIfNecessary
     * true, a non-blank settings email such as "a@b" yields one new primary record. With
     * comparator null or at most one email, the list is returned unsorted.
     */
    fun getEmailRecords(createIfNecessary: Boolean = false, comparator: Comparator<EmailRecord>? = emailComparator): List<EmailRecord> = synchronized(lock) {
        beginUpdate(true, 10002)
        try {
            val emailRecords = records().ofType(EmailRecord::class.java)
                    .toList()
                    .blockingGet()
            // The settings email is read lazily, so settingsRecord is touched only when no email
            // records exist.
            val settingsEmail by lazy(LazyThreadSafetyMode.NONE) { settingsRecord.email }
            val emails = if (emailRecords.isEmpty()) {
                if (createIfNecessary && !settingsEmail.isBlank()) {
                    listOf(createEmailRecord(settingsEmail, true))
                } else {
                    emptyList()
                }
            } else emailRecords

            // For sorting
            if (comparator == null || emails.size <= 1)
                emails
            else emails.sortedWith(comparator)
        } finally {
            endUpdate()
        }
    }

    /**
     * Returns true only when a record was created. The duplicate check ignores case, and the first
     * email ever added becomes primary.
     */
    fun addEmail(email: String): Boolean = synchronized(lock) {
        beginUpdate(true, ChangeSet.REASON_UNKNOWN)
        try {
            if (findEmailRecord(email) == null) {
                val hadNoRecords = !records().any { it is EmailRecord }.blockingGet()
                createEmailRecord(email, hadNoRecords)
                return true
            } else false
        } finally {
            endUpdate()
        }
    }

    /**
     * Has no lock of its own; both callers already hold the lock inside an update.
     */
    private fun createEmailRecord(email: String, primary: Boolean): EmailRecord {
        val emailRecord = EmailRecord()
        emailRecord.sync()
        emailRecord.email = email
        if (primary) emailRecord.isPrimary = true
        putRecord(emailRecord)
        return emailRecord
    }

    /**
     * Matches the address ignoring case and returns the first match, or null when none exists.
     */
    fun findEmailRecord(email: String): EmailRecord? {
        return records().ofType(EmailRecord::class.java)
                .filter { it.email.equals(email, ignoreCase = true) }
                .blockingFirst(null)
    }

    /**************************************
     *                                    *
     *               VERSION              *
     *                                    *
     ***************************************/

    override var recordVersion: Long
        get() = localAccountState.manifestVersion
        set(value) {
            // The version lives in the local state record, so reading or writing it may create
            // that record.
            localAccountState.manifestVersion = value
        }

    /**************************************
     *                                    *
     *              INTERNAL              *
     *                                    *
     ***************************************/

    override fun onLoaded() {
        super.onLoaded()
        initializeRecords()
    }

    /**
     * The first two getters run only to create their records if missing. deviceRecord also creates
     * or finds this application's device instance before its build number is set.
     */
    fun initializeRecords() {
        // Create the base records if they are missing.
        accountRecord
        localAccountState
        deviceRecord.buildNumber = syncLevel

        // removeDuplicateEmails reads the list sorted by emailComparator, so among exact
        // duplicates the primary, verified, error-free record comes first and is kept.
        removeDuplicateEmails()
        clearStaleFlags()
    }

    companion object {
        /**
         * Builds a record for the given record type id.
         */
        val recordFactory: (Int) -> Record = {
            when (it) {
                98 -> UnsyncedRecord()
                6 -> DeviceInstance()
                5 -> EmailRecord()
                AccountSettingsRecord.ID_V2 -> AccountSettingsRecord()
                20 -> UserSettings()
                else -> {
                    // Unknown type ids are logged and kept as FallbackSyncRecord with their id
                    // rather than dropped.
                    LoggerHolder.logger?.logMessage("AccountManifest", "Unknown account record type $it")
                    FallbackSyncRecord(it)
                }
            }
        }

        /**
         * Since false sorts before true, primary, verified and error-free records come first, then
         * by address.
         */
        val emailComparator = compareBy<EmailRecord>(
                {!it.isPrimary},
                {!it.isVerified},
                {it.hasError},
                {it.email})
    }
}
