/*
 * Settings screen for the PIN lock, acting as the view for a presenter. Three switches report
 * their changes to the presenter. The presenter sets their starting values and decides which
 * sections are visible. The set/change button opens the PIN screen in CREATE mode.
 */
package com.getkeepsafe.browser.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.lock.service.PinMode

import kotlinx.android.synthetic.main.activity_pin_settings.*

import unnamed.SettingsContract
import unnamed.SettingsPresenter

class PinSettingsActivity : PinMvpActivity<SettingsContract.SettingsPresenterContract>(), SettingsContract.SettingsViewContract {
    override var presenter: SettingsContract.SettingsPresenterContract = SettingsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin_settings)
        initializeUi()
    }

    // region initialization
    private fun initializeUi() {
        setSupportActionBar(pin_settings_toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        pin_settings_set_pin.setOnClickListener {
            // Uses the default request code 0.
            PinActivity.launch(this, PinMode.CREATE)
        }

        // Listeners are attached here, so a later setInitial*State call that changes a switch also
        // reaches the matching presenter toggle method.
        pin_settings_use_pin.setOnCheckedChangeListener { _, isChecked -> presenter.onPinToggled(isChecked) }
        pin_settings_use_fingerprint.setOnCheckedChangeListener { _, isChecked -> presenter.onFingerprintToggled(isChecked) }
        pin_settings_use_timeout.setOnCheckedChangeListener { _, isChecked -> presenter.onPinTimeoutToggled(isChecked) }
    }
    // endregion

    // region view contract methods
    override fun setInitialPinState(enabled: Boolean) {
        // Setting isChecked fires the checked-change listener only when the value actually
        // changes.
        pin_settings_use_pin.isChecked = enabled
    }

    override fun setInitialFingerprintState(enabled: Boolean) {
        pin_settings_use_fingerprint.isChecked = enabled
    }

    override fun setInitialPinTimeoutState(enabled: Boolean) {
        pin_settings_use_timeout.isChecked = enabled
    }

    override fun showAddPin() {
        // With no PIN yet, the PIN and timeout toggles are hidden, and the button reads as "add";
        // showChangePin reverses both.
        pin_settings_pin_container.visibility = View.GONE
        pin_settings_pin_timeout_container.visibility = View.GONE
        pin_settings_set_pin.setText(R.string.pin_settings_action_pin_add)
    }

    override fun showChangePin() {
        pin_settings_pin_container.visibility = View.VISIBLE
        pin_settings_pin_timeout_container.visibility = View.VISIBLE
        pin_settings_set_pin.setText(R.string.pin_settings_action_pin_change)
    }

    override fun showFingerprintSetting() {
        pin_settings_fingerprint_container.visibility =  View.VISIBLE
    }

    override fun hideFingerprintSetting() {
        // GONE removes the fingerprint section from the layout rather than leaving a blank space.
        pin_settings_fingerprint_container.visibility =  View.GONE
    }
    // endregion

    companion object {
        /**
         * Builds an explicit intent for this screen; the caller starts it.
         */
        fun createIntent(context: Context) = Intent(context, PinSettingsActivity::class.java)
    }
}
