/*
 * Builds two paywall dialogs from inflated layouts. The terms dialog closes from its accept
 * button. In the support dialog, submit runs the caller's contact callback and then dismisses, and
 * a close icon dismisses without calling back. Both dialogs are shown and dismissed through
 * showDialog and dismissDialog, and the support dialog also hands showDialog the caller's error
 * callback.
 */
package unnamed

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.getkeepsafe.browser.R

object PaywallDialogs {
    fun showTermsDialog(activity: Activity) {
        val view = View.inflate(activity, R.layout.dialog_paywall_terms, null)
        // The dialog is created before the buttons are wired, because their listeners capture it.
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        view.findViewById<Button>(R.id.paywall_terms_accept)
                .setOnClickListener { dialog.dismissDialog() }

        dialog.showDialog()
    }

    fun showSupportDialog(activity: Activity,
                          onContactSupport: () -> Unit,
                          onDisplayError: () -> Unit) {
        val view = View.inflate(activity, R.layout.dialog_paywall_support, null)
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        view.findViewById<ImageView>(R.id.paywall_error_close)
                .setOnClickListener { dialog.dismissDialog() }

        view.findViewById<Button>(R.id.paywall_submit_support)
                .setOnClickListener {
                    onContactSupport.invoke()
                    dialog.dismissDialog()
                }

        dialog.showDialog(onDisplayError)
    }

}
