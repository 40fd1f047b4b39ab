package unnamed

import android.graphics.Bitmap
import com.getkeepsafe.browser.tab.service.PurpleTimeout
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Keeps the open tabs, the active tab and the type that new tabs get by default.
 */
interface TabManager {

    /**
     * This is declared as var, so implementations must allow the timeout to be replaced after
     * construction.
     */
    var timeout: PurpleTimeout

    /**
     * Creates a new tab for the url provided, if none provided creates a blank tab
     *
     * @param url the url to open in the new tab, null if creating a blank tab
     * @param tabType the type of the new tab (TabType), null for the default type
     */
    fun newTab(url: String? = null, tabType: Int? = null)

    /**
     * Closes all open tabs
     *
     * @param deleteAllData whether the cookies are removed too (erase history)
     */
    fun closeAllTabs(deleteAllData: Boolean = false)

    /**
     * Stores the type (TabType) that new tabs get when no type is given
     *
     * @param tabType the default type of new tabs
     */
    fun setDefaultTabType(tabType: Int)

    /**
     * Changes the active tab's type, as long as the tab has no url
     *
     * @param tabType the new type (TabType) of the active tab
     */
    fun setActiveTabType(tabType: Int)

    /**
     * Saves the current tabs
     */
    fun persist()

    /**
     * Gets the type (TabType) that new tabs get when no type is given
     */
    fun getDefaultTabType(): Int

    /**
     * Gets the name of the default tab type, "white" or "purple"
     */
    fun getDefaultTabTypeName(): String

    /**
     * Makes the given tab the active one and moves it to the end of the tabs (adding it if it is
     * not among them)
     *
     * @param tab the tab to select
     */
    fun selectTab(tab: Tab)

    /**
     * Gets the tabs
     */
    val tabs: List<Tab>

    /**
     * Takes the Tab instance itself instead of an index, so the caller need not know where the tab
     * sits in the list.
     */
    fun removeTab(tab: Tab)


    /**
     * @return an observable that emits the active tab
     */
    fun observeActiveTab(): BehaviorSubject<Tab>

    /**
     * @return an observable of the current number of tabs in the tab list
     */
    fun observeTabCount(): BehaviorSubject<Int>

    /**
     * @return a bitmap of a screenshot of the tab with the screenshotId provided
     */
    fun loadScreenshot(screenshotId: String): Observable<Bitmap>
}
