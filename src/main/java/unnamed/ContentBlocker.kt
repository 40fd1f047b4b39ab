/*
 * Checks requests against category block lists and enables, queries or lists categories.
 */
package unnamed

import android.net.Uri

interface ContentBlocker {
    fun checkRequest(host: Uri, resource: Uri): BlockerResult
    fun setCategoryEnabled(category: String, enable: Boolean)
    fun isCategoryEnabled(category: String): Boolean
    fun getEnabledCategories(): List<String>
}
