/*
 * Delegate whose reads return the stored value as is, null before any assignment, while writes
 * request a sync when the field is syncable.
 */
package unnamed

import kotlin.reflect.KProperty

open class NullableDelegate<T>(args: FieldArgs, cast: (value: Any) -> T) :
  CastField<T, T>(args = args, cast = cast) {
  override operator fun getValue(thisRef: Record, property: KProperty<*>): T =
    getStoredValue()

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: T) {
    update(thisRef, value, syncable)
  }

  override fun getValue(): T {
    return getStoredValue()
  }
}
