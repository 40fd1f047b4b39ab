/*
 * Holds a field's value in a nullable slot, null until first set, and converts raw incoming values
 * with the supplied cast before storing them through update.
 */
package unnamed

abstract class CastField<TProperty, TValue>(
  args: FieldArgs,
  private val cast: (value: Any) -> TValue,
) : RecordField<TProperty, TValue>(args = args) {
  private var storedValue: TValue? = null

  override fun assignValue(value: TValue) {
    this.storedValue = value
  }

  @Suppress("UNCHECKED_CAST")
  override fun getStoredValue(): TValue = this.storedValue as TValue

  override fun applyValue(thisRef: Record, value: Any?) {
    // A value the cast rejects with ClassCastException is dropped and nothing is stored; null
    // skips the cast entirely.
    try {
      @Suppress("UNCHECKED_CAST")
      update(
        thisRef = thisRef,
        value = (if (value != null) cast(value) else null) as TValue,
        sync = false
      )
    }
    catch (e: ClassCastException) {}
  }
}
