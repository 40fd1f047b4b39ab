/*
 * Implements the record codec with MessagePack. Decoding reads the bytes into a generic value,
 * converts it to a list of Long-keyed maps of raw values, and then turns each raw value into a
 * plain Kotlin type. Encoding and streaming pass the data straight to the shared MessagePack
 * instance.
 */
package unnamed

import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import org.msgpack.MessagePack
import org.msgpack.template.Templates
import org.msgpack.type.Value as MsgValue
import org.msgpack.unpacker.Converter

object MessagePackCodec : RecordCodec {
    private val valueCodec = MapCodec(Templates.TValue)
    private val recordMapTemplate = Templates.tMap(Templates.TString, valueCodec)
    private val recordListTemplate = Templates.tList(valueCodec)
    private val msgpack = MessagePack()

    @Throws(IOException::class)
    override fun decode(data: ByteArray): List<Map<Long, Any?>> {
        return msgpack.read(data).unpackRecords()
    }

    override fun encode(recordData: Map<String, Map<Long, Any?>>): ByteArray {
        return msgpack.write(recordData)
    }

    @Throws(IOException::class)
    override fun writeTo(recordData: List<Map<Long, Any?>>, output: OutputStream) {
        msgpack.write(output, recordData)
    }

    @Throws(IOException::class)
    private fun MsgValue.unpackRecords(): List<Map<Long, Any?>> {
        // Each record's keys pass through MapCodec, so entries with non-integer keys are already
        // gone here.
        val records = Converter(this).read(recordListTemplate)
        val result = ArrayList<Map<Long, Any?>>(records.size)
        for (map in records) {
            val record = HashMap<Long, Any?>(map.size)
            for ((key, value) in map) {
                record.put(key, value.unpackValue())
            }
            result.add(record)
        }
        return result
    }

    /**
     * Recursively maps MessagePack values to Kotlin: nil to null, raw to String, integers to Long,
     * floats to Double, arrays to List and maps to HashMap, so [1, "a"] becomes listOf(1L, "a");
     * any other type throws and aborts decoding of the whole record list.
     */
    private fun MsgValue?.unpackValue(): Any? {
        return when {
            this == null || this.isNilValue() -> null
            this.isRawValue() -> this.asRawValue().string
            this.isIntegerValue() -> this.asIntegerValue().long
            this.isBooleanValue() -> this.asBooleanValue().boolean
            this.isFloatValue() -> this.asFloatValue().double
            this.isArrayValue() -> this.asArrayValue().map { it.unpackValue() }
            this.isMapValue() -> {
                val map = HashMap<Any?, Any?>(this.asMapValue().size)
                for ((key, value) in this.asMapValue()) {
                    map.put(key.unpackValue(), value.unpackValue())
                }
                map
            }
            else -> throw ClassCastException("Unexpected data type/format: $this")
        }
    }
}
