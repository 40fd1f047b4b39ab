/*
 * Keeps usage counters and one-time flags in SharedPreferences and reads each value from the
 * preferences on every access instead of caching it. On a fresh install, the first construction
 * records the install time and draws a prompt group from 0 to 2. Later constructions leave both
 * alone. As an app state listener it adds one session on each onForeground call, and page loads
 * are counted separately per tab type.
 */
package unnamed

import android.content.SharedPreferences
import com.getkeepsafe.browser.browser.view.TabType
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The user's session counters, kept in the app preferences: install time, sessions (one per
 * return to the foreground), page loads per tab type, and the one-time flags (onboarding done,
 * review asked, survey and VPN prompt shown). The VPN prompt form (FYI, HTTP or snackbar) is drawn
 * once per install.
 */
class UserSession(private val preferences: SharedPreferences) : UserSessionService, AppStateListener {
    init {
        // The install time key doubles as the first-run marker, so the prompt group is drawn only
        // once. resetInstallTime later rewrites the time without drawing the group again.
        if (!preferences.contains(KEY_INSTALL_TIME)) {
            preferences.putValue(KEY_INSTALL_TIME, System.currentTimeMillis())
            // nextInt(3) gives 0, 1 or 2. A value of 1 reads as the HTTP group, 2 as the snackbar
            // group, and 0 as neither.
            preferences.putValue(KEY_PROMPT_GROUP, Random().nextInt(3))
        }
    }

    override val timeSinceInstall: Long
        get() = System.currentTimeMillis() - preferences.getLong(KEY_INSTALL_TIME, 0)
    override val daysInstalled: Long
        get() = daysSinceInstall()
    override val sessions: Long
        get() = sessionCount()
    override val totalPageLoads: Int
        get() = pageLoads(TabType.WHITE) + pageLoads(TabType.PURPLE)
    override val whiteToPurpleRatio: Double
        get() = if (pageLoads(TabType.PURPLE) == 0) pageLoads(TabType.WHITE).toDouble()
            else pageLoads(TabType.WHITE).toDouble() / pageLoads(TabType.PURPLE)

    override val isOnboarded: Boolean
        get() = preferences.getBoolean(KEY_ONBOARDED, false)
    override val isReviewAsked: Boolean
        get() = preferences.getBoolean(KEY_REVIEW_ASKED, false)
    override val isHttpPromptGroup: Boolean
        get() = preferences.getInt(KEY_PROMPT_GROUP, 0) == 1
    override val isSnackbarPromptGroup: Boolean
        get() = preferences.getInt(KEY_PROMPT_GROUP, 0) == 2
    override val isSurveyShown: Boolean
        get() = preferences.getBoolean(KEY_SURVEY_SHOWN, false)

    override fun markOnboarded() = preferences.putValue(KEY_ONBOARDED, true)
    override fun clearOnboarded() = preferences.putValue(KEY_ONBOARDED, false)
    override fun resetInstallTime() = preferences.putValue(KEY_INSTALL_TIME, System.currentTimeMillis())
    override fun setSnackbarPromptGroup() = preferences.putValue(KEY_PROMPT_GROUP, 2)
    override fun markReviewAsked() = preferences.putValue(KEY_REVIEW_ASKED, true)

    /**
     * The key is the prefix followed by the tab type number, so a type of 1 reads
     * PREF_KEY_PAGE_LOADS_1. A missing key counts as 0.
     */
    override fun pageLoads(tabType: Int): Int = preferences.getInt(KEY_PAGE_LOADS + tabType, 0)

    /**
     * Stores the current count plus one, so the first load of a type stores 1.
     */
    override fun countPageLoad(tabType: Int) = preferences.putValue(KEY_PAGE_LOADS + tabType, pageLoads(tabType) + 1)

    override fun hasSeenVpnFyi(): Boolean = preferences.getBoolean(KEY_VPN_FYI_SHOWN, false)
    override fun markVpnFyiShown() = preferences.putValue(KEY_VPN_FYI_SHOWN, true)
    override fun markSurveyShown() = preferences.putValue(KEY_SURVEY_SHOWN, true)

    /**
     * toDays truncates, so 47 hours since install gives 1 day.
     */
    override fun daysSinceInstall(): Long = TimeUnit.MILLISECONDS.toDays(timeSinceInstall)
    override fun sessionCount(): Long = preferences.getLong(KEY_SESSIONS, 0)

    /**
     * Each return to the foreground adds one session. onBackground records nothing.
     */
    override fun onForeground() = preferences.putValue(KEY_SESSIONS, sessionCount() + 1)
    override fun onBackground() {}

    private companion object {
        const val KEY_INSTALL_TIME = "PREF_KEY_INSTALL_TIME"
        const val KEY_PROMPT_GROUP = "PREF_KEY_VPN_PROMPT_GROUP"
        const val KEY_ONBOARDED = "PREF_KEY_ONBOARDING_DONE"
        const val KEY_REVIEW_ASKED = "PREF_KEY_REVIEW_ASKED"
        const val KEY_SURVEY_SHOWN = "PREF_KEY_SURVEY_SHOWN"
        const val KEY_VPN_FYI_SHOWN = "PREF_KEY_VPN_FYI_SHOWN"
        const val KEY_PAGE_LOADS = "PREF_KEY_PAGE_LOADS_"
        const val KEY_SESSIONS = "PREF_KEY_SESSIONS"
    }
}
