/*
 * Immutable value holding a category string and a URL string.
 */
package unnamed

data class BlockedItem(val category: String, val url: String)
