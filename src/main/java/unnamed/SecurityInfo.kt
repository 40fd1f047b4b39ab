package unnamed

/**
 * Both default to null, so SecurityInfo() carries no organization and no certificate.
 */
data class SecurityInfo(val organization: String? = null, val certificate: String? = null)
