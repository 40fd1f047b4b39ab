package unnamed

import com.getkeepsafe.browser.common.core.App

object ReviewEligibility {
    private val userSession = App.serviceModule.userSessionService

    fun isReviewEligible(): Boolean {
        // Eligible only when all three counters reach their minimums and isReviewAsked is false.
        return userSession.daysInstalled >= 5
                && userSession.sessions >= 5
                && userSession.totalPageLoads >= 15
                && !userSession.isReviewAsked
    }
}
