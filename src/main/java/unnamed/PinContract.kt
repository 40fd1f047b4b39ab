/*
 * Pairs the PIN presenter, which receives key presses, the lock mode and a screenshot, with the
 * view callbacks it drives for dots, logo, hint text, error state, fingerprint UI, skip button,
 * granting entry and removing the screen.
 */
package unnamed

import android.graphics.Bitmap
import com.getkeepsafe.browser.lock.service.PinMode

interface PinContract {
    interface PinPresenterContract : Presenter<PinViewContract> {
        fun setPinMode(mode: PinMode)
        fun addDigit(digit: String)
        fun deleteDigit()
        fun applyScreenshot(bitmap: Bitmap?)
    }

    interface PinViewContract : ErrorView {
        fun removePinScreen()
        fun updatePinAction(label: String)
        fun updateLogoState(length: Int)
        fun grantEntry()
        fun updateDotCount(count: Int)
        fun showErrorState()
        fun hideErrorState()
        fun showFingerprint()
        fun hideFingerprint()
        fun showFingerprintError(error: String)
        fun clearFingerprintError()
        fun showSkip()
        fun hideSkip()
    }
}
