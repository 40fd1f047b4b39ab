/*
 * String field whose non-null backing var starts at the default; ValueField's accessors read and
 * update it.
 */
package unnamed

internal class StringDelegate(
  args: FieldArgs,
  private val default: String,
) : ValueField<String>(args = args) {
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
