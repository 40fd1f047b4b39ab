package unnamed

/**
 * Controller with lifecycle calls start, stop, reset, pause and resume, plus state flags.
 */
interface PlaybackController {
    val ratio: Double
    val position: Long
    val timestamp: Long
    val duration: Long
    val count: Int

    val isReady: Boolean
    val isEnabled: Boolean
    val isActive: Boolean
    val isPaused: Boolean
    val isFinished: Boolean

    fun start()
    fun stop()
    fun reset()
    fun pause()
    fun resume()

    fun mapIndex(index: Int): Int
    fun setLevel(level: Int)

    fun hasSeenVpnFyi(): Boolean
    fun markVpnFyiShown()
    fun markSurveyShown()
    fun daysSinceInstall(): Long
    fun sessionCount(): Long
}
