/*
 * Overrides the store, listener and record hooks with empty bodies, and contains always answers
 * false. Records put, added, changed or removed are therefore neither tracked nor required to
 * happen inside an update.
 */
package unnamed

/**
 * [RecordManifest] that doesn't actually do anything.
 */
object NoOpRecordManifest : RecordManifest() {
    override fun getChangeListener(): ChangeListener? = null

    override fun getStore(): RecordStore? = null

    override fun sync(changeSet: ChangeSet, immediate: Boolean) {
    }

    override fun persist() {
    }

    override fun contains(recordId: String): Boolean {
        return false
    }

    override fun putRecord(record: Record) {
    }

    override fun addRecord(record: Record) {
    }

    override fun <T> recordFieldChange(record: Record?, fieldId: Long,
                                       originalValue: T?, newValue: T?) {
    }

    override fun markRecordDeleted(record: Record?) {
    }

    override fun removeRecord(record: Record?, immediate: Boolean) {
    }
}
