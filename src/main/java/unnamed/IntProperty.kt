package unnamed

class IntProperty<TProperty>(
        args: FieldArgs,
        toProperty: (Int) -> TProperty,
        fromProperty: (TProperty) -> Int,
        private val defaultValue: Int
) : MappedField<TProperty>(args, toProperty, fromProperty) {

    override fun setValue(o: Any?) {
        // Any Number is accepted and narrowed; for example, 2.9 becomes 2.
        setCurrent((o as Number).toInt())
    }

    override fun getStoredValue(): Any? {
        return getCurrent()
    }

    private var value: Int = defaultValue

    protected open fun setCurrent(value: Int) {
        this.value = value
    }

    protected fun getCurrent(): Int = value

    override fun applyValue(thisRef: Record, o: Any?) {
        val parsed = when (o) {
            null -> defaultValue
            is Long -> o.toInt()
            is Int -> o
            else -> return
        }
        update(thisRef, parsed, false)
    }
}
