/*
 * String-backed mapped field whose non-null backing var starts at the default; MappedField
 * converts between the stored string and the property type.
 */
package unnamed

internal class MappedStringField<TProperty>(
  args: FieldArgs,
  toProperty: (String) -> TProperty,
  fromProperty: (TProperty) -> String,
  private val default: String
) : MappedField<TProperty, String>(
  args = args,
  toProperty = toProperty,
  fromProperty = fromProperty
) {
  private var value: String = default

  override fun assignValue(value: String) {
    setValue(value)
  }

  override fun getStoredValue(): String {
    return getCurrentValue()
  }

  override fun applyValue(thisRef: Record, value: Any?) {
    // Null restores the default, a String passes through, and any other type returns without
    // change; sync is false, so only triggerSyncOnChange can mark it dirty.
    when (value) {
      null -> this.default
      is String -> value
      else -> return
    }.let {
      update(
        thisRef = thisRef,
        value = it,
        sync = false
      )
    }
  }

  protected fun setValue(value: String) {
    this.value = value
  }

  protected fun getCurrentValue() = this.value
}
