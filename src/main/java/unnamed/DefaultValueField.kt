/*
 * Delegate that reads a fixed default whenever the stored value is null; property writes request a
 * sync only when the field is syncable.
 */
package unnamed

import kotlin.reflect.KProperty

open class DefaultValueField<T>(
  args: FieldArgs,
  private val defaultValue: T,
  cast: (value: Any) -> T
) : CastField<T, T>(
  args = args,
  cast = cast
) {
  override operator fun getValue(thisRef: Record, property: KProperty<*>): T {
    // The CastField slot starts null, so before any assignment this yields defaultValue.
    return getStoredValue() ?: this.defaultValue
  }

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: T) {
    update(thisRef, value, syncable)
  }

  override fun getValue(): T {
    return getStoredValue() ?: this.defaultValue
  }
}
