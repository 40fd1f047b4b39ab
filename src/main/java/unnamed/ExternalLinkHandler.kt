/*
 * Opens a link that the browser cannot load itself by handing it to another installed app.
 * handleExternalUri parses the string into an Intent, limits it to browser-openable activities and
 * asks the package manager which activities match. It returns false when parsing fails or nothing
 * matches. With one match it asks the user first, through a dialog whose OK listener starts the
 * intent. With several matches it opens the system chooser.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import com.getkeepsafe.browser.R
import java.net.URISyntaxException

object ExternalLinkHandler {
    fun handleExternalUri(activity: Activity, uri: String): Boolean {
        val intent: Intent
        try {
            // Flag 0 parses the string as an intent URI; a malformed string throws
            // URISyntaxException.
            intent = Intent.parseUri(uri, 0)
        } catch (e: URISyntaxException) {
            // False tells the caller that the link was not handed off.
            return false
        }

        // Adding the BROWSABLE category and clearing the component and selector stop the URI from
        // naming a specific target, so only activities that accept links from a browser can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        val packageManager = activity.packageManager
        // Flags 0 gives every activity that can handle the intent; the branches below choose by
        // how many there are.
        val appsThatSupport  = packageManager.queryIntentActivities(intent, 0)
        when (appsThatSupport.size) {
            0 -> return false
            1 -> {
                val appInfo = appsThatSupport[0]
                val appName = appInfo.loadLabel(packageManager)

                // The prompt text is formatted with this app's name and the label of the single
                // matching app.
                showConfirmationDialog(activity, intent,
                        activity.getString(R.string.external_app_prompt_title),
                        activity.getString(R.string.external_app_prompt,
                                activity.getString(R.string.app_name), appName))
            }
            else -> {
                // With two or more matches, the chooser lets the user pick; no confirmation dialog
                // is shown in this case.
                activity.startActivity(Intent.createChooser(intent,
                        activity.getString(R.string.external_app_prompt_title)))

            }
        }

        // True only means the link was handed off; in the single-match case the user can still
        // cancel the dialog.
        return true
    }

    private fun showConfirmationDialog(activity: Activity, intent: Intent, title: String, subtitle: CharSequence) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(subtitle)
                .setPositiveButton(R.string.action_ok, OpenExternalListener(activity, intent))
                .setNegativeButton(R.string.action_cancel, DismissOnClickListener)
        alertDialogBuilder.create().showDialog()
    }

    /**
     * Holds the activity and the prepared intent so that OK can start it later; a failure to start
     * is logged, not thrown.
     */
    private class OpenExternalListener(private val activity: Activity, private val intent: Intent) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            try {
                activity.startActivity(intent)
            } catch (t: Exception) {
                if (Logger.loggerCount() > 0) {
                    Logger.error(t, "Error starting intent from confirmation dialog")
                }
            }
        }
    }

    /**
     * Dismisses the dialog on cancel, logging any exception only when Logger.loggerCount() is
     * above zero.
     */
    private object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            try {
                di.dismiss()
            } catch (t: Exception) {
                if (Logger.loggerCount() > 0) {
                    Logger.error(t, "Error dismissing confirmation dialog")
                }
            }
        }
    }
}
