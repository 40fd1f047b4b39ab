/*
 * A delegated property that stores a TValue and presents it as TProperty through toProperty and
 * fromProperty. Reading through the delegate before any value is stored throws
 * IllegalStateException naming the property.
 */
package unnamed

import kotlin.reflect.KProperty

class TransformedProperty<TProperty, TValue>(
        args: FieldArgs,
        private val toProperty: (TValue) -> TProperty,
        private val fromProperty: (TProperty) -> TValue,
        cast: (Any) -> TValue
) : CastField<TProperty, TValue>(args, cast) {

    override fun getValue(thisRef: Record, property: KProperty<*>): TProperty {
        val stored = getStoredValue()
                ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
        return toProperty(stored)
    }

    override fun setValue(thisRef: Record, property: KProperty<*>, o: TProperty) {
        // Unlike applyValue in the other fields, this passes syncable instead of false to
        // update.
        update(thisRef, fromProperty(o), syncable)
    }

    /**
     * Returns the stored TValue without conversion, skipping the null check made by the delegate
     * getter above.
     */
    override fun getValue(): TValue {
        return getStoredValue()
    }
}
