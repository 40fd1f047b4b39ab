package unnamed

/**
 * Contact with user support from the app.
 */
interface SupportService {
    /**
     * Opens a mail to support with the device details; a non-null comment goes above them.
     */
    fun sendSupportEmail(comment: String?)
}
