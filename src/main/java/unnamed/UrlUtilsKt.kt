/*
 * String checks and rewrites for deciding whether text can be loaded as a URL, and for normalizing
 * it.
 */
package unnamed

import android.util.Patterns
import android.webkit.URLUtil

inline fun String.isLoadableUrl(): Boolean
    = !isBlank() && (URLUtil.isNetworkUrl(this) || URLUtil.isFileUrl(this) || URLUtil.isDataUrl(this) || startsWith("error"))

inline fun String.isWebUrlPattern(): Boolean
    = Patterns.WEB_URL.matcher(this).matches() && !startsWith("rtsp://")

inline fun String.withHttpsScheme(): String
    = if (URLUtil.isNetworkUrl(this)) this else "https://$this"

inline fun String.isBase64ImageData(): Boolean
    = URLUtil.isDataUrl(this) && "image" in this && "base64" in this
