/*
 * Drives a four-digit PIN keypad in two modes. ENTER checks the input against the stored PIN.
 * CREATE asks for a PIN twice and saves it when both entries match. Key presses go through
 * addDigit and deleteDigit into a small state machine held in lockState, and that state also picks
 * the hint text in updateHint. In ENTER mode the presenter doubles as the fingerprint listener,
 * which onPause registers and onDetach cancels, and a successful unlock reaches the view after a
 * short timer on the main thread.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.lock.service.LockState
import com.getkeepsafe.browser.lock.service.PinMode
import com.github.ajalt.reprint.core.AuthenticationFailureReason
import com.github.ajalt.reprint.core.AuthenticationListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PinPresenter(
        private var view: PinContract.PinViewContract?,
        private val resources: Resources = App.appModule.resources,
        private val lockService: LockService = App.serviceModule.lockService,
        private val screenshotService: ScreenshotCache = App.serviceModule.screenshotCache,
        private val analytics: Analytics = App.analyticsModule.analytics
) : PinContract.PinPresenterContract, AuthenticationListener {
    private var pinMode = PinMode.ENTER
    private var lockState = LockState.ENTER
    /**
     * Read once at construction, so a PIN saved later through setPin by this presenter is not seen
     * here.
     */
    private var savedPin = lockService.getPin()
    /**
     * Holds the first CREATE entry until the repeat entry is compared against it.
     */
    private var firstPin = ""
    private var enteredPin = ""

    override fun onAttach(view: PinContract.PinViewContract?) {
        this.view = view
    }

    /**
     * Resets the buffer and starts the state machine at the mode's first step, then redraws zero
     * dots and the hint. Fingerprint is offered only in ENTER mode with the setting on; otherwise
     * any pending fingerprint request is cancelled.
     */
    override fun onPause() {
        enteredPin = ""
        lockState = when (pinMode) {
            PinMode.CREATE -> LockState.CREATE_ENTER
            else -> LockState.ENTER
        }

        analytics.trackEvent("PIN_VIEW")

        view?.updateDotCount(enteredPin.length)
        view?.updateLogoState(enteredPin.length)
        updateHint()

        if (lockService.isFingerprintEnabled() && pinMode == PinMode.ENTER) {
            view?.showFingerprint()
            lockService.registerFingerprintCallback(this)
        } else {
            view?.hideFingerprint()
            lockService.cancelFingerprint()
        }
    }

    override fun onDetach() {
        analytics.setUserProperty("pin_set", lockService.isPinEnabled())

        when (pinMode) {
            PinMode.CREATE -> view?.removePinScreen()
            else -> Unit
        }

        lockService.cancelFingerprint()
    }

    override fun setPinMode(mode: PinMode) {
        pinMode = mode

        when (pinMode) {
            PinMode.CREATE -> view?.showSkip()
            else -> {
                view?.hideSkip()

                // With no stored PIN there is nothing to check, so entry is granted at once.
                if (!lockService.hasPin()) {
                    view?.grantEntry()
                }
            }
        }
    }

    override fun addDigit(digit: String) {
        // Once a correct PIN is accepted, further taps during the grant delay are ignored.
        if (lockState == LockState.SUCCESS) return

        enteredPin += digit

        // A fifth or later digit is still appended but is neither processed nor drawn, so
        // processEntry only sees one to four characters.
        if (enteredPin.length > 4) {
            return
        }

        processEntry(enteredPin)
    }

    private fun processEntry(entry: String) {
        // Below four digits the only change is clearing the error. The first digit after an error
        // moves the state back: after PIN_ERROR, typing 7 sets ENTER and the hint returns to the
        // enter prompt.
        if (entry.length < 4) {
            view?.hideErrorState()
            lockState = when {
                entry.length == 1 && lockState == LockState.VERIFY_ERROR -> LockState.CREATE_ENTER
                entry.length == 1 && lockState == LockState.PIN_ERROR -> LockState.ENTER
                else -> lockState
            }
        } else {
            when (pinMode) {
                PinMode.ENTER -> {
                    if (enteredPin == savedPin) {
                        lockState = LockState.SUCCESS
                        analytics.trackEvent("PIN_SUCCESS", "type" to "pin")

                        // grantEntry runs on the main thread 500 ms later, so the tail of this
                        // method draws the fourth dot first.
                        Observable.timer(500, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .ignoreElements()
                                .subscribe { view?.grantEntry() }
                    } else {
                        lockState = LockState.PIN_ERROR
                        view?.updateLogoState(enteredPin.length)
                        view?.updateDotCount(enteredPin.length)
                        view?.showErrorState()
                        updateHint()

                        // The four error dots stay drawn while the buffer and the logo reset, and
                        // return skips the tail that would redraw the dots; the next digit starts
                        // a fresh attempt.
                        enteredPin = ""
                        view?.updateLogoState(enteredPin.length)

                        analytics.trackEvent("PIN_FAIL", "type" to "pin")
                        return
                    }
                }
                PinMode.CREATE -> {
                    when (lockState) {
                        // First entry: store it, clear the buffer and fall through to the tail,
                        // which draws zero dots and the repeat hint.
                        LockState.CREATE_ENTER -> {
                            firstPin = enteredPin
                            view?.updateLogoState(enteredPin.length)
                            lockState = LockState.CREATE_REPEAT
                            enteredPin = ""

                            analytics.trackEvent("PIN_CREATE")
                        }
                        LockState.CREATE_REPEAT -> {
                            // On a match, creating the PIN also turns fingerprint on. lockState
                            // stays CREATE_REPEAT and the buffer keeps its four digits until the
                            // screen is removed 200 ms later.
                            if (firstPin == enteredPin) {
                                lockService.setPin(enteredPin)
                                lockService.setFingerprintEnabled(true)

                                analytics.trackEvent("PIN_CONFIRM")

                                Observable.timer(200, TimeUnit.MILLISECONDS)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .ignoreElements()
                                        .subscribe { view?.removePinScreen() }
                            } else {
                                // firstPin is kept, but VERIFY_ERROR returns to CREATE_ENTER on
                                // the next digit or delete, so both entries must be typed again.
                                lockState = LockState.VERIFY_ERROR
                                view?.updateLogoState(enteredPin.length)
                                view?.updateDotCount(enteredPin.length)
                                view?.showErrorState()
                                updateHint()

                                enteredPin = ""
                                view?.updateLogoState(enteredPin.length)
                                return
                            }
                        }
                        else -> return
                    }
                }
                else -> Unit
            }
        }

        view?.updateLogoState(enteredPin.length)
        view?.updateDotCount(enteredPin.length)
        updateHint()
    }

    /**
     * Deleting on an empty buffer still redraws the keypad and clears any error. It also moves
     * PIN_ERROR or VERIFY_ERROR back to the matching entry step.
     */
    override fun deleteDigit() {
        if (enteredPin.isNotEmpty()) {
            enteredPin = enteredPin.substring(0, enteredPin.length - 1)
        }

        view?.hideErrorState()
        view?.updateLogoState(enteredPin.length)
        view?.updateDotCount(enteredPin.length)
        lockState = when (lockState) {
            LockState.VERIFY_ERROR -> LockState.CREATE_ENTER
            LockState.PIN_ERROR -> LockState.ENTER
            else -> lockState
        }
        updateHint()
    }

    private fun updateHint() {
        // States with no mapping, such as SUCCESS, fall back to the enter prompt.
        val text = when (lockState) {
            LockState.ENTER -> resources.getString(R.string.pin_request_enter)
            LockState.CREATE_ENTER -> resources.getString(R.string.pin_request_create)
            LockState.CREATE_REPEAT -> resources.getString(R.string.pin_request_repeat)
            LockState.PIN_ERROR -> resources.getString(R.string.pin_error_incorrect)
            LockState.VERIFY_ERROR -> resources.getString(R.string.pin_error_no_match)
            else -> resources.getString(R.string.pin_request_enter)
        }

        view?.updatePinAction(text)
    }

    /**
     * Marks the lock service unlocked and replaces the cached screenshot with the given bitmap,
     * which may be null.
     */
    override fun applyScreenshot(bitmap: Bitmap?) {
        lockService.setLocked(false)
        screenshotService.clearBitmap()
        screenshotService.currentBitmap = bitmap
    }

    /**
     * A fingerprint success grants entry after 300 ms and leaves lockState and the typed digits
     * unchanged.
     */
    override fun onSuccess(moduleTag: Int) {
        view?.hideErrorState()
        view?.clearFingerprintError()

        Observable.timer(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElements()
                .subscribe { view?.grantEntry() }

        analytics.trackEvent("PIN_SUCCESS", "type" to "fingerprint")
    }

    /**
     * Only the message differs: fatal errors get the fatal string and all others the unrecognized
     * string. Both paths clear earlier errors first and log a fingerprint failure.
     */
    override fun onFailure(reason: AuthenticationFailureReason?, fatal: Boolean, errMsg: CharSequence?, moduleCode: Int, vendorCode: Int) {
        if (fatal) {
            view?.clearFingerprintError()
            view?.hideErrorState()

            view?.showFingerprintError(resources.getString(R.string.fingerprint_error_fatal))
        } else {
            view?.clearFingerprintError()
            view?.hideErrorState()

            view?.showFingerprintError(resources.getString(R.string.fingerprint_error_unrecognized))
        }

        analytics.trackEvent("PIN_FAIL", "type" to "fingerprint")
    }
}
