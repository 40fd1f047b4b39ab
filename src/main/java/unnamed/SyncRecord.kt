package unnamed

public abstract class SyncRecord : Record {
    /**
     * A new record starts at client version 1 and server version 0.
     */
    internal var clientVersion: Long by LongDelegate(FieldArgs(this, VERSION_FIELD, false, false, false), 1L)
    internal var serverVersion: Long by LongDelegate(FieldArgs(this, SERVER_VERSION_FIELD, false, false, false), 0L)
    internal var deleted: Boolean by BooleanProperty(FieldArgs(this, DELETE_FIELD, false, false, false), false)
    internal var managed: Boolean by BooleanProperty(FieldArgs(this, MANAGED_FIELD, false, false, false), false)
    internal var modified: Boolean by BooleanProperty(FieldArgs(this, MODIFIED_FIELD, false, false, false), false)

    public constructor(tag: Int, syncable: Boolean) : super(tag, syncable)

    public companion object {
        private const val VERSION_FIELD: Long = 0
        private const val SERVER_VERSION_FIELD: Long = 2
        private const val DELETE_FIELD: Long = 3
        // These ids are negative, apart from the positive ids subclasses use.
        private const val MANAGED_FIELD: Long = -31
        private const val MODIFIED_FIELD: Long = -30

        // Versions below 3 are rejected: 2 gives false, 3 gives true.
        public fun isSupportedVersion(version: Long): Boolean = version >= 3

        // Keys 0 to 3 are sync bookkeeping (versions, id, deleted) and negative keys are local
        // flags; only the record's own data fields count as a new client version.
        internal fun isVersionedKey(key: Long): Boolean = key > DELETE_FIELD
    }
}
