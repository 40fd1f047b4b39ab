/*
 * Shows tab settings as a switch for the default-tab option and a radio group of timeouts, both
 * mirrored to the presenter. User changes flow out through saveDefaultTabState and setTabTimeout.
 * The presenter pushes stored values in through setDefaultTabState and setInitialTabTimeout, and
 * the two mappings between radio ids and PurpleTimeout must stay inverse.
 */
package com.getkeepsafe.browser.tab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.widget.RadioGroup
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.R.id as Id
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.tab.service.PurpleTimeout
import unnamed.SettingsTabPresenter
import unnamed.TabSettingsContract

class TabSettingsActivity : PinMvpActivity<TabSettingsContract.Presenter>(), TabSettingsContract.View {
    override var presenter: TabSettingsContract.Presenter = SettingsTabPresenter(this)

    companion object {
        fun createIntent(context: Context) = Intent(context, TabSettingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_settings)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById<Toolbar>(Id.tab_settings_toolbar))
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // The listeners are attached in onCreate, so any programmatic isChecked or check call
        // after this also fires them and passes the same value back to the presenter.
        findViewById<SwitchCompat>(Id.tab_settings_default).setOnCheckedChangeListener { _, isChecked ->
            presenter.saveDefaultTabState(isChecked)
        }

        // Any id other than options 1 to 3 maps to NEVER, including option_0 and the -1 that
        // RadioGroup passes when the selection is cleared.
        findViewById<RadioGroup>(Id.tab_settings_timeout_container).setOnCheckedChangeListener { _, i ->
            presenter.setTabTimeout(when (i) {
                R.id.tabs_settings_timeout_option_1 -> PurpleTimeout.IMMEDIATE
                R.id.tabs_settings_timeout_option_2 -> PurpleTimeout.FIVE_MINUTES
                R.id.tabs_settings_timeout_option_3 -> PurpleTimeout.THIRTY_MINUTES
                else -> PurpleTimeout.NEVER
            })
        }
    }

    override fun setDefaultTabState(enabled: Boolean) {
        findViewById<SwitchCompat>(Id.tab_settings_default).isChecked = enabled
    }

    override fun setInitialTabTimeout(timeout: PurpleTimeout) {
        // NEVER and any other value select option_0, which the listener maps back to NEVER, so the
        // round trip keeps the same value.
        when (timeout) {
            PurpleTimeout.IMMEDIATE -> R.id.tabs_settings_timeout_option_1
            PurpleTimeout.FIVE_MINUTES -> R.id.tabs_settings_timeout_option_2
            PurpleTimeout.THIRTY_MINUTES -> R.id.tabs_settings_timeout_option_3
            else -> R.id.tabs_settings_timeout_option_0
        }.let { id ->
            findViewById<RadioGroup>(Id.tab_settings_timeout_container).check(id)
        }
    }
}
