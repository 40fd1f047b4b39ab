/*
 * Bundles a field's owning record, key and sync flags for RecordField's secondary constructor.
 */
package unnamed

data class FieldArgs(
  val record: Record,
  val key: Long,
  val syncable: Boolean,
  val syncWhenNull: Boolean,
  val triggerSyncOnChange: Boolean
)
