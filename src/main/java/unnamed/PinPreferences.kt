/*
 * Keeps the PIN, fingerprint and PIN-timeout settings in SharedPreferences and tracks an in-memory
 * lock flag for the running app. Moving to the background sets the flag and records the time, and
 * isPinRequired combines the flag, the PIN setting and the timeout check. Fingerprint checks and
 * authentication go to the Reprint library.
 */
package unnamed

import android.content.SharedPreferences
import com.github.ajalt.reprint.core.AuthenticationListener
import com.github.ajalt.reprint.core.Reprint
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class PinPreferences(private val preferences: SharedPreferences) : AppStateListener, LockService {
    /**
     * Starts locked, and with lastUnlockTime at 0 the timeout counts as expired, so a PIN is asked
     * on first start whenever the PIN is enabled.
     */
    private var locked = AtomicBoolean(true)
    private var lastUnlockTime = 0L

    override fun onForeground() {}

    override fun onBackground() {
        locked.set(true)
        // This is the moment the app went to the background; isTimeoutExpired measures elapsed
        // time from it.
        lastUnlockTime = System.currentTimeMillis()
    }

    override fun isPinRequired(): Boolean {
        // All three must hold, so setLocked(false) or a disabled PIN skips the prompt no matter
        // how long the app was away.
        return locked.get() && isPinEnabled() && isTimeoutExpired()
    }

    override fun setLocked(boolean: Boolean){
        locked.set(boolean)
    }

    override fun isPinEnabled(): Boolean {
        return preferences.getBoolean("PREF_KEY_USE_PIN", false)
    }

    override fun setPinEnabled(boolean: Boolean) {
        preferences.putValue("PREF_KEY_USE_PIN", boolean)
    }

    override fun setPinTimeoutEnabled(boolean: Boolean) {
        preferences.putValue("PREF_KEY_USE_PIN_TIMEOUT", boolean)
    }

    override fun hasPin(): Boolean {
        // Only a PIN of exactly four characters counts; the empty default gives false.
        return getPin().length == 4
    }

    override fun getPin(): String {
        return preferences.getString("PREF_KEY_PIN_REAL", "") as String
    }

    override fun setPin(pin: String) {
        preferences.putValue("PREF_KEY_PIN_REAL", pin)
    }

    override fun setFingerprintEnabled(boolean: Boolean) {
           preferences.putValue("PREF_KEY_USE_FINGERPRINT", boolean)
    }

    override fun isFingerprintEnabled(): Boolean {
        return preferences.getBoolean("PREF_KEY_USE_FINGERPRINT", false)
    }

    override fun isFingerprintAvailable(): Boolean {
        return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()
    }

    override fun cancelFingerprint(){
        Reprint.cancelAuthentication()
    }

    override fun isPinTimeoutEnabled(): Boolean {
        return preferences.getBoolean("PREF_KEY_USE_PIN_TIMEOUT", false)
    }

    override fun registerFingerprintCallback(listener: AuthenticationListener) {
        Reprint.authenticate(listener)
    }

    // With the timeout enabled, the PIN is only asked again once more than 30 seconds have passed.
    private fun isTimeoutExpired(): Boolean {
        if (!isPinTimeoutEnabled()) return true
        val delta = System.currentTimeMillis() - lastUnlockTime
        // toSeconds truncates, so 30 999 ms gives 30 and no PIN is needed, while 31 000 ms gives
        // 31 and one is.
        return TimeUnit.MILLISECONDS.toSeconds(delta) > 30
    }
}
