/*
 * Builds a support email body from a placeholder prompt, an optional comment section and app, OS
 * and device details. It then opens a chooser of mail apps for a mailto SENDTO intent, started
 * from the caller's context.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.amplitude.api.DeviceInfo
import com.getkeepsafe.browser.R

/** For creating a support email originating within the app. */
internal object SupportEmailHelper {
    fun startSupportEmail(context: Context, subject: String, comment: String? = null) {
        val deviceInfo = DeviceInfo(context)
        // A null comment drops the whole section, including its separator line.
        val commentLine = if (comment != null) "---\n$comment\n" else ""
        val email = "<Please describe your issue here>\n\n\n" + commentLine +
                "---\nApp: 1.4.3\nOS: ${deviceInfo.osName} ${deviceInfo.osVersion}\n\n" +
                "Brand: ${deviceInfo.manufacturer}/${deviceInfo.brand}\nModel: ${deviceInfo.model}"

        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "browser-support@mail.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, email)

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_contact_support)))
    }
}
