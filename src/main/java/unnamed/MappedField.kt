/*
 * Delegate that stores one type and exposes another: property reads pass the stored value through
 * toProperty, and writes pass through fromProperty before update.
 */
package unnamed

import kotlin.reflect.KProperty

internal abstract class MappedField<TProperty, TValue>(
  args: FieldArgs,
  private val toProperty: (TValue) -> TProperty,
  private val fromProperty: (TProperty) -> TValue
) : RecordField<TProperty, TValue>(args = args) {
  /**
   * Returns the raw stored form, which Record.getValues and toString use.
   */
  override fun getValue(): TValue {
    return getStoredValue()
  }

  override operator fun getValue(thisRef: Record, property: KProperty<*>): TProperty {
    return this.toProperty.invoke(getStoredValue())
  }

  override operator fun setValue(thisRef: Record, property: KProperty<*>, value: TProperty) {
    update(thisRef, fromProperty(value), syncable)
  }
}
