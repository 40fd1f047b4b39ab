/*
 * Serializes maps with Long keys to MessagePack and back, writing each key as a long and passing
 * every value to the supplied value template. Reading accepts any key type on the wire but keeps
 * only integer keys, so entries with other keys are dropped.
 */
package unnamed

import java.io.IOException
import org.msgpack.MessageTypeException
import org.msgpack.packer.Packer
import org.msgpack.template.AbstractTemplate
import org.msgpack.template.Template
import org.msgpack.template.Templates
import org.msgpack.unpacker.Unpacker

class MapCodec<V>(private val valueCodec: Template<V>) : AbstractTemplate<Map<Long, V>>() {
    /**
     * Keys are read as generic values so that non-integer keys can be recognized and skipped
     * instead of failing the read.
     */
    private val rawKeyTemplate = Templates.TValue
    private val keyTemplate = Templates.TLong

    @Throws(IOException::class)
    override fun write(pk: Packer, target: Map<Long, V>?, required: Boolean) {
        if (target is Map<*, *>) {
            pk.writeMapBegin(target.size)
            for ((key, value) in target) {
                val longKey = (key as Number).toLong()
                keyTemplate.write(pk, longKey)
                valueCodec.write(pk, value)
            }
            pk.writeMapEnd()
        } else if (target != null) {
            throw MessageTypeException("Target is not a Map but ${target.javaClass}")
        } else if (required) {
            throw MessageTypeException("Attempted to write null")
        } else {
            pk.writeNil()
        }
    }

    @Throws(IOException::class)
    override fun read(u: Unpacker, to: Map<Long, V>?, required: Boolean): Map<Long, V>? {
        if (!required && u.trySkipNil()) {
            return null
        }

        val length = u.readMapBegin()
        val result = if (to != null) {
            // The copy of to is cleared at once, so the result always starts empty and to itself
            // is left unchanged.
            HashMap<Long, V>(to).apply { clear() }
        } else {
            HashMap<Long, V>(length)
        }

        for (i in 0 until length) {
            val key = rawKeyTemplate.read(u, null)
            // The value is read even when its key will be dropped, which keeps the unpacker on the
            // next entry; a repeated integer key keeps the later value.
            val value = valueCodec.read(u, null)
            // Entries whose key is not an integer are skipped
            if (key.isIntegerValue()) {
                result.put(key.asIntegerValue().long, value)
            }
        }

        u.readMapEnd()

        return result
    }
}
