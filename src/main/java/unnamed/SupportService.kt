package unnamed

/**
 * Opens a support email; a non-null comment is added to the message.
 */
interface SupportService {
    fun sendSupportEmail(comment: String?)
}
