/*
 * Delegate for values that have no default: reads through the property demand that a value was
 * assigned first.
 */
package unnamed

import kotlin.reflect.KProperty

internal class ObjectDelegate<T>(
  args: FieldArgs,
  cast: (value: Any) -> T,
) : CastField<T, T>(
  args = args,
  cast = cast,
) {
  override fun getValue(): T {
    return getStoredValue()
  }

  override operator fun getValue(thisRef: Record, property: KProperty<*>): T {
    // Before any assignment the slot is null, so this throws IllegalStateException naming the
    // property.
    return checkNotNull(getStoredValue()) { "Property ${property.name} should be initialized before get." }
  }

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: T) {
    update(thisRef, value, syncable)
  }
}
