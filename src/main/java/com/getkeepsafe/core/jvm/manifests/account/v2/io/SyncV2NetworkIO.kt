/*
 * Two-way sync of a V2Manifest's records with a server. A change set reaching onChangeSet starts
 * at most one sync at a time. collectSyncPayload turns every syncable record into a map keyed by
 * number (0 client version, 1 id, 2 server version, 3 deleted, 4 type), and the encoded bytes go
 * to sendUserLog on the io scheduler. handleSyncResponse decodes the reply and merges it into the
 * manifest under its lock. When the merge shows local changes the server has not seen, a private
 * RetrySync error makes the stream rebuild the payload and send again, and a 451 reply is pushed
 * to the relogin relay.
 */
package com.getkeepsafe.core.jvm.manifests.account.v2.io

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

import unnamed.ChangeListener
import unnamed.ChangeSet
import unnamed.LoggerHolder
import unnamed.Record
import unnamed.RecordCodec
import unnamed.SyncApiClient
import unnamed.SyncRecord
import unnamed.V2Manifest

open class SyncV2NetworkIO(manifest: V2Manifest,
                           recordFactory: (Int) -> Record,
                           private val converter: RecordCodec,
                           private val api: SyncApiClient) : ChangeListener {
    private val manifest: V2Manifest
    private val recordFactory: (Int) -> Record

    /**
     * Non-null while a sync is in flight; onChangeSet starts nothing until it is cleared.
     */
    private var syncDisposable: Observable<Unit>? = null
    /**
     * Fires once per 451 response; callers listen through getReloginRelay.
     */
    private val reloginRelay: PublishRelay<Unit> = PublishRelay.create()

    init {
        this.manifest = manifest
        this.recordFactory = recordFactory
    }

    protected fun getManifest(): V2Manifest {
        return manifest
    }

    fun getReloginRelay(): Observable<Unit> {
        return reloginRelay
    }

    @Synchronized
    override fun onChangeSet(changes: ChangeSet, force: Boolean) {
        // Change sets arriving while a sync runs are dropped, not queued.
        if (syncDisposable == null) {
            val disposable = startSync(changes)
            // Subscribing here starts the request through publish and refCount; any error other
            // than RetrySync ends up in this logger.
            disposable?.subscribe({}, { err ->
                LoggerHolder.logger?.logError(err, TAG, "error during account sync")
            })
            syncDisposable = disposable
        }
    }

    @Synchronized
    private fun clearSyncDisposable() {
        // Called from doOnTerminate, so completion or failure lets the next change set start a
        // sync.
        syncDisposable = null
    }

    private fun startSync(changes: ChangeSet): Observable<Unit>? {
        // A non-empty set is pruned and skipped if nothing survives it; an empty set passed in
        // still syncs.
        if(!changes.isEmpty()) {
            changes.prune()
            if (changes.isEmpty()) {
                return null
            }
        }

        val params = collectSyncPayload()
        val force = params.first
        val payload = params.second
        var bytes = converter.encode(payload)
        // The deferred request reads bytes and ver at each subscribe, so the values rebuilt on
        // retry are the ones sent. Example: if no record needs sync, version 0 is sent; otherwise
        // the manifest's recordVersion is sent.
        var ver = if (force) manifest.recordVersion else 0L
        // RetrySync from handleSyncResponse resubscribes with bytes and version rebuilt from the
        // merged manifest. Any other error ends the stream and is logged.
        return Observable.defer { api.sendUserLog(bytes, ver) }
                .subscribeOn(Schedulers.io())
                .map(this::handleSyncResponse)
                .retry { _, err ->
                    if (err is RetrySync) {
                        val next = collectSyncPayload()
                        bytes = converter.encode(next.second)
                        ver = if (next.first) manifest.recordVersion else 0L
                    }
                    // Only RetrySync resubscribes, with no limit on how many times.
                    err is RetrySync
                }
                .doOnTerminate { this.clearSyncDisposable() }
                .publish()
                .refCount()
    }

    fun collectSyncPayload(): Pair<Boolean, Map<String, Map<Long, Any?>>> {
        // Every syncable record goes into the map; needsSync only decides the force flag. Example:
        // record A unchanged and record B modified give (true, {A, B}). blockingGet blocks the
        // calling thread until the fold ends.
        return manifest.allRecords
                .ofType(SyncRecord::class.java)
                .filter { r -> r.isSyncable }
                .reduce(false to HashMap<String, Map<Long, Any?>>(), { acc, record ->
                    var (force, rmap) = acc
                    val needsSync = shouldSyncRecord(record)
                    force = force || needsSync
                    rmap.put(record.id, buildRecordValues(record))
                    force to rmap
                })
                .blockingGet()
    }

    private fun shouldSyncRecord(record: SyncRecord): Boolean {
        // Example: a managed, unmodified, undeleted record needs sync only while its serverVersion
        // is 0.
        return record.deleted || record.modified || !record.managed
                || record.managed && record.serverVersion == 0L
    }

    private fun buildRecordValues(record: SyncRecord): Map<Long, Any?> {
        val values = hashMapOf<Long, Any?>(0L to record.clientVersion,
                1L to record.id,
                2L to record.serverVersion)
        // Deleted records get key 3, modified or unmanaged ones add their own values, and any
        // other record sends only keys 0 to 2.
        when {
        // tombstoned record: only the version, id and deleted fields are sent
            record.deleted -> values[3L] = true

        // modified or non-managed record: fill all fields
            record.modified || !record.managed -> values.putAll(record.getValues(true))
        }
        return values
    }

    fun handleSyncResponse(response: Response<ByteArray>) {
        if (response.isSuccessful()) {
            var list : List<Map<Long, Any?>>
            try {
                // A decode failure is logged and returns normally, so the stream ends without a
                // retry and the version header is never read.
                list = converter.decode(response.body()!!)
            }catch(e: Exception) {
                LoggerHolder.logger?.logError(e, TAG, "Error deserializing data")
                return
            }

            val retry = mergeServerData(list)

            // A missing or non-positive header leaves recordVersion as is; a non-numeric one
            // throws and ends the sync as a logged error.
            val xver = response.headers().get("X-Manifest-Version")?.toLong() ?: 0L
            if (xver > 0L) {
                manifest.recordVersion = xver
            }

            if (retry) {
                // Thrown after recordVersion is updated, so the resend carries the new version.
                throw RetrySync()
            }
        } else if(response.code() == 304) {
            LoggerHolder.logger?.logMessage(TAG, "Sync returned 304 Not Modified")
        } else {
            LoggerHolder.logger?.logMessage(TAG,"Sync failed with status code ${response.code()}: ${response.body()}")
            if(response.code() == 451) {
                // Only 451 is signalled; other failures are just logged.
                reloginRelay.accept(Unit)
            }
        }
    }

    private fun createRecord(item: Map<Long, Any?>): Record? {
        try {
            // Key 4 holds the type; a missing or non-numeric value lands in the catch and the item
            // is skipped.
            val type = (item[4L] as Number).toInt()
            return recordFactory(type)
        } catch (e: Exception) {
            LoggerHolder.logger?.logMessage(TAG, "Error parsing record type: $e")
            return null
        }

    }

    fun mergeServerData(serverData: List<Map<Long, Any?>>): Boolean {
        var resync = false
        synchronized(manifest.lock) {
            // Paired with endUpdate in finally, so the update ends even if merging throws.
            manifest.beginUpdate(false, 10010)
            try {
                // Tombstones wait until all updates and creations are done.
                val deleted = arrayListOf<Map<Long, Any?>>()
                for (item in serverData) {
                  // Items without a string id are skipped.
                  val id = item[1L] as? String ?: continue
                    if(item.containsKey(3L)) {
                        deleted.add(item)
                    } else {
                        val record = manifest.get<SyncRecord>(id)
                        if (record != null) {
                            LoggerHolder.logger?.logMessage(TAG, "merge: ${if(item.size > 3) "updated" else "unchanged"} $record with values $item")
                            if(applyServerValues(record, item)) {
                                LoggerHolder.logger?.logMessage(TAG, "merge: updating record triggers sync")
                                resync = true
                            }
                            // Set to 1 after every merge of an existing record, whether or not a
                            // resync was flagged.
                            record.clientVersion = 1L
                        } else {
                            val rec = createRecord(item)
                            if (rec != null) {
                                if (rec is SyncRecord) {
                                    rec.id = id
                                    // Marked modified first; applyServerValues may clear it, and
                                    // its resync result is ignored for new records.
                                    rec.modified = true
                                    applyServerValues(rec, item)
                                } else {
                                    rec.applyValues(item)
                                }
                                LoggerHolder.logger?.logMessage(TAG, "merge: created $rec")
                                manifest.addRecord(rec)
                            }
                        }
                    }
                }

                for(item in deleted) {
                    val id = item[1L] as? String ?: continue
                    val record = manifest.get<SyncRecord>(id)
                    if (record != null) {
                        LoggerHolder.logger?.logMessage(TAG, "merge: deleted $record")
                        if (applyServerValues(record, item)) {
                            LoggerHolder.logger?.logMessage(TAG, "merge: deleting record triggers sync")
                            resync = true
                        }
                        record.clientVersion = 1L
                    }
                }

                // Runs inside the lock and before endUpdate.
                onSyncComplete()
            } finally {
                manifest.endUpdate()
            }
        }
        return resync
    }

    private fun applyServerValues(rec: SyncRecord, values: Map<Long, Any?>): Boolean {
        // Checks run in order. A client version mismatch asks for a resync, a missing server
        // version only clears modified, and key 3 removes the record. A matching positive server
        // version changes nothing, and anything else applies the values. Example: a record at
        // clientVersion 3 and a server reply carrying 2 returns true.
        val clientVersion = (values[0L] as? Number)?.toLong()
        val serverVersion = (values[2L] as? Number)?.toLong()
        if (clientVersion != null &&
                clientVersion != 0L &&
                clientVersion != rec.clientVersion) {
            // server version is out of date with client version, we should try again
            // to sync this later
            if (serverVersion != null) {
                rec.serverVersion = serverVersion
            }
            return true
        }

        if (serverVersion == null) {
            // just synced, so reset modified flag
            rec.modified = false
            return false
        }

        if (values.containsKey(3L)) {
            // tombstone, delete immediately from manifest
            rec.deleted = true
            rec.managed = false
            rec.modified = true
            manifest.removeRecord(rec, false)
            return false
        } else {
            rec.deleted = false
            rec.managed = true
        }

        // nothing new from this record
        if(rec.serverVersion == serverVersion && serverVersion > 0L) {
            return false
        }

        // update the record with new serverVersion and applied changes
        val update = LinkedHashMap<Long, Any?>()
        for ((key, value) in values) {
            when (key) {
                // Versions and the tombstone key are skipped; id and type still reach applyValues.
                0L ,2L, 3L -> {}
                else -> {
                    update[key] = value
                }
            }
        }
        rec.serverVersion = serverVersion
        rec.applyValues(update)
        rec.modified = false

        return false
    }



    protected open fun onSyncComplete() {
    }

    private class RetrySync: RuntimeException()

    companion object {
        private const val TAG = "SyncV2NetworkIO"
    }
}
