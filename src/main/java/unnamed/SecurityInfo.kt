package unnamed

/**
 * organization defaults to null, so SecurityInfo() carries no organization.
 */
data class SecurityInfo(val organization: String? = null)
