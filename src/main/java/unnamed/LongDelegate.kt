/*
 * Long field whose non-null backing var starts at the default; ValueField's accessors read and
 * update it.
 */
package unnamed

internal class LongDelegate(
  args: FieldArgs,
  private val defaultValue: Long,
) : ValueField<Long>(args = args) {
  private var value: Long = defaultValue

  override fun assignValue(value: Long) {
    setValue(value)
  }

  override fun getStoredValue(): Long {
    return getCurrentValue()
  }

  override fun applyValue(thisRef: Record, value: Any?) {
    // Null restores the default, an Int such as 7 widens to 7L, a Long passes through, and any
    // other type returns without change; sync is false, so only triggerSyncOnChange can mark it
    // dirty.
    when (value) {
      null -> this.defaultValue
      is Long -> value
      is Int -> value.toLong()
      else -> return
    }.let {
      update(
        thisRef = thisRef,
        value = it,
        sync = false
      )
    }
  }

  protected fun setValue(value: Long) {
    this.value = value
  }

  protected fun getCurrentValue() = this.value
}
