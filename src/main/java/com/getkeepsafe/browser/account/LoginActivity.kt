/*
 * A two-step sign-in screen. The user first enters an email to request a code, then enters that
 * code. Both steps share one layout, and showing one container while hiding the other switches
 * between them. The presenter holds the code-requested flag, and Up and Back read it to step back
 * from the code entry to the email entry instead of closing the screen. The presenter reports
 * progress through the show/hide methods, moves to the code step through codeRequestSuccess, and
 * ends the flow through vpnAllowed or vpnNotAllowed, which open VpnActivity or PaywallActivity.
 */
package com.getkeepsafe.browser.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.billing.PaywallActivity
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.vpn.VpnActivity
import unnamed.LoginContracts
import unnamed.LoginPresenterImpl
import unnamed.showKeyboard

class LoginActivity : PinMvpActivity<LoginContracts.LoginPresenter>(), LoginContracts.LoginView {
    override var presenter: LoginContracts.LoginPresenter = LoginPresenterImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.login_toolbar))
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        findViewById<Button>(R.id.login_email_submit).setOnClickListener {
            // The email is trimmed before it is validated, so surrounding spaces never reach
            // requestCode.
            val email = findViewById<TextInputEditText>(R.id.login_email).text!!.trim().toString()
            if (presenter.validateEmail(email)) {
                presenter.requestCode(email)
                // The prompt is filled in right after the request is sent, not when it succeeds.
                // It is formatted from login_code_enter with the email as its argument. Because
                // the code container is still hidden at this point, the prompt is ready when
                // codeRequestSuccess shows it.
                findViewById<TextView>(R.id.login_code_email).text = getString(R.string.login_code_enter, email)
            }
        }

        findViewById<Button>(R.id.login_code_submit).setOnClickListener {
            // The code is trimmed in the same way, and submitCode runs only when validateCode
            // accepts it.
            val code = findViewById<TextInputEditText>(R.id.login_code).text!!.trim().toString()
            if (presenter.validateCode(code)) {
                presenter.submitCode(code)
            }
        }

        findViewById<TextInputEditText>(R.id.login_email).showKeyboard()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item has no itemId, so it falls to the else branch and is handled by the
        // superclass.
        return when (item?.itemId) {
            android.R.id.home -> {
                // While a code has been requested, Up returns to the email step and clears that
                // flag instead of leaving the screen.
                if (presenter.isCodeRequested()) {
                    showEmailInput()
                    presenter.setCodeRequested(false)
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back returns to the email step under the same condition as Up, and clears the flag
        // likewise.
        if (presenter.isCodeRequested()) {
            showEmailInput()
            presenter.setCodeRequested(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(findViewById<TextInputEditText>(R.id.login_email).windowToken,
                0)
    }

    /**
     * Both fields are cleared, so returning to the email step starts blank and leaves no old code
     * behind. The progress states of either step are not reset here.
     */
    private fun showEmailInput() {
        findViewById<TextInputEditText>(R.id.login_email).setText("")
        findViewById<TextInputEditText>(R.id.login_code).setText("")
        findViewById<LinearLayout>(R.id.login_email_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.login_code_container).visibility = View.GONE
    }

    override fun showCodeProgress() {
        findViewById<TextInputEditText>(R.id.login_email).isEnabled = false
        findViewById<Button>(R.id.login_email_submit).visibility = View.GONE
        findViewById<ProgressBar>(R.id.login_email_progress).visibility = View.VISIBLE
    }

    override fun hideCodeProgress() {
        findViewById<TextInputEditText>(R.id.login_email).isEnabled = true
        findViewById<Button>(R.id.login_email_submit).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.login_email_progress).visibility = View.GONE
    }

    /**
     * The order matters: the email container is hidden and its progress cleared, then the code
     * container is shown with its field enabled and its button visible. The keyboard is raised on
     * the code field last, once that field is visible and enabled.
     */
    override fun codeRequestSuccess() {
        findViewById<LinearLayout>(R.id.login_email_container).visibility = View.GONE
        hideCodeProgress()
        findViewById<LinearLayout>(R.id.login_code_container).visibility = View.VISIBLE
        hideLoginProgress()
        findViewById<TextInputEditText>(R.id.login_code).showKeyboard()
    }

    /**
     * While a login is in progress, the code field is locked and its submit button is replaced by
     * a progress bar. This blocks a second submit, and hideLoginProgress reverses it.
     */
    override fun showLoginProgress() {
        findViewById<TextInputEditText>(R.id.login_code).isEnabled = false
        findViewById<Button>(R.id.login_code_submit).visibility = View.GONE
        findViewById<ProgressBar>(R.id.login_code_progress).visibility = View.VISIBLE
    }

    override fun hideLoginProgress() {
        findViewById<TextInputEditText>(R.id.login_code).isEnabled = true
        findViewById<Button>(R.id.login_code_submit).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.login_code_progress).visibility = View.GONE
    }

    /**
     * The presenter calls this when the login result permits the VPN. The screen finishes first,
     * so Back from the next screen does not return to the login steps.
     */
    override fun vpnAllowed() {
        finish()
        startActivity(VpnActivity.createIntent(this))
    }

    /**
     * This is the other outcome of a login. It finishes the screen in the same way but opens the
     * paywall instead.
     */
    override fun vpnNotAllowed() {
        finish()
        startActivity(PaywallActivity.createIntent(this))
    }

    override fun showError(message: String) = toastMessage(message)

    companion object {
        fun createIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }
}
