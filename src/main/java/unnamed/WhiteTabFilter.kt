package unnamed

import com.getkeepsafe.browser.browser.view.TabType
/**
 * Matches tabType 0; feeds the white-count analytics field.
 */
internal object WhiteTabFilter : (Tab) -> Boolean {
    override fun invoke(p1: Tab): Boolean {
        return p1.tabType == TabType.WHITE
    }
}
