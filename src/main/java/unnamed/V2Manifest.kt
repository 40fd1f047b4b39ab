/*
 * Specialises RecordManifest for SyncRecord-only storage. Adding or putting any other record type
 * throws. Syncable records are soft-deleted through a flag. records() hides the flagged ones,
 * while allRecords still includes them. Each change to a versioned field raises the record's
 * clientVersion and, for managed records, marks it modified.
 */
package unnamed

import io.reactivex.Observable

abstract class V2Manifest : RecordManifest() {
    override fun removeRecord(record: Record?, notifyChange: Boolean): Unit = synchronized(lock) {
        // A null record, or one owned by another manifest, is ignored without notification.
        if (record == null || record.synchronizer !== this) {
            return
        }

        synchronized(lock) {
            // Syncable records are only flagged as deleted; anything else is detached directly.
            beginUpdate(notifyChange, ChangeSet.REASON_RECORD_REMOVED)
            try {
                // Syncable records stay attached with deleted set, so the deletion can sync; other
                // records are detached. Both kinds are then passed to markRecordDeleted.
                if (record is SyncRecord && record.isSyncable) {
                    record.deleted = true
                } else {
                    detach(record)
                }

                markRecordDeleted(record)
            } finally {
                endUpdate()
            }
        }
    }

    override fun records(): Observable<Record> = super.records().filter {
        it !is SyncRecord || !it.deleted
    }

    val allRecords: Observable<Record>
        get() = super.records()

    abstract var recordVersion: Long

    override fun putRecord(record: Record) {
        attach(record)
        super.putRecord(record)
    }

    override fun addRecord(record: Record) {
        attach(record)
        super.addRecord(record)
    }

    private fun attach(record: Record) {
        if (record !is SyncRecord) {
            throw IllegalArgumentException("Illegal record type for V2 manifest $record")
        }
    }

    override fun <T> recordFieldChange(record: Record?, key: Long, before: T?, after: T?) {
        super.recordFieldChange(record, key, before, after)

        // For example, a versioned change raises clientVersion from 3 to 4; unmanaged records keep
        // their modified flag.
        if (record is SyncRecord && SyncRecord.isVersionedKey(key)) {
            record.clientVersion++
            if (record.managed) {
                record.modified = true
            }
        }
    }
}
