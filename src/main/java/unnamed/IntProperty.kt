/*
 * Holds one Int field value, exposed as a TProperty through the getter and setter lambdas passed
 * to MappedField. It converts raw stored objects to Int before calling update.
 */
package unnamed

internal class IntProperty<TProperty>(
        args: FieldArgs,
        propGetter: (Int) -> TProperty,
        propSetter: (TProperty) -> Int,
        private val defaultValue: Int
) : MappedField<TProperty, Int>(args, propGetter, propSetter) {

    override fun assignValue(value: Int) {
        setCurrent(value)
    }

    override fun getStoredValue(): Int {
        return getCurrent()
    }

    private var value: Int = defaultValue

    protected open fun setCurrent(value: Int) {
        this.value = value
    }

    protected fun getCurrent(): Int = value

    override fun applyValue(thisRef: Record, o: Any?) {
        // Null gives the default, and a Long is narrowed with toInt, so 4294967301L (2^32 + 5)
        // becomes 5. Any other type returns without calling update.
        val parsed = when (o) {
            null -> defaultValue
            is Long -> o.toInt()
            is Int -> o
            else -> return
        }
        update(thisRef, parsed, false)
    }
}
