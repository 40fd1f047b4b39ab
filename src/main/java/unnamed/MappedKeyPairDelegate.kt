/*
 * Same mapping scheme as MappedField but built on CastField, so raw incoming values are cast first
 * and the slot is null until first assignment.
 */
package unnamed

import kotlin.reflect.KProperty

class MappedKeyPairDelegate<TProperty, TValue>(
  args: FieldArgs,
  private val toProperty: (TValue) -> TProperty,
  private val fromProperty: (TProperty) -> TValue,
  cast: (value: Any) -> TValue
) : CastField<TProperty, TValue>(args = args, cast = cast) {
  override operator fun getValue(thisRef: Record, property: KProperty<*>): TProperty {
    return this.toProperty.invoke(getStoredValue())
  }

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: TProperty) {
    update(thisRef, fromProperty(value), syncable)
  }

  /**
   * Returns the raw stored value, not the mapped property form.
   */
  override fun getValue(): TValue {
    return getStoredValue()
  }
}
