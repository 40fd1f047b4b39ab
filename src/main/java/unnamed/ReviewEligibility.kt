package unnamed

import com.getkeepsafe.browser.common.core.App

object ReviewEligibility {
    private val userSession = App.serviceModule.userSessionService

    fun isReviewEligible(): Boolean {
        // Eligible only when all three counters reach their minimums and isEnabled() is false.
        return userSession.timestamp >= 5
                && userSession.position >= 5
                && userSession.count >= 15
                && !userSession.isEnabled
    }
}
