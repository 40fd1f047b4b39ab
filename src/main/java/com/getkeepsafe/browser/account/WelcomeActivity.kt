/*
 * The entry screen. It offers either a login or an anonymous start, chosen once per onCreate from
 * the result of hasAnyKnownAppInstalled. Both the login button and the sign-in link finish this
 * screen and open LoginActivity. "Get started" calls continueAnonymously on the presenter. The
 * presenter answers through the progress methods, showError, and vpnAllowed or vpnNotAllowed,
 * which route to VpnActivity or PaywallActivity.
 */
package com.getkeepsafe.browser.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.billing.PaywallActivity
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.vpn.VpnActivity
import unnamed.AnonymousContracts
import unnamed.AnonymousPresenterImpl
import unnamed.hasAnyKnownAppInstalled

class WelcomeActivity : PinMvpActivity<AnonymousContracts.AnonymousPresenter>(), AnonymousContracts.AnonymousView {
    override var presenter: AnonymousContracts.AnonymousPresenter = AnonymousPresenterImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.welcome_toolbar))
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // For example, if hasAnyKnownAppInstalled returns false, shouldShowAnonymous is true: the
        // login button is GONE and the anonymous container is VISIBLE. A true result gives the
        // reverse, so only one of the two choices is ever shown.
        val shouldShowAnonymous = !hasAnyKnownAppInstalled(this)
        findViewById<Button>(R.id.welcome_login).visibility = if (shouldShowAnonymous) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.welcome_anonymous_container).visibility = if (shouldShowAnonymous) View.VISIBLE else View.GONE

        // This button and the sign-in link below lead to the same place. Which one the user sees
        // depends on the visibility chosen above.
        findViewById<Button>(R.id.welcome_login).setOnClickListener {
            finish()
            startActivity(LoginActivity.createIntent(this))
        }

        findViewById<Button>(R.id.welcome_get_started).setOnClickListener {
            presenter.continueAnonymously()
        }

        findViewById<TextView>(R.id.welcome_sign_in).setOnClickListener {
            finish()
            startActivity(LoginActivity.createIntent(this))
        }
    }

    /**
     * While the anonymous request runs, "get started" is hidden, so it cannot be pressed twice.
     * The sign-in link is disabled, so the user cannot leave for the login screen mid-request.
     * hideAnonymousProgress restores both.
     */
    override fun showAnonymousProgress() {
        findViewById<Button>(R.id.welcome_get_started).visibility = View.GONE
        findViewById<ProgressBar>(R.id.welcome_sign_up_progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.welcome_sign_in).isEnabled = false
    }

    override fun hideAnonymousProgress() {
        findViewById<Button>(R.id.welcome_get_started).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.welcome_sign_up_progress).visibility = View.GONE
        findViewById<TextView>(R.id.welcome_sign_in).isEnabled = true
    }

    /**
     * Finishing before navigating removes the welcome screen from the back stack. vpnNotAllowed
     * does the same.
     */
    override fun vpnAllowed() {
        finish()
        startActivity(VpnActivity.createIntent(this))
    }

    override fun vpnNotAllowed() {
        finish()
        startActivity(PaywallActivity.createIntent(this))
    }

    override fun showError(message: String) = toastMessage(message)

    companion object {
        fun createIntent(context: Context) = Intent(context, WelcomeActivity::class.java)
    }
}
