/*
 * Decodes each binary WebSocket message as a MessagePack array whose first element is the message
 * type. It then passes the type and an optional string payload to onPacket.
 */
package unnamed

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.msgpack.MessagePack

abstract class SyncWebSocketListener : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val array = MessagePack().read(bytes.toByteArray()).asArrayValue()
        val messageType = array[0]
                .asIntegerValue()
                .long

        if (MessageTypes.hasPayload(messageType)) {
            // The second element is read as a string only for types that carry a payload; every
            // other message passes null.
            onPacket(messageType, array[1].asRawValue().string)
        } else {
            onPacket(messageType, null)
        }
    }

    abstract fun onPacket(messageType: Long, payload: String?)
}
