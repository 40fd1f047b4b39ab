/*
 * Only message types 8 and 9 carry a second, payload element.
 */
package unnamed

object MessageTypes {
    fun hasPayload(messageType: Long): Boolean
            = messageType == 8L || messageType == 9L
}
