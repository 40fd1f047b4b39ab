package unnamed

import kotlin.reflect.KProperty

/**
 * Delegate base where the stored and property types match: both reads return the stored value, and
 * property writes request a sync only when the field is syncable.
 */
internal abstract class ValueField<T>(
  args: FieldArgs
) : RecordField<T, T>(args = args) {
  override fun getValue(): T {
    return getStoredValue()
  }

  override operator fun getValue(thisRef: Record, property: KProperty<*>): T {
    return getStoredValue()
  }

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: T) {
    update(thisRef, value, syncable)
  }
}
