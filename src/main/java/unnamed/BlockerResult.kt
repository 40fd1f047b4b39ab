/*
 * Request check outcome: an allowed flag plus the blocking category, empty unless blocked.
 */
package unnamed

data class BlockerResult (val isAllowed: Boolean, val category: String = "")
