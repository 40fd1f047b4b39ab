package unnamed

import com.getkeepsafe.core.jvm.manifests.account.v2.models.AccountStatus
import java.util.concurrent.TimeUnit

class AccountSettingsRecord : SyncRecord(ID_V2, syncable = true) {
    /**
     * The account's creation date in seconds. May be -1.
     */
    val accountCreationDateSeconds: Long by LongDelegate(FieldArgs(this, 5, false, false, false), -1L)

    /**
     * Account status value.
     */
    var accountStatus: AccountStatus by IntProperty<AccountStatus>(FieldArgs(this, 11, false, true, false),
                              { AccountStatus.fromValue(it) }, { it.value }, AccountStatus.BASIC.value)

    /**
     * Features included in the user's account
     */
    var accountFeatures: List<Int> by DefaultValueField(FieldArgs(this, 7, false, false, false), basicFeatures, DefaultTemplates.intListConverter)
        private set

    /**
     * The user's primary manifest sync quota.
     */
    val primaryManifestSyncQuota: Int by IntField(FieldArgs(this, 8, false, false, false), 200)

    /**
     * A per-account tracking identifier. May be "".
     */
    val trackingId: String by StringDelegate(FieldArgs(this, 9, false, false, false), "")

    /**
     * The user's secondary manifest sync quota.
     */
    val secondaryManifestSyncQuota: Int by IntField(FieldArgs(this, 10, false, false, false), 200)

    /**
     * Whether the user has a pending payment or not.
     */
    var hasPendingPayment: Boolean by BooleanProperty(FieldArgs(this, 20, true, false, false), false)
        private set

    /**
     * The time the user's premium subscription expires, in seconds. May be 0, in which case no
     * expiration is known.
     */
    val premiumExpirationSeconds: Long by LongDelegate(FieldArgs(this, 22, true, false, false), 0L)

    /**
     * Whether the user has seen their premium expiration or not.
     */
    var seenPremiumExpiration: Boolean by BooleanProperty(FieldArgs(this, 23, true, false, false), false)

    /**
     * Email the premium subscription is shared with.
     */
    var sharedPremiumEmail: String by ObjectDelegate(FieldArgs(this, 25, false, true, false), DefaultTemplates.stringConverter)

    fun setPremiumPending(pending: Boolean) {
        val manifest = synchronizer
        // Runs under the owning manifest's lock as one update, so both fields change together.
        synchronized(manifest.lock) {
            manifest.beginUpdate(true, 10000)
            try {
                // Only accounts that are not paid yet get flagged as pending.
                if (!accountStatus.isPaid()) {
                    hasPendingPayment = pending
                }
                accountFeatures = if (pending) premiumFeatures else basicFeatures
            } finally {
                manifest.endUpdate()
            }
        }
    }

    fun getDaysUntilPremiumExpiration(): Long? {
        // Zero means no expiration is known.
        if (premiumExpirationSeconds == 0L) {
            return null
        }

        // The extra 12 hours round a partial day to the nearest whole day.
        val seconds = premiumExpirationSeconds - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.HOURS.toSeconds(12)
        return TimeUnit.SECONDS.toDays(seconds)
    }

    /**
     * The record is looked up by this string id, while ID_V2 is its numeric type id.
     */
    override fun generateId(): String = ID

    companion object {
        const val ID = "001"
        const val ID_V2: Int = 1

        /**
         * Default feature list, also set when the pending payment is cleared.
         */
        private val basicFeatures = listOf<Int>(1, 7, 11)
        private val premiumFeatures = listOf<Int>(
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 19, 20)

        private val trialFeatures = listOf<Int>(
                12
        )
    }
}
