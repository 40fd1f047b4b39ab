/*
 * Runs the lock settings screen. onPause pushes the stored PIN, fingerprint and timeout flags into
 * the view and decides which rows to show. Each toggle writes straight through to LockService, and
 * onDetach reports the final three flags as a single analytics event.
 */
package unnamed

import com.getkeepsafe.browser.common.core.App

class SettingsPresenter(
        private var view: SettingsContract.SettingsViewContract?,
        private val lockService: LockService = App.serviceModule.lockService,
        private val analytics: Analytics = App.analyticsModule.analytics
) : SettingsContract.SettingsPresenterContract {
    override fun onAttach(view: SettingsContract.SettingsViewContract?) {
        this.view = view
    }

    /**
     * Reads every value fresh from LockService on each call, so changes made on the PIN screen
     * show up the next time this runs.
     */
    override fun onPause() {
        view?.setInitialPinState(lockService.isPinEnabled())
        view?.setInitialFingerprintState(lockService.isFingerprintEnabled())
        view?.setInitialPinTimeoutState(lockService.isPinTimeoutEnabled())

        when {
            // hasPin chooses between the change and add actions, while isPinEnabled gates
            // fingerprint below.
            lockService.hasPin() -> view?.showChangePin()
            else -> view?.showAddPin()
        }

        when {
            // The row shows only when both conditions hold; for example, a PIN that is enabled on
            // a device without fingerprint support hides it.
            lockService.isPinEnabled() && lockService.isFingerprintAvailable() -> view?.showFingerprintSetting()
            else -> view?.hideFingerprintSetting()
        }

        analytics.trackEvent("PIN_SETTINGS_VIEW")
    }

    override fun onDetach() {
        analytics.trackEvent(
                "PIN_SETTINGS_CONFIRM",
                "pin_set" to lockService.isPinEnabled(),
                "fingerprint_set" to lockService.isFingerprintEnabled(),
                "pin_timeout_set" to lockService.isPinTimeoutEnabled()
        )
    }

    override fun onFingerprintToggled(isEnabled: Boolean) {
        lockService.setFingerprintEnabled(isEnabled)

        when {
            // Visibility follows whether a PIN is set, not the new toggle value.
            lockService.isPinEnabled() && lockService.isFingerprintAvailable() -> view?.showFingerprintSetting()
            else -> view?.hideFingerprintSetting()
        }
    }

    /**
     * Only stores the flag. The fingerprint row's visibility is not recomputed here; it updates on
     * the next onPause or fingerprint toggle.
     */
    override fun onPinToggled(isEnabled: Boolean) {
        lockService.setPinEnabled(isEnabled)
    }

    override fun onPinTimeoutToggled(isEnabled: Boolean) {
        lockService.setPinTimeoutEnabled(isEnabled)
    }
}
