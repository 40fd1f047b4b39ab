/*
 * Base for field delegates. Each one registers with its record when constructed and sends every
 * value change through update, which reports it to the record's synchronizer before storing.
 * Subclasses supply the storage.
 */
package unnamed

import kotlin.properties.ReadWriteProperty

abstract class RecordField<TProperty, TValue>(
  record: Record,
  val key: Long,
  val syncable: Boolean,
  val syncWhenNull: Boolean,
  val triggerSyncOnChange: Boolean
) : ReadWriteProperty<Record, TProperty> {
  /**
   * Subclass properties are not yet initialized at this point; addField reads only key.
   */
  init {
    record.addField(field = this)
  }

  constructor(args: FieldArgs): this(
    record = args.record,
    key = args.key,
    syncable = args.syncable,
    syncWhenNull = args.syncWhenNull,
    triggerSyncOnChange = args.triggerSyncOnChange,
  )

  abstract fun getValue(): TValue

  abstract fun applyValue(thisRef: Record, value: Any?)

  protected abstract fun assignValue(value: TValue)

  protected abstract fun getStoredValue(): TValue

  protected fun update(
    thisRef: Record,
    value: TValue,
    sync: Boolean
  ) {
    val oldValue = getStoredValue()

    // Values equal by equals return early, with no synchronizer calls.
    if (oldValue == value) return

    // Example: sync true, value null and syncWhenNull false give false; applyValue passes sync
    // false, so only triggerSyncOnChange fields mark those updates dirty.
    val syncOnUpdate = (sync || triggerSyncOnChange) && (syncWhenNull || value != null)

    with(thisRef.synchronizer) {
      synchronized(this.lock) {
        // 10004: request code for an update caused by a field value change
        this.beginUpdate(markDirty = syncOnUpdate, reason = 10004)

        try {
          // Reported before assignValue, so the old value is still stored during this call.
          thisRef.synchronizer.recordFieldChange(
            record = thisRef,
            fieldId = this@RecordField.key,
            originalValue = oldValue,
            newValue = value
          )

          assignValue(value = value)
        }
        finally {
          endUpdate()
        }
      }
    }
  }
}
