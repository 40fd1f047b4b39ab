/*
 * Lets the user turn four tracker-blocking categories on or off with switches and passes each
 * change to the presenter. Categories are named by the plain strings "Advertising", "Analytics",
 * "Social" and "Content". The switch listeners send these names, and setInitialCategoryState
 * matches the same names to find a switch, so a spelling change must be made in both places.
 */
package com.getkeepsafe.browser.blockers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import unnamed.TrackerSettingsContract.TrackerSettingsPresenter
import unnamed.TrackerSettingsContract.TrackerSettingsView
import unnamed.TrackerSettingsPresenterImpl

class BlockerSettingsActivity : PinMvpActivity<TrackerSettingsPresenter>(), TrackerSettingsView {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, BlockerSettingsActivity::class.java)
        }
    }

    /**
     * The presenter is created in the field initializer with this activity as its view.
     */
    override var presenter: TrackerSettingsPresenter = TrackerSettingsPresenterImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocker_settings)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.blocker_settings_toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Each listener reports its switch's fixed category name and new checked state.
        findViewById<SwitchCompat>(R.id.blocker_settings_ads)
            .setOnCheckedChangeListener { _, isChecked -> presenter.setCategoryEnabled("Advertising", isChecked) }

        findViewById<SwitchCompat>(R.id.blocker_settings_analytics)
            .setOnCheckedChangeListener { _, isChecked -> presenter.setCategoryEnabled("Analytics", isChecked) }

        findViewById<SwitchCompat>(R.id.blocker_settings_social)
            .setOnCheckedChangeListener { _, isChecked -> presenter.setCategoryEnabled("Social", isChecked) }

        findViewById<SwitchCompat>(R.id.blocker_settings_content)
            .setOnCheckedChangeListener { _, isChecked -> presenter.setCategoryEnabled("Content", isChecked) }
    }

    /**
     * If this runs after initializeUi, setting isChecked to a different value fires that switch's
     * listener, so the initial state is also passed to presenter.setCategoryEnabled.
     */
    override fun setInitialCategoryState(category: String, initialState: Boolean) {
        // A category name other than the four listed leaves every switch unchanged.
        when (category) {
            "Advertising" ->
                findViewById<SwitchCompat>(R.id.blocker_settings_ads).isChecked = initialState
            "Analytics" ->
                findViewById<SwitchCompat>(R.id.blocker_settings_analytics).isChecked = initialState
            "Social" ->
                findViewById<SwitchCompat>(R.id.blocker_settings_social).isChecked = initialState
            "Content" ->
                findViewById<SwitchCompat>(R.id.blocker_settings_content).isChecked = initialState
        }
    }
}
