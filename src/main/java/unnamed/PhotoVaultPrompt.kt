/*
 * Builds and shows two nearly identical dialogs from inflated layouts, one asking to install and
 * one asking to update, and reports each step to analytics. Each dialog logs a view event when
 * shown and a dismiss event when cancelled. The close icon logs the dismiss event itself and then
 * dismisses the dialog. The action button logs an accept event, dismisses the dialog and calls
 * openKiiSafe with the activity.
 */
package unnamed

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.getkeepsafe.browser.R

object PhotoVaultPrompt {
    fun showInstallPrompt(activity: Activity, analytics: Analytics) {
        val context = activity
        val view = View.inflate(context, R.layout.dialog_photo_vault, null)
        val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()

        dialog.setOnShowListener { analytics.trackEvent("PV_INSTALL_PROMPT") }
        // Cancel covers the system back press, so leaving by back and leaving by the close icon
        // both record the same dismiss event.
        dialog.setOnCancelListener { analytics.trackEvent("PV_INSTALL_PROMPT_DISMISS") }

        view.findViewById<ImageView>(R.id.install_dialog_close).setOnClickListener {
            analytics.trackEvent("PV_INSTALL_PROMPT_DISMISS")
            dialog.dismissDialog()
        }

        view.findViewById<Button>(R.id.button_get_pv).setOnClickListener {
            analytics.trackEvent("PV_INSTALL_PROMPT_ACCEPT")
            dialog.dismissDialog()
            openKiiSafe(activity)
        }

        dialog.showDialog()
    }

    /**
     * Same flow as showInstallPrompt, with the update layout, the update view ids and the
     * PV_UPDATE_ event names.
     */
    fun showUpdatePrompt(activity: Activity, analytics: Analytics) {
        val context = activity
        val view = View.inflate(context, R.layout.dialog_update_photo_vault, null)
        val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()

        dialog.setOnShowListener { analytics.trackEvent("PV_UPDATE_PROMPT") }
        dialog.setOnCancelListener { analytics.trackEvent("PV_UPDATE_PROMPT_DISMISS") }

        view.findViewById<ImageView>(R.id.update_dialog_close).setOnClickListener {
            analytics.trackEvent("PV_UPDATE_PROMPT_DISMISS")
            dialog.dismissDialog()
        }

        view.findViewById<Button>(R.id.button_update_pv).setOnClickListener {
            analytics.trackEvent("PV_UPDATE_PROMPT_ACCEPT")
            dialog.dismissDialog()
            openKiiSafe(activity)
        }

        dialog.showDialog()
    }
}
