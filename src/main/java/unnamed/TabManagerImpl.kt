/*
 * Keeps the browser's tab list, restores it from SharedPreferences when constructed and writes it
 * back after changes, and publishes the active tab and the tab count through BehaviorSubjects.
 * Each tab is stored under index-suffixed keys, next to a count and an active index. Selecting or
 * creating a tab puts it at the end of the list. The lifecycle callbacks store a timestamp on
 * going to background; on return they either close purple tabs past the configured timeout or move
 * away from an active purple tab.
 */
package unnamed

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.webkit.CookieManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import com.getkeepsafe.browser.browser.view.TabType
import com.getkeepsafe.browser.tab.service.PurpleTimeout
import java.util.concurrent.TimeUnit

class TabManagerImpl(
    private val prefs: SharedPreferences,
    private val screenshotService: ScreenshotCache,
    private val analytics: Analytics
) : AppStateListener, TabManager {

    /**
     * The last element is the most recently created or selected tab; removeTab relies on this to
     * pick the next active tab.
     */
    override val tabs = mutableListOf<Tab>()

    private val activeTabSubject: BehaviorSubject<Tab> = BehaviorSubject.create()
    private val tabCountSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    init {
        // The count is capped to bound the restore loop; a stored count of 5000 restores only
        // indices 0 to 999.
        val count = prefs.getInt("PREF_KEY_TAB_COUNT", 0).coerceAtMost(1000)
        val activeIndex = prefs.getInt("PREF_KEY_ACTIVE_TAB_INDEX", 0)
        (0 until count).forEach { index ->
            val url = prefs.getString("PREF_KEY_TAB_URL_$index", "") as String
            val title = prefs.getString("PREF_KEY_TAB_TITLE_$index", "") as String
            val screenshot = prefs.getString("PREF_KEY_TAB_SCREENSHOT_GUID_$index", "") as String
            // A tab with no stored type is restored as white.
            val type = prefs.getInt("PREF_KEY_TAB_TYPE_$index", TabType.WHITE)
            tabs.add(Tab(url, title, screenshot, type))
        }

        if (tabs.isEmpty()) {
            newTab(tabType = getDefaultTabType())
        } else {
            // selectTab does not emit the count, so it is emitted here. The empty branch relies on
            // newTab to emit it.
            tabCountSubject.onNext(tabs.size)
            val tabToBeActive = when {
                // For example, a stored index of -1 (persistTabs writes -1 when the active tab was
                // not in the list), or an index of 7 with 3 restored tabs, falls back to the last
                // tab.
                activeIndex < 0 || tabs.size <= activeIndex -> tabs.last()
                else -> tabs[activeIndex]
            }
            // selectTab moves the chosen tab to the end of the list, so after a restart the active
            // tab is always last.
            selectTab(tabToBeActive)
        }
    }

    override fun observeActiveTab(): BehaviorSubject<Tab> = activeTabSubject

    override fun observeTabCount(): BehaviorSubject<Int> = tabCountSubject

    override fun onForeground() {
        // With no stored timestamp the default is the current time, giving 0 minutes.
        val whenTimestamp = getMinutesSinceTimestamp()
        when (timeout) {
            PurpleTimeout.NEVER -> {
                // After more than a minute away, leave an active purple tab for the first white tab
                if (whenTimestamp <= 1) {
                    return
                }

                if (activeTabSubject.value?.tabType != TabType.PURPLE) {
                    return
                }

                // Takes the white tab that is earliest in the list, which is the one selected
                // longest ago.
                val nextTab = tabs.firstOrNull { it.tabType == TabType.WHITE }
                if (nextTab != null) {
                    selectTab(nextTab)
                } else {
                    newTab("", TabType.WHITE)
                }
            }
            else -> closeTabsOlderThan(timeout, whenTimestamp)
        }

    }

    // Closes all purple tabs once the time away exceeds the timeout
    private fun closeTabsOlderThan(purpleTimeout: PurpleTimeout, timestamp: Long) {
        // The comparisons are strict: with FIVE_MINUTES, 5 minutes away keeps the purple tabs and
        // 6 minutes closes them. IMMEDIATE closes them regardless of time. filter builds a
        // separate list, so removeTab can change tabs while the loop runs.
        if (purpleTimeout == PurpleTimeout.IMMEDIATE ||
            (purpleTimeout == PurpleTimeout.FIVE_MINUTES && timestamp > 5) ||
            (purpleTimeout == PurpleTimeout.THIRTY_MINUTES && timestamp > 30)) {
            tabs
                .filter { it.tabType == TabType.PURPLE }
                .forEach(::removeTab)
        }


    }

    override fun onBackground() {
        // getMinutesSinceTimestamp reads this value on the next onForeground.
        prefs.putValue("PREF_KEY_PURPLE_TAB_TIMESTAMP", System.currentTimeMillis())
    }

    private fun getMinutesSinceTimestamp(): Long {
        val whenTimestamp = prefs.getLong("PREF_KEY_PURPLE_TAB_TIMESTAMP", System.currentTimeMillis())
        val timeDifference = System.currentTimeMillis() - whenTimestamp
        // toMinutes truncates, so 119 seconds counts as 1 minute and the NEVER branch still
        // returns early.
        return TimeUnit.MILLISECONDS.toMinutes(timeDifference)
    }

    /**
     * The new tab is appended and becomes active. It also emits the count and persists, so callers
     * that fill an empty list rely on it to do so.
     */
    override fun newTab(url: String?, tabType: Int?) {
        this.tabs.add(Tab(url ?: "", tabType = tabType ?: getDefaultTabType()))
        screenshotService.clearPreviousBitmap()
        activeTabSubject.onNext(tabs.last())
        tabCountSubject.onNext(tabs.size)
        persistTabs()
    }

    /**
     * Emits before reordering and never emits the count. remove followed by add moves the tab to
     * the end; a tab not in the list is simply appended.
     */
    override fun selectTab(tab: Tab) {
        activeTabSubject.onNext(tab)

        this.tabs.remove(tab)
        this.tabs.add(tab)

        persistTabs()
    }

    override fun setActiveTabType(tabType: Int) {
        // Nothing changes while no tab has been made active.
        val tab = activeTabSubject.value ?: return

        // Only a tab with a blank url may change its type
        if (!tab.url.isBlank()) {
            return
        }

        // Changes the Tab object in place, so activeTabSubject does not emit again.
        tab.tabType = tabType
        persistTabs()
    }

    override fun removeTab(tab: Tab) {
        // Must be read before removal, because the active tab is compared by value.
        val wasActive = activeTabSubject.value == tab
        tabs.remove(tab)

        screenshotService.deleteScreenshot(tab.screenshotId)
        if (wasActive) {
            screenshotService.clearPreviousBitmap()
        }

        // The list is never left empty: removing the only tab creates a default tab, which emits
        // the active tab and the count itself.
        if (tabs.isEmpty()) {
            newTab(tabType = getDefaultTabType())
        } else {
            if (wasActive) {
                // The last remaining tab is the most recently selected one.
                activeTabSubject.onNext(tabs.last())
            }
            tabCountSubject.onNext(tabs.size)
        }

        persistTabs()
    }

    private fun persistTabs() {
        // Only indices below the current size are rewritten. Keys left over from a longer list
        // stay stored but are never read, because the count limits the restore loop.
        prefs.putValue("PREF_KEY_TAB_COUNT", tabs.size)
        prefs.putValue("PREF_KEY_ACTIVE_TAB_INDEX", tabs.indexOf(activeTabSubject.value))

        tabs.forEachIndexed { index, tab ->
            prefs.putValue("PREF_KEY_TAB_URL_$index", tab.url)
            prefs.putValue("PREF_KEY_TAB_TITLE_$index", tab.title)
            prefs.putValue("PREF_KEY_TAB_SCREENSHOT_GUID_$index", tab.screenshotId)
            prefs.putValue("PREF_KEY_TAB_TYPE_$index", tab.tabType)
        }
    }

    /**
     * Saves the active tab's screenshot and its entry at its current index only; the count and the
     * active index are left unchanged.
     */
    override fun persist() {
        val current = activeTabSubject.value
        val index = tabs.indexOf(current)

        if (index == -1) {
            return
        }

        val tab = tabs[index]

        // Passes the tab's view, or null when it has none.
        screenshotService.saveScreenshot(tab.webView?.get(), tab.screenshotId)

        prefs.putValue("PREF_KEY_TAB_URL_$index", tab.url)
        prefs.putValue("PREF_KEY_TAB_TITLE_$index", tab.title)
        prefs.putValue("PREF_KEY_TAB_SCREENSHOT_GUID_$index", tab.screenshotId)
        prefs.putValue("PREF_KEY_TAB_TYPE_$index", tab.tabType)
    }

    override fun loadScreenshot(screenshotId: String): Observable<Bitmap> {
        val current = activeTabSubject.value
        val isCurrentTab = current?.screenshotId == screenshotId
        val hasCurrentBitmap = screenshotService.currentBitmap != null
        // For the active tab with a bitmap already in memory, that bitmap is served on the main
        // thread; otherwise the cache is read on the io scheduler. Each path emits at most one
        // bitmap and emits nothing when none is found.
        return if (isCurrentTab && hasCurrentBitmap) {
            Observable.create<Bitmap> { e ->
                val bitmap = screenshotService.currentBitmap
                if (bitmap != null) {
                    e.onNext(bitmap)
                }
            }.subscribeOn(AndroidSchedulers.mainThread())
        } else {
            Observable.create<Bitmap> { emitter ->
                val bitmap = screenshotService.loadScreenshot(screenshotId)
                if (bitmap != null) {
                    emitter.onNext(bitmap)
                }
            }
                .subscribeOn(Schedulers.io())
        }
    }

    override fun closeAllTabs(deleteAllData: Boolean) {
        screenshotService.deleteAllScreenshots()

        // Removes the indexed keys for the tabs present now; this must happen before tabs is
        // cleared.
        tabs.forEachIndexed { index, _ ->
            prefs.remove("PREF_KEY_TAB_URL_$index")
            prefs.remove("PREF_KEY_TAB_TITLE_$index")
            prefs.remove("PREF_KEY_TAB_SCREENSHOT_GUID_$index")
            prefs.remove("PREF_KEY_TAB_TYPE_$index")
        }

        prefs.remove("PREF_KEY_TAB_COUNT")
        prefs.remove("PREF_KEY_ACTIVE_TAB_INDEX")

        val tabCount = tabs.size
        // The counts are taken before the list is cleared, so the analytics event reports the
        // closed tabs.
        val whiteCount = tabs.asSequence().filter { it.tabType == TabType.WHITE }.count()
        val purpleCount = tabs.asSequence().filter { it.tabType == TabType.PURPLE }.count()

        tabs.clear()

        if (deleteAllData) {
            CookieManager.getInstance().removeAllCookies(null)
            analytics.trackEvent("CLOSE_ALL_TABS_DELETE_ALL_DATA", "white-count" to whiteCount,
                "purple-count" to purpleCount, "tab-count" to tabCount)
        } else {
            analytics.trackEvent("CLOSE_ALL_TABS", "white-count" to whiteCount, "purple-count" to purpleCount,
                "tab-count" to tabCount)
        }

        // Leaves a single default tab, which is emitted and persisted.
        newTab(tabType = getDefaultTabType())
    }

    override fun getDefaultTabType(): Int {
        return prefs.getInt("PREF_KEY_DEFAULT_TAB_TYPE", TabType.WHITE)
    }

    override fun setDefaultTabType(tabType: Int) {
        prefs.putValue("PREF_KEY_DEFAULT_TAB_TYPE", tabType)
    }

    override fun getDefaultTabTypeName(): String {
        // Any stored value other than WHITE is reported as purple.
        return if (prefs.getInt("PREF_KEY_DEFAULT_TAB_TYPE", TabType.WHITE) != TabType.WHITE) "purple" else "white"
    }

    override var timeout: PurpleTimeout
        set(timeout) {
            prefs.putValue("PREF_KEY_PURPLE_TAB_TIMEOUT", timeout.ordinal)
        }
        get() {
            // The timeout is stored as an ordinal; an unknown ordinal reads back as NEVER.
            val tabTimeout = prefs.getInt("PREF_KEY_PURPLE_TAB_TIMEOUT", PurpleTimeout.NEVER.ordinal)

            return when {
                tabTimeout == PurpleTimeout.IMMEDIATE.ordinal -> PurpleTimeout.IMMEDIATE
                tabTimeout == PurpleTimeout.FIVE_MINUTES.ordinal -> PurpleTimeout.FIVE_MINUTES
                tabTimeout == PurpleTimeout.THIRTY_MINUTES.ordinal -> PurpleTimeout.THIRTY_MINUTES
                else -> PurpleTimeout.NEVER
            }
        }
}
