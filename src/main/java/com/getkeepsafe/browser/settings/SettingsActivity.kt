/*
 * Shows the main settings screen: a toolbar with an up button and three rows that each start a
 * separate settings activity, for blockers, PIN and tabs. Every row builds its intent through the
 * target's createIntent, and the screen keeps no state of its own.
 */
package com.getkeepsafe.browser.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.R.id as Id
import com.getkeepsafe.browser.blockers.BlockerSettingsActivity
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.lock.PinSettingsActivity
import com.getkeepsafe.browser.tab.TabSettingsActivity
import unnamed.MainSettingsContract
import unnamed.MainSettingsPresenter

class SettingsActivity : PinMvpActivity<MainSettingsContract.Presenter>(), MainSettingsContract.View {
    override var presenter: MainSettingsContract.Presenter = MainSettingsPresenter(this)

    companion object {
        fun createIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById<Toolbar>(Id.settings_toolbar))
        // supportActionBar is null when no action bar is set, and let then skips this setup; the
        // title, up arrow and home button are enabled together.
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // Each click starts a new activity on top of this one, which stays on the back stack.
        findViewById<LinearLayout>(Id.settings_blockers).setOnClickListener {
            startActivity(BlockerSettingsActivity.createIntent(this))
        }

        findViewById<TextView>(Id.settings_pin).setOnClickListener {
            startActivity(PinSettingsActivity.createIntent(this))
        }

        findViewById<TextView>(Id.settings_tabs).setOnClickListener {
            startActivity(TabSettingsActivity.createIntent(this))
        }
    }
}
