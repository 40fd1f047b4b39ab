/*
 * Tracks, for one record, each modified field id as a Change holding the value before the first
 * edit and the latest value. putChange merges repeated edits of a field and drops any entry that
 * returns to its starting value. pruneUnsyncable trims fields missing from the record's syncable
 * values.
 */
package unnamed

import java.util.HashMap

class RecordChange(val record: Record) {

    /**
     * Map of field id to a Change object for fields that have been modified.
     */
    val changes: MutableMap<Long, Change<*>> = HashMap()

    fun putChange(fieldId: Long, originalValue: Any?, newValue: Any?) {
        val change = changes[fieldId]
        var origin = originalValue
        // A field edited before keeps its first old value: editing 1→2 and then 2→3 stores 1→3,
        // and a further edit back to 1 removes the entry.
        if (change != null) {
            origin = change.oldValue
        }
        if (origin == newValue) {
            changes.remove(fieldId)
            return
        }
        changes[fieldId] = Change(origin, newValue)
    }

    fun copy(): RecordChange {
        val copy = RecordChange(record)
        // Only the map is new; the Change objects and the record are shared with the original.
        copy.changes.putAll(changes)
        return copy
    }

    fun pruneUnsyncable() {
        // Any field id not returned as a key by getValues(true, true) is removed.
        val syncableFields = record.getValues(true, true)
        changes.entries.removeAll { !syncableFields.containsKey(it.key) }
    }

    override fun toString(): String {
        return "<RecordChange record=${record.id}, changes=$changes>"
    }

    /**
     * Before &amp; after values of a field that has been changed.
     */
    class Change<out T>(val oldValue: T?, private val newValue: T?) {

        override fun toString(): String {
            return "<Change $oldValue -> $newValue>"
        }

        override fun equals(other: Any?): Boolean {
            if (other is Change<*> &&
                    oldValue == other.oldValue &&
                    newValue == other.newValue) {
                return true
            }
            // Falls back to identity equality, so Change objects with differing values are
            // unequal.
            return super.equals(other)
        }

        override fun hashCode(): Int {
            var result = oldValue?.hashCode() ?: 0
            result = 31 * result + (newValue?.hashCode() ?: 0)
            return result
        }
    }
}
