/*
 * Generic sync record for any given tag, constructed with syncable set to false.
 */
package unnamed

internal class FallbackSyncRecord(tag: Int) : SyncRecord(tag, false)
