/*
 * Predicate that accepts only tabs whose tabType is WHITE, used when counting tabs.
 */
package unnamed

import com.getkeepsafe.browser.browser.view.TabType
internal object WhiteTabFilter : (Tab) -> Boolean {
    override fun invoke(tab: Tab): Boolean {
        return tab.tabType == TabType.WHITE
    }
}
