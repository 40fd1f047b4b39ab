/*
 * Base activity that calls a presenter method after each framework lifecycle callback and records
 * window focus for isViewVisible. It also offers helpers for opening this app's system settings
 * page and for showing short toasts.
 */
package com.getkeepsafe.browser.common.mvp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import unnamed.Logger
import unnamed.MvpPresenter
import unnamed.MvpView

/**
 * presenter must already hold a value when MvpActivity.onCreate runs, because that method calls
 * presenter.onCreate. It can be set as a property initializer or before super.onCreate.
 */
abstract class MvpActivity<P : MvpPresenter<out MvpView>> : AppCompatActivity(), MvpView {
    protected abstract var presenter: P

    private var isActivityVisible = false
    /**
     * Whether the window has focus now, as onWindowFocusChanged last reported it.
     */
    open val isViewVisible: Boolean
        get() = isActivityVisible

    override fun showError(message: String) {
        super.showError(message)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Window focus is also lost while a dialog or the notification shade has focus, so this
        // can be false while the activity is resumed.
        isActivityVisible = hasFocus
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter writes its state after the framework has saved its own state into the same
        // bundle.
        presenter.onSaveState(outState)
    }

    override fun onPause() {
        super.onPause()
        presenter.onDetach()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun launchAppSettings() {
        Logger.log("Show app settings.")
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The URI is package:com.getkeepsafe.browser, which opens the details screen for that
        // fixed package name.
        val uri = Uri.fromParts("package", "com.getkeepsafe.browser", null)
        intent.data = uri
        startActivity(intent)
    }

    protected fun toastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
