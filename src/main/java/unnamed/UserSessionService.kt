package unnamed

/**
 * The user's session counters and one-time flags (install time, sessions, page loads per tab type,
 * onboarding, review, survey and VPN prompt).
 */
interface UserSessionService {
    val whiteToPurpleRatio: Double
    val sessions: Long
    val daysInstalled: Long
    val timeSinceInstall: Long
    val totalPageLoads: Int

    val isOnboarded: Boolean
    val isReviewAsked: Boolean
    val isHttpPromptGroup: Boolean
    val isSnackbarPromptGroup: Boolean
    val isSurveyShown: Boolean

    fun markOnboarded()
    fun clearOnboarded()
    fun resetInstallTime()
    fun setSnackbarPromptGroup()
    fun markReviewAsked()

    fun pageLoads(tabType: Int): Int
    fun countPageLoad(tabType: Int)

    fun hasSeenVpnFyi(): Boolean
    fun markVpnFyiShown()
    fun markSurveyShown()
    fun daysSinceInstall(): Long
    fun sessionCount(): Long
}
