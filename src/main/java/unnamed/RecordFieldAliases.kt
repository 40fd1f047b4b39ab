package unnamed

/*
 * The names the record classes use for the field types declared beside this file. Every field
 * takes FieldArgs (record, key, syncable, syncWhenNull, triggerSyncOnChange) first.
 */
typealias RecordBase = Record
typealias FieldSpec = FieldArgs
typealias RecordProperty = FieldArgs
typealias FieldDescriptor = FieldArgs
typealias PropertyOptions = FieldArgs

internal typealias StringField = StringDelegate
internal typealias LongField = LongDelegate
internal typealias BooleanField = BooleanProperty
internal typealias EnumField<T> = IntProperty<T>
internal typealias IntMappedDelegate<T> = IntProperty<T>
internal typealias MappedIntDelegate<T> = IntProperty<T>
internal typealias LongMappedDelegate<T> = LongProperty<T>
internal typealias TypedField<T> = DefaultValueField<T>
internal typealias ConvertedField<T> = ObjectDelegate<T>
internal typealias RequiredStringDelegate = ObjectDelegate<String>
internal typealias NullableStringDelegate = NullableDelegate<String?>
internal typealias PlainField<T> = NullableDelegate<T>
internal typealias StringMappedDelegate<T> = MappedKeyPairDelegate<T, String>
internal typealias NullableStringMappedDelegate<T> = MappedKeyPairDelegate<T, String?>
typealias Converters = DefaultTemplates

object FieldConverters {
    fun intConverter() = DefaultTemplates.intConverter
}

object Defaults {
    /**
     * No conversion: the raw value is taken as it is, and a value of another type throws
     * ClassCastException, which the field ignores.
     */
    inline fun <reified T> none(): (Any) -> T = { it as T }
}
