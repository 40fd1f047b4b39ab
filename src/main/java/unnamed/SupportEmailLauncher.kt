/*
 * Sends a support email through the SupportService interface. It gathers OS, device, tracking id,
 * SIM and network country, language and carrier details into a text body. It addresses a mailto
 * SENDTO intent with a fixed subject resource and starts a chooser from the Application context.
 * Any exception while starting it is caught and logged only when Logger.treeCount() is above zero.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import java.util.Locale

import com.amplitude.api.DeviceInfo
import com.getkeepsafe.browser.R

internal class SupportEmailLauncher(
        private val application: Application,
        private val resources: Resources,
        private val deviceInfo: DeviceInfo,
        private val manifestService: ManifestService) : SupportService {

    override fun sendSupportEmail(comment: String?) {
        val commentLine = if (comment != null) "---\n$comment\n" else ""

        // Uppercased with Locale.ROOT so the country code does not depend on the device language.
        val iso = application.telephonyManager().simCountryIso.toUpperCase(Locale.ROOT)
        val cc = application.telephonyManager().networkCountryIso.toUpperCase(Locale.ROOT)

        // Each newline in the comment gets the template's indent, so trimIndent strips the same
        // margin from every line; for "a\nb" both lines end flush left. tid reads None when the
        // user details or tracking id are null.
        val email =  """
            <Please describe your issue here>


            ${commentLine.replace("\n", "\n            ")}
            ---
            App: 1.4.3
            OS: ${deviceInfo.osName} ${deviceInfo.osVersion}
            tid: ${manifestService.userDetails().value?.trackingId ?: "None"}
            Brand: ${deviceInfo.manufacturer}/${deviceInfo.brand}
            Model: ${deviceInfo.model}
            SIM country: $iso
            Network country: $cc
            Language: ${deviceInfo.language}
            Carrier: ${deviceInfo.carrier}
        """.trimIndent()

        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "browser-support@mail.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.paywall_support_email_subject))
        intent.putExtra(Intent.EXTRA_TEXT, email)

        try {
            val chooserIntent = Intent.createChooser(intent, resources.getString(R.string.action_contact_support))
            // Started from the Application context, so it needs a task of its own.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(chooserIntent)
        } catch (e: Exception) {
            if (Logger.treeCount() > 0) {
                Logger.error(e, "Error in creating support email")
            }
        }
    }
}
