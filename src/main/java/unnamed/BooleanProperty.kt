/*
 * Holds one Boolean field value, starting at the default. It turns a raw stored object into that
 * value before handing it to update.
 */
package unnamed

internal class BooleanProperty(
        args: FieldArgs,
        private val defaultValue: Boolean
) : ValueField<Boolean>(args) {

    override fun assignValue(value: Boolean) {
        setCurrent(value)
    }

    override fun getStoredValue(): Boolean {
        return getCurrent()
    }

    private var value: Boolean = defaultValue

    protected open fun setCurrent(value: Boolean) {
        this.value = value
    }

    protected fun getCurrent(): Boolean = value

    override fun applyValue(thisRef: Record, o: Any?) {
        // A null input restores the default, and any non-Boolean input returns without calling
        // update.
        val parsed = when (o) {
            null -> defaultValue
            is Boolean -> o
            else -> return
        }
        update(thisRef, parsed, false)
    }
}
