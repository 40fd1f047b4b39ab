/*
 * Pairs the tab switcher presenter with its view. The presenter handles selecting, opening and
 * closing tabs, bulk close, erase and reopen events, and callback-based screenshot loading. The
 * view shows the tab list, the title count and a close prompt.
 */
package unnamed

import android.graphics.Bitmap

interface TabSwitcherContract {
    interface Presenter : MvpPresenter<TabSwitcherContract.View> {
        fun selectTab(tab: Tab)
        fun openNewTab()
        fun closeTab(tab: Tab)
        fun onAllTabsClosed()
        fun onDataErased()
        fun onTabsReopened()
        fun onTabsRefreshed()
        fun loadScreenshot(screenshotId: String, onScreenshotLoaded: (Bitmap) -> Unit)
    }

    interface View : MvpView {
        fun updateTabList(tabs: List<Any>, isReviewEligible: Boolean)
        fun showCloseTabPrompt(toastMessage: String)
        fun closeTabsActivity()
        fun updateTitle(size: Int)
    }
}
