/*
 * Declares the lock settings the PIN and settings presenters read and write: the PIN and its
 * enabled flag, timeout and fingerprint flags, the locked flag, and registering or cancelling a
 * fingerprint listener.
 */
package unnamed

import com.github.ajalt.reprint.core.AuthenticationListener

interface LockService {
    fun isPinEnabled(): Boolean

    fun getPin(): String
    fun setPin(pin: String)
    fun isPinRequired(): Boolean
    fun setPinEnabled(boolean: Boolean)
    fun isPinTimeoutEnabled(): Boolean
    fun setPinTimeoutEnabled(boolean: Boolean)
    fun isFingerprintEnabled(): Boolean
    fun setFingerprintEnabled(boolean: Boolean)

    /**
     * Separate from isPinEnabled; the presenters consult both.
     */
    fun hasPin(): Boolean
    fun setLocked(locked: Boolean)

    fun isFingerprintAvailable(): Boolean

    fun registerFingerprintCallback(callback: AuthenticationListener)
    fun cancelFingerprint()
}
