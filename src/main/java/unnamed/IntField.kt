/*
 * Int field whose non-null backing var starts at the default; ValueField's accessors read and
 * update it.
 */
package unnamed

internal class IntField(
  args: FieldArgs,
  private val defaultValue: Int,
) : ValueField<Int>(args = args) {
  private var value: Int = defaultValue

  override fun assignValue(value: Int) {
    setValue(value)
  }

  override fun getStoredValue(): Int {
    return getCurrentValue()
  }

  override fun applyValue(thisRef: Record, value: Any?) {
    // Null restores the default, a Long such as 7L becomes 7, an Int passes through, and any other
    // type returns without change; sync is false, so only triggerSyncOnChange can mark it dirty.
    when (value) {
      null -> this.defaultValue
      is Long -> value.toInt()
      is Int -> value
      else -> return
    }.let {
      update(
        thisRef = thisRef,
        value = it,
        sync = false
      )
    }
  }

  protected fun setValue(value: Int) {
    this.value = value
  }

  protected fun getCurrentValue() = this.value
}
