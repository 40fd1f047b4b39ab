/*
 * Builds request signatures. The method, a UTC HTTP date, the application id, an optional auth
 * token and the path are joined with newlines, encoded as ISO-8859-1, signed with SHA256withRSA
 * using the supplied private key, and Base64-encoded. The date formatter is shared, so callers can
 * send a Date header that matches the signed date for the same millisecond value.
 */
package unnamed

import android.util.Base64
import java.nio.charset.Charset
import java.security.PrivateKey
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RequestSigner(
            private val applicationIdProvider: () -> String,
            private val privateKeyProvider: () -> PrivateKey,
          val authTokenProvider: () -> String?) {
    /**
     * A null path or a missing token becomes an empty string. With includeAuthToken false, the
     * string is method, date, application id, an empty line, then the path.
     */
    fun buildSignature(method: String, timeMs: Long, path: String?, includeAuthToken: Boolean): String {
        val date = formatHttpDate(timeMs)
        val authToken = if (includeAuthToken) {
            authTokenProvider() ?: ""
        } else {
            ""
        }

        // Newline-separated canonical string, RSA-signed and Base64-encoded
        return (method + "\n" +
                date + "\n" +
                applicationIdProvider() + "\n" +
                authToken + "\n" +
                (path ?: ""))
                    .let { LATIN1.encode(it).array() }
                    .let { signRsaSha256(it) }
                    .let { Base64.encode(it, 2) }
                    .let { String(it, LATIN1) }
    }

    /**
     * A new Signature instance is created and the private key provider is called on every signing,
     * so a changed key is picked up by the next request.
     */
    private fun signRsaSha256(bytes: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(privateKeyProvider())
        signature.update(bytes)
        return signature.sign()
    }

    companion object {
        private val LATIN1 = Charset.forName("ISO-8859-1")

        /**
         * A new formatter is made per call because SimpleDateFormat is not thread-safe. The
         * English locale keeps day and month names fixed whatever the device locale.
         */
        fun formatHttpDate(timeMs: Long): String {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date(timeMs))
        }
    }
}
