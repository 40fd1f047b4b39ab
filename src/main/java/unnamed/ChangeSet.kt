package unnamed

import java.util.Collections
import java.util.HashMap
import java.util.HashSet

/**
 * A set of changes to the record model, handed to a [ChangeListener].
 */
class ChangeSet {

    /**
     * Modifications are keyed by record id, while additions and deletions are keyed by the record
     * object itself.
     */
    private val modifications = HashMap<String, RecordChange>()
    private val additions = HashSet<Record>()
    private val deletions = HashSet<Record>()
    private var reason: Int = REASON_UNKNOWN

    constructor(reason: Int = REASON_UNKNOWN) {
        this.reason = reason
    }

    fun setReason(reason: Int) {
        this.reason = reason
    }

    fun isEmpty(): Boolean {
        return modifications.isEmpty() && additions.isEmpty() && deletions.isEmpty()
    }

    fun isDeleted(record: Record): Boolean {
        return deletions.contains(record)
    }

    fun isAdded(record: Record): Boolean {
        return additions.contains(record)
    }

    /**
     * Marks a record as deleted.
     *
     * Any addition or modification of the record in the same changeset is dropped.
     * @param record the record that was just deleted.
     */

    fun addDeletion(record: Record) {
        // An addition followed by a deletion in the same set leaves only the deletion.
        additions.remove(record)
        modifications.remove(record.id)
        deletions.add(record)
    }

    /**
     * Adds a new record to the changeset.
     *
     * Any deletion or modification of the record in the same changeset is dropped.
     */

    fun addAddition(record: Record) {
        additions.add(record)
        modifications.remove(record.id)
        deletions.remove(record)
    }

    /**
     * Marks a field as changed in the changeset.
     *
     * If the field already has a change, its original value is kept and the new value is updated,
     * otherwise this is put in as a new change. A change back to the original value is dropped.
     * Records added or deleted in this changeset are ignored.
     * @param record the record being modified.
     * @param fieldId the id of the field being modified.
     * @param originalValue the original value of the field as it currently is.
     * @param newValue the new value to write to the field.
     */

    fun <T> addChange(record: Record, fieldId: Long,
                      originalValue: T?, newValue: T?) {
        // Added and deleted records are reported whole, so their field edits are not tracked.
        if (isAdded(record) || isDeleted(record)) {
            return
        }
        var change = modifications[record.id]
        if (change == null) {
            change = RecordChange(record)
            modifications[record.id] = change
        }
        change.putChange(fieldId, originalValue, newValue)
        // If putChange removed the last field because it changed back, the record entry goes too,
        // so isEmpty stays accurate.
        if (change.changes.isEmpty()) {
            modifications.remove(record.id)
        }
    }

    fun getAdditions(): Set<Record> {
        return Collections.unmodifiableSet(additions)
    }

    fun getDeletions(): Set<Record> {
        return Collections.unmodifiableSet(deletions)
    }

    fun getModifications(): Collection<RecordChange> {
        // Unlike the other getters, this returns the map's live values view, which reflects later
        // changes.
        return modifications.values
    }

    /**
     * Records are shared, but each RecordChange is copied, so pruning the copy leaves this set's
     * field maps intact.
     */
    fun copy(): ChangeSet {
        return ChangeSet().apply {
            additions.addAll(this@ChangeSet.additions)
            deletions.addAll(this@ChangeSet.deletions)
            reason = this@ChangeSet.reason
            for (entry in this@ChangeSet.modifications.entries) {
                modifications[entry.key] = entry.value.copy()
            }
        }
    }

    fun clear() {
        additions.clear()
        deletions.clear()
        modifications.clear()
    }

    /**
     * Drops non-syncable records and fields. A change to a non-syncable record survives only if it
     * still holds field -32; for example, a change with only fields 2 and 5 on such a record is
     * removed.
     */
    fun prune() {
        additions.removeAll { !it.isSyncable }
        deletions.removeAll { !it.isSyncable }
        for (change in modifications.values) {
            change.pruneUnsyncable()
        }
        modifications.entries.removeAll { (_, change) ->
            change.changes.isEmpty() ||
                    !change.record.isSyncable &&
                    !change.changes.containsKey(-32L)
        }
    }

    override fun toString(): String {
        return "<ChangeSet reason=$reason, additions=$additions, deletions=$deletions, " +
                "changes=$modifications>"
    }

    companion object {
        /**
         * Reason codes start at 10000.
         */
        const val REASON_UNKNOWN = 10000
        const val REASON_MANIFEST_LOAD = 10001
        const val REASON_RECORD_ADDED = 10002
        const val REASON_RECORD_REMOVED = 10003
    }
}
