/*
 * Describes one installation as a syncable record with tag 6. It holds the application id, public
 * key, device id, description, build, country and package name as keyed fields. The companion's
 * create builds an instance: it makes a blank record, calls sync(), then copies identity data from
 * an UnsyncedRecord and fills the rest from its arguments and the default locale. Every field key
 * here is above 3, so SyncRecord.isVersionedKey treats each one as a data field.
 */
package unnamed

import java.util.Locale

public class DeviceInstance : SyncRecord(ID, true) {
    public var applicationId: String by StringDelegate(FieldArgs(this, ID_FIELD, true, false, false), "")
    public var publicKey: String by StringDelegate(FieldArgs(this, PUBLIC_KEY_FIELD, true, false, false), "")
    public var active: Boolean by BooleanProperty(FieldArgs(this, ACTIVE_FIELD, true, false, false), true)
    public var deviceId: String by StringDelegate(FieldArgs(this, DEVICE_ID_FIELD, true, false, false), "")
    private var platform: Int by IntField(FieldArgs(this, PLATFORM_FIELD, true, false, false), 2)
    public var deviceDescription: String by StringDelegate(FieldArgs(this, DEVICE_DESCRIPTION_FIELD, true, false, false), "")
    public var buildNumber: Int by IntField(FieldArgs(this, BUILD_NUMBER_FIELD, true, false, false), 0)
    public var country: String by StringDelegate(FieldArgs(this, COUNTRY_FIELD, true, false, false), "")
    public var packageName: String by StringDelegate(FieldArgs(this, PACKAGE_NAME_FIELD, true, false, false), "")
    private var unmanagedItemCount: Int by IntField(FieldArgs(this, UNMANAGED_ITEM_COUNT_FIELD, true, false, false), 0)
    private var spaceSavedItemCount: Int by IntField(FieldArgs(this, SPACE_SAVED_ITEM_COUNT_FIELD, true, false, false), 0)
    private var spaceSavedItemSize: Long by LongDelegate(FieldArgs(this, SPACE_SAVED_ITEM_SIZE_FIELD, true, false, false), 0)

    public companion object {
        private const val ID: Int = 6

        private const val ID_FIELD: Long = 10
        private const val PUBLIC_KEY_FIELD: Long = 11
        private const val ACTIVE_FIELD: Long = 12
        private const val DEVICE_ID_FIELD: Long = 13
        private const val PLATFORM_FIELD: Long = 14
        private const val DEVICE_DESCRIPTION_FIELD: Long = 15
        private const val BUILD_NUMBER_FIELD: Long = 16
        private const val COUNTRY_FIELD: Long = 17
        private const val PACKAGE_NAME_FIELD: Long = 22
        private const val UNMANAGED_ITEM_COUNT_FIELD: Long = 26
        private const val SPACE_SAVED_ITEM_COUNT_FIELD: Long = 28
        private const val SPACE_SAVED_ITEM_SIZE_FIELD: Long = 29

        public fun create(
            dataRecord: UnsyncedRecord,
            buildNumber: Int,
            packageName: String,
            deviceDescription: String,
        ): DeviceInstance {
            val instance = DeviceInstance()
            // sync() runs on the empty instance before any field is set, so all of the assignments
            // below happen after it.
            instance.sync()

            instance.applicationId = dataRecord.applicationId
            // The key is stored as the text that PemEncoder.toPem returns for
            // dataRecord.publicKey, not as the raw key object.
            instance.publicKey = PemEncoder.toPem(dataRecord.publicKey)
            instance.active = true

            instance.deviceId = dataRecord.deviceId
            instance.deviceDescription = deviceDescription
            instance.buildNumber = buildNumber
            // Country comes from the JVM default locale at creation time, not from dataRecord, so
            // it reflects the running process; the elvis keeps the stored value a non-null String.
            instance.country = Locale.getDefault().country ?: ""
            instance.packageName = packageName

            return instance
        }
    }
}
