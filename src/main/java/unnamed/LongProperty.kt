/*
 * Holds one Long field value, mapped to TProperty through the toProperty and fromProperty lambdas.
 * It converts raw stored objects to Long before calling update.
 */
package unnamed

internal class LongProperty<TProperty>(
        args: FieldArgs,
        toProperty: (Long) -> TProperty,
        fromProperty: (TProperty) -> Long,
        private val defaultValue: Long
) : MappedField<TProperty, Long>(args, toProperty, fromProperty) {

    override fun assignValue(value: Long) {
        setCurrent(value)
    }

    override fun getStoredValue(): Long {
        return getCurrent()
    }

    private var value: Long = defaultValue

    protected open fun setCurrent(value: Long) {
        this.value = value
    }

    protected fun getCurrent(): Long = value

    override fun applyValue(thisRef: Record, o: Any?) {
        // A Long is taken as is and an Int is widened with toLong, so 7 becomes 7L. Null restores
        // the default, and any other type returns without calling update.
        val parsed = when (o) {
            null -> defaultValue
            is Long -> o
            is Int -> o.toLong()
            else -> return
        }
        update(thisRef, parsed, false)
    }
}
