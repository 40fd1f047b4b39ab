/*
 * Collects an email address and hands it to the presenter, or lets the user skip straight to
 * VpnActivity. The presenter drives the screen through showAddEmailProgress, hideAddEmailProgress,
 * startVpnConnection and showError. The submit button calls addEmail only after validateEmail
 * accepts the trimmed text. The progress methods lock and unlock the email field while a request
 * is pending.
 */
package com.getkeepsafe.browser.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.vpn.VpnActivity
import unnamed.AddEmailContracts
import unnamed.AddEmailPresenter
import unnamed.showKeyboard

class AddEmailActivity : PinMvpActivity<AddEmailContracts.Presenter>(), AddEmailContracts.View {
    /**
     * The presenter is built when the activity is constructed, so it receives this activity as its
     * view before onCreate has set the layout.
     */
    override var presenter: AddEmailContracts.Presenter = AddEmailPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_email)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.add_email_toolbar))
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        findViewById<Button>(R.id.add_email_email_submit).setOnClickListener {
            val email = findViewById<TextInputEditText>(R.id.add_email_email).text!!.trim().toString()
            // When validation fails, addEmail is not called, and the field keeps its text.
            if (presenter.validateEmail(email)) {
                presenter.addEmail(email)
            }
        }

        findViewById<TextView>(R.id.add_email_skip).setOnClickListener {
            // Finishing before leaving keeps this screen off the back stack, so Back from
            // VpnActivity does not return here.
            finish()
            startActivity(VpnActivity.createIntent(this))
        }

        findViewById<TextInputEditText>(R.id.add_email_email).showKeyboard()
    }

    override fun onPause() {
        super.onPause()
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard for the email field's window whenever the screen
        // pauses.
        manager.hideSoftInputFromWindow(findViewById<TextInputEditText>(R.id.add_email_email).windowToken,
                0)
    }

    /**
     * The field is disabled and the submit button is hidden, so the email cannot be edited or sent
     * again while a request is running. hideAddEmailProgress undoes exactly these three changes.
     */
    override fun showAddEmailProgress() {
        findViewById<TextInputEditText>(R.id.add_email_email).isEnabled = false
        findViewById<Button>(R.id.add_email_email_submit).visibility = View.GONE
        findViewById<ProgressBar>(R.id.add_email_email_progress).visibility = View.VISIBLE
    }

    override fun hideAddEmailProgress() {
        findViewById<TextInputEditText>(R.id.add_email_email).isEnabled = true
        findViewById<Button>(R.id.add_email_email_submit).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.add_email_email_progress).visibility = View.GONE
    }

    /**
     * This ends the screen the same way as the skip link, once the presenter decides to proceed.
     */
    override fun startVpnConnection() {
        finish()
        startActivity(VpnActivity.createIntent(this))
    }

    override fun showError(message: String) = toastMessage(message)

    companion object {
        fun createIntent(context: Context) = Intent(context, AddEmailActivity::class.java)
    }
}
