package unnamed

/**
 * Interface for something interested in receiving Record changes to sync.
 *
 * @see RecordManifest
 */
interface ChangeListener {
    /**
     * Call back for changes in the changeSet. These changes may be to non-syncable records or
     * fields.
     */
    fun onChangeSet(changeSet: ChangeSet, immediate: Boolean)
}
