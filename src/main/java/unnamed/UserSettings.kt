/*
 * Holds per-user settings as a syncable record with tag 20 and the fixed id "002". It covers
 * email, timezone, language, several feature toggles, a sharing name, VPN keys per provider and a
 * nullable cohort. When initId runs, it fills timezone and language from the JVM defaults after
 * the base id setup.
 */
package unnamed

import java.util.Locale
import java.util.TimeZone

public class UserSettings : SyncRecord(ID, true) {
    private var retainServerData: Boolean by BooleanProperty(FieldArgs(this, RETAIN_SERVER_DATA_FIELD, true, false, false), true)
    public var email: String by StringDelegate(FieldArgs(this, EMAIL_FIELD, true, false, false), "")
    public var timezone: Int by IntField(FieldArgs(this, TIMEZONE_FIELD, true, false, false), 0) // UTC offset in seconds
    public var language: String by StringDelegate(FieldArgs(this, LANGUAGE_FIELD, true, false, false), "")
    private var cloudSyncEnabled: Boolean by BooleanProperty(FieldArgs(this, CLOUD_SYNC_ENABLED_FIELD, true, false, false), true)
    private var fakePinSyncEnabled: Boolean by BooleanProperty(FieldArgs(this, FAKE_PIN_SYNC_ENABLED_FIELD, true, false, false), false)
    private var spaceSaverEnabled: Boolean by BooleanProperty(FieldArgs(this, SPACE_SAVING_ENABLED_FIELD, true, false, false), true)
    private var vaultSharingName: String by StringDelegate(FieldArgs(this, VAULT_SHARING_NAME_FIELD, true, false, false), "")
    /**
     * The stored value is cast unchecked to Map<Long, String>, with an empty map as the default.
     */
    public val vpnKeysByProvider: Map<Long, String> by DefaultValueField(FieldArgs(this, VPN_KEY_FIELD, false, false, false), emptyMap<Long, String>()) { it as Map<Long, String> }
    private val retentionCohort: Int? by NullableDelegate(FieldArgs(this, RETENTION_COHORT_FIELD, false, true, false), DefaultTemplates.intConverter)

    /**
     * Provider key 1 is treated as the default; this returns null when no key is stored under it.
     */
    public fun getDefaultVpnKey(): String? = vpnKeysByProvider[1L]

    override fun generateId(): String = "002"

    override fun initId() {
        super.initId()
        // getOffset includes any daylight saving in force at this moment; for example, an offset
        // of 19800000 ms becomes 19800 seconds, and integer division drops any sub-second
        // remainder.
        timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
        language = Locale.getDefault().language
    }

    public companion object {
        private const val ID: Int = 20

        private const val RETAIN_SERVER_DATA_FIELD: Long = 5
        private const val EMAIL_FIELD: Long = 12
        private const val TIMEZONE_FIELD: Long = 13
        private const val LANGUAGE_FIELD: Long = 14
        private const val CLOUD_SYNC_ENABLED_FIELD: Long = 16
        private const val FAKE_PIN_SYNC_ENABLED_FIELD: Long = 17
        private const val SPACE_SAVING_ENABLED_FIELD: Long = 18
        private const val VAULT_SHARING_NAME_FIELD: Long = 32
        private const val VPN_KEY_FIELD: Long = 50
        private const val RETENTION_COHORT_FIELD: Long = 100
    }
}
