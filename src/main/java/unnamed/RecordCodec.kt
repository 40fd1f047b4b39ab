/*
 * Defines how record lists become bytes and back: decode a byte array, encode string-keyed
 * records, or stream a list.
 */
package unnamed

import java.io.IOException
import java.io.OutputStream

interface RecordCodec {
    @Throws(IOException::class)
    fun decode(data: ByteArray): List<Map<Long, Any?>>
    fun encode(records: Map<String, Map<Long, Any?>>): ByteArray
    @Throws(IOException::class)
    fun writeTo(records: List<Map<Long, Any?>>, stream: OutputStream)
}
