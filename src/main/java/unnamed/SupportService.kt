package unnamed

/**
 * Writes to support for the user, with the device and account details a reply needs.
 */
interface SupportService {
    fun sendSupportEmail(comment: String?)
}
