package unnamed

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.rxkotlin.toObservable
import java.util.concurrent.ConcurrentHashMap

/**
 * Helper for CRUD operations on records.
 *
 * Holds all records by id, and allows you to
 * perform create, delete and update operations on records.
 *
 * Records are persisted through [getStore] if it returns a store, and changes are handed to
 * [getChangeListener].
 */
abstract class RecordManifest {

    /**
     * Guards load, persist, sync, removal and insertion. The nested synchronized blocks are
     * allowed because JVM monitors are reentrant.
     */
    val lock = Any()

    /**
     * A concurrent map lets get, contains and records read without taking the lock.
     */
    private val recordsById = ConcurrentHashMap<String, Record>()
    private var loaded = false
    private var dirty = false

    protected open fun onLoaded() {

    }

    private val recordAddedRelay = PublishRelay.create<Record>().toSerialized()
    private val recordModifiedRelay = PublishRelay.create<RecordChange>().toSerialized()
    private val recordRemovedRelay = PublishRelay.create<Record>().toSerialized()

    /**
     * Gets a change listener that is notified of synchronizable changes to the model.
     */
    abstract fun getChangeListener(): ChangeListener?

    /**
     * Gets the store records are loaded from and saved to, or null if records are not persisted.
     */
    abstract fun getStore(): RecordStore?

    private var updateDepth: Int = 0

    /**
     * Loads the manifest from persistent storage.
     *
     * This is a no-op if there is no persistence store.
     */
    fun load() {
        synchronized(lock) {
            // Without a store this returns before loaded is set, so repeated calls are allowed.
            val store = getStore() ?: return
            check(!loaded) { "Manifest.load called more than once" }
            check(recordsById.isEmpty()) { "Manifest.load called on non-empty manifest" }
            loaded = true
            val recordsLoaded = store.load()
            synchronized(lock) {
                // Loaded records are attached without being recorded as additions. The set stays
                // empty unless onLoaded records changes, and sync runs only if dirty was already
                // set.
                beginUpdate(false, ChangeSet.REASON_MANIFEST_LOAD)
                try {
                    for (record in recordsLoaded) {
                        attach(record)
                    }
                    onLoaded()
                } finally {
                    endUpdate()
                }
            }
            // Discard changes still pending from an outer update
            currentChanges?.clear()
        }
    }

    /**
     * Persist the current state of the Manifest to the Store.
     *
     * This is a no-op if there is no persistence store.
     */
    open fun persist() {
        synchronized(lock) {
            val store = getStore() ?: return
            // Saves during an update are skipped; endUpdate calls persist once the outermost
            // update ends.
            if (!isUpdating()) {
                store.save(recordsById.values)
            }
        }
    }

    /**
     * Syncs the manifest to the initialized change listeners.
     *
     * The listener is not called while updating or if there is none; the dirty flag is cleared
     * either way.
     */
    open fun sync(changeSet: ChangeSet = ChangeSet(), immediate: Boolean = true) {
        synchronized(lock) {
            val listener = getChangeListener()
            if (!isUpdating() && listener != null) {
                listener.onChangeSet(changeSet, immediate)
            }
            // Cleared even when the listener is skipped or missing.
            dirty = false
        }
    }

    fun isUpdating(): Boolean {
        return updateDepth > 0
    }

    open operator fun contains(recordId: String): Boolean {
        return recordsById.containsKey(recordId)
    }

    operator fun contains(record: Record): Boolean {
        return contains(record.id)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Record> get(recordId: String?): T? {
        if (recordId == null) {
            return null
        }
        val record = recordsById[recordId]
        // Unchecked cast: asking for the wrong T fails with ClassCastException at the caller's use
        // site, not here.
        return record as T?
    }

    open fun records(): Observable<Record> = recordsById.values.toObservable()

    open fun putRecord(record: Record) {
        // Syncable records mark the manifest dirty so the listener is told. addRecord never marks
        // it dirty.
        insertRecord(record, record.isSyncable)
    }

    open fun addRecord(record: Record) {
        insertRecord(record, false)
    }

    open fun removeRecord(record: Record?, immediate: Boolean = true) {
        synchronized(lock) {
            // Identity check: a record attached to another manifest is ignored.
            if (record == null || record.synchronizer !== this) {
                // Not attached to this manifest
                return
            }
            synchronized(lock) {
                beginUpdate(immediate, ChangeSet.REASON_RECORD_REMOVED)
                try {
                    detach(record)
                    markRecordDeleted(record)
                } finally {
                    endUpdate()
                }
            }
        }
    }

    open fun observeAdded(): Flowable<Record> {
        return recordAddedRelay.toFlowable(BackpressureStrategy.BUFFER)
    }

    open fun observeModified(): Flowable<RecordChange> {
        return recordModifiedRelay.toFlowable(BackpressureStrategy.BUFFER)
    }

    open fun <T> recordFieldChange(record: Record?, fieldId: Long,
                                   originalValue: T?, newValue: T?) {
        if (record == null) {
            return
        }
        // Field changes must happen between beginUpdate and endUpdate.
        if (currentChanges == null) {
            throw RuntimeException("Modified a record outside of an update call")
        }
        // Special case for id change
        if (fieldId == 1L && originalValue is String) {
            recordsById.remove(originalValue)
            recordsById[newValue as String] = record
        }
        currentChanges!!.addChange(record, fieldId, originalValue, newValue)
    }

    open fun markRecordDeleted(record: Record?) {
        if (record == null) {
            return
        }
        if (currentChanges == null) {
            throw RuntimeException("Modified a record outside of an update call")
        }
        currentChanges!!.addDeletion(record)
    }

    /**
     * Updates nest. Only the outermost call creates the ChangeSet, so its reason is kept and inner
     * reasons are ignored.
     */
    fun beginUpdate(markDirty: Boolean, reason: Int) {
        // Dirty manifest to sync next time
        if (markDirty) {
            dirty = true
        }
        updateDepth++
        if (currentChanges == null) {
            currentChanges = ChangeSet(reason)
        }
    }

    fun endUpdate() {
        updateDepth--
        val changes = currentChanges
        if (updateDepth == 0 && changes != null) {
            // The set is detached before persist and sync, whose isUpdating checks now pass
            // because the depth is zero.
            currentChanges = null
            if (changes.isEmpty()) {
                // An empty set skips persisting, syncing and emitting, and dirty stays set until a
                // later sync.
                return
            }
            // Persist changes to the store.
            persist()
            // Notify listener (post persist)
            if (dirty) {
                // The listener gets a copy, so anything it does to it cannot affect what the
                // relays emit.
                sync(changes.copy(), true)
            }
            changes.getAdditions().toObservable().subscribe(recordAddedRelay)
            changes.getModifications().toObservable().subscribe(recordModifiedRelay)
            changes.getDeletions().toObservable().subscribe(recordRemovedRelay)
        }
    }

    private fun insertRecord(record: Record, immediate: Boolean) {
        synchronized(lock) {
            // A record whose id is already present is silently ignored.
            if (contains(record)) {
                return
            }
            synchronized(lock) {
                beginUpdate(immediate, ChangeSet.REASON_RECORD_ADDED)
                try {
                    attach(record)
                    // Recorded only after attach, so the record is in recordsById when the update
                    // ends.
                    currentChanges!!.addAddition(record)
                } finally {
                    endUpdate()
                }
            }
        }
    }

    private fun attach(record: Record) {
        recordsById[record.id] = record
        record.synchronizer = this
    }

    protected fun detach(record: Record) {
        recordsById.remove(record.id)
        record.resetSynchronizer()
    }

    private var currentChanges: ChangeSet? = null
}
