package unnamed

import android.content.SharedPreferences
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The user's session counters, kept in the app preferences: install time, sessions (one per
 * return to the foreground), page loads per tab type, and the one-time flags (onboarding done,
 * review asked, survey and VPN prompt shown). The VPN prompt form (FYI, HTTP or snackbar) is drawn
 * once per install.
 */
class UserSession(private val preferences: SharedPreferences) : PlaybackController, AppStateListener {
    init {
        if (!preferences.contains(KEY_INSTALL_TIME)) {
            preferences.putValue(KEY_INSTALL_TIME, System.currentTimeMillis())
            preferences.putValue(KEY_PROMPT_GROUP, Random().nextInt(3))
        }
    }

    override val duration: Long
        get() = System.currentTimeMillis() - preferences.getLong(KEY_INSTALL_TIME, 0)
    override val timestamp: Long
        get() = daysSinceInstall()
    override val position: Long
        get() = sessionCount()
    override val count: Int
        get() = mapIndex(0) + mapIndex(1)
    override val ratio: Double
        get() = if (mapIndex(1) == 0) mapIndex(0).toDouble() else mapIndex(0).toDouble() / mapIndex(1)

    override val isReady: Boolean
        get() = preferences.getBoolean(KEY_ONBOARDED, false)
    override val isEnabled: Boolean
        get() = preferences.getBoolean(KEY_REVIEW_ASKED, false)
    override val isActive: Boolean
        get() = preferences.getInt(KEY_PROMPT_GROUP, 0) == 1
    override val isPaused: Boolean
        get() = preferences.getInt(KEY_PROMPT_GROUP, 0) == 2
    override val isFinished: Boolean
        get() = preferences.getBoolean(KEY_SURVEY_SHOWN, false)

    override fun start() = preferences.putValue(KEY_ONBOARDED, true)
    override fun stop() = preferences.putValue(KEY_ONBOARDED, false)
    override fun reset() = preferences.putValue(KEY_INSTALL_TIME, System.currentTimeMillis())
    override fun pause() = preferences.putValue(KEY_PROMPT_GROUP, 2)
    override fun resume() = preferences.putValue(KEY_REVIEW_ASKED, true)

    override fun mapIndex(index: Int): Int = preferences.getInt(KEY_PAGE_LOADS + index, 0)

    override fun setLevel(level: Int) = preferences.putValue(KEY_PAGE_LOADS + level, mapIndex(level) + 1)

    override fun hasSeenVpnFyi(): Boolean = preferences.getBoolean(KEY_VPN_FYI_SHOWN, false)
    override fun markVpnFyiShown() = preferences.putValue(KEY_VPN_FYI_SHOWN, true)
    override fun markSurveyShown() = preferences.putValue(KEY_SURVEY_SHOWN, true)

    override fun daysSinceInstall(): Long = TimeUnit.MILLISECONDS.toDays(duration)
    override fun sessionCount(): Long = preferences.getLong(KEY_SESSIONS, 0)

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
