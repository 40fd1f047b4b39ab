package unnamed

/**
 * Holds the PIN and lock flags shared by the PIN and settings presenters.
 */
interface LockService {
    val isPinSet: Boolean

    var pin: String
    var isPinEnabled: Boolean
    var isPinTimeoutEnabled: Boolean
    var isFingerprintEnabled: Boolean

    /**
     * Separate from isPinSet; the presenters consult both.
     */
    fun hasPin(): Boolean
    fun setLocked(locked: Boolean)

    val isFingerprintAvailable: Boolean

    fun registerFingerprintCallback(callback: FingerprintCallback)
    fun cancelFingerprint()
}
