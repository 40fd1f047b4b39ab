/*
 * Shows four VPN dialogs. Each one inflates a layout into an AlertDialog and wires its buttons to
 * the caller's callbacks. The two informational prompts dismiss first and then call accept; the
 * error and permission prompts call retry or close first and then dismiss. Only the error and
 * permission dialogs treat a cancel, such as a back press, as close. Cancelling an informational
 * prompt calls no callback.
 */
package unnamed

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.getkeepsafe.browser.R

object VpnDialogs {
    fun showFyiPrompt(activity: Activity, accept: () -> Unit) {
        val view = View.inflate(activity, R.layout.dialog_vpn_fyi_prompt, null)
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        // The dismiss button only closes the dialog; accept is not called.
        view.findViewById<Button>(R.id.vpn_prompt_dismiss).setOnClickListener { dialog.dismissDialog() }
        view.findViewById<Button>(R.id.vpn_prompt_accept).setOnClickListener {
            dialog.dismissDialog()
            accept()
        }

        dialog.showDialog()
    }

    fun showHttpPrompt(activity: Activity, accept: () -> Unit) {
        val view = View.inflate(activity, R.layout.dialog_vpn_http_prompt, null)
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        view.findViewById<Button>(R.id.vpn_prompt_dismiss).setOnClickListener { dialog.dismissDialog() }
        view.findViewById<Button>(R.id.vpn_prompt_accept).setOnClickListener {
            dialog.dismissDialog()
            accept()
        }

        dialog.showDialog()
    }

    fun showErrorPrompt(activity: Activity, retry: () -> Unit, close: () -> Unit) {
        val view = View.inflate(activity, R.layout.dialog_vpn_error, null)
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        // A cancel reports close, just like the close icon, so the caller hears about every way
        // out except retry.
        dialog.setOnCancelListener {
            close()
            dialog.dismissDialog()
        }

        view.findViewById<ImageView>(R.id.vpn_error_close).setOnClickListener {
            close()
            dialog.dismissDialog()
        }

        view.findViewById<Button>(R.id.vpn_error_retry).setOnClickListener {
            retry()
            dialog.dismissDialog()
        }

        dialog.showDialog()
    }

    fun showPermissionPrompt(activity: Activity, retry: () -> Unit, close: () -> Unit) {
        val view = View.inflate(activity, R.layout.dialog_vpn_permission, null)
        val dialog = AlertDialog.Builder(activity)
                .setView(view)
                .create()

        dialog.setOnCancelListener {
            close()
            dialog.dismissDialog()
        }

        view.findViewById<ImageView>(R.id.vpn_permission_close).setOnClickListener {
            close()
            dialog.dismissDialog()
        }

        // The close icon and the dismiss button both report close; only the retry button reports
        // retry.
        view.findViewById<Button>(R.id.vpn_permission_dismiss).setOnClickListener {
            close()
            dialog.dismissDialog()
        }

        view.findViewById<Button>(R.id.vpn_permission_retry).setOnClickListener {
            retry()
            dialog.dismissDialog()
        }

        dialog.showDialog()
    }
}
