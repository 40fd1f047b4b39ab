/*
 * Pairs the settings presenter, which receives the three toggle changes, with the view methods it
 * uses to set the initial switch states, show or hide the fingerprint row and choose between
 * changing and adding a PIN.
 */
package unnamed

interface SettingsContract {
    interface SettingsPresenterContract : Presenter<SettingsViewContract> {
        fun onPinToggled(isEnabled: Boolean)
        fun onPinTimeoutToggled(isEnabled: Boolean)
        fun onFingerprintToggled(isEnabled: Boolean)
    }

    interface SettingsViewContract : ErrorView {
        fun setInitialPinState(isOn: Boolean)
        fun setInitialFingerprintState(isOn: Boolean)
        fun setInitialPinTimeoutState(isOn: Boolean)
        fun hideFingerprintSetting()
        fun showFingerprintSetting()
        fun showChangePin()
        fun showAddPin()
    }
}
