/*
 * Wraps a public key's encoded bytes in PEM form: a header line, the Base64 body cut into lines of
 * at most 64 characters, and a footer.
 */
package unnamed

import android.util.Base64
import java.security.PublicKey
import kotlin.math.min

object PemEncoder {
    fun toPem(key: PublicKey): String {
        val encoded = Base64.encodeToString(key.encoded, 2)
        // The capacity counts 27 for the header and its newline, 24 for the footer, the body, and
        // one newline per started line. For a 100-character body, i = 0 and 64 give lines of 64
        // and 36 characters, so 27 + 65 + 37 + 24 = 153, the same as 27 + 24 + 100 + 1 + 1.
        val size = 27 + 24 + encoded.length + encoded.length / 64 + 1

        return StringBuilder(size)
        .append("-----BEGIN PUBLIC KEY-----")
        .append('\n')
        .apply {
            // Body is split into lines of at most 64 characters
            for (i in 0..encoded.lastIndex step 64) {
                append(encoded, i, min(encoded.length, i + 64))
                append('\n')
            }
        }
        .append("-----END PUBLIC KEY-----")
        .toString()
    }
}
