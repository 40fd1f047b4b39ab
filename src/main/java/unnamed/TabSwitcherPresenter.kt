/*
 * Drives the tab switcher screen. It changes tabs through the TabManager, pushes the title count
 * and tab list to a nullable view, and reports events to Analytics. Bulk close and erase are only
 * recorded in flags and carried out in onDetach, so an onTabsReopened in between cancels them.
 * Tab-count and screenshot subscriptions share one CompositeDisposable.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

internal class TabSwitcherPresenter(private var view: TabSwitcherContract.View?,
                                    private val tabService: TabManager = App.serviceModule.tabService,
                                    private val analytics: Analytics = App.analyticsModule.analytics,
			            private val resources: Resources = App.appModule.resources
) : TabSwitcherContract.Presenter {

    /**
     * Cleared in onStart, which disposes the tab-count subscription and any screenshot load still
     * pending.
     */
    private val disposables = CompositeDisposable()

    /**
     * Set by closeTab from the size before removal; while true, openNewTab creates no tab.
     */
    private var lastTabClosed = false
    private var allTabsClosed = false
    /**
     * Passed to closeAllTabs in onDetach; only onDataErased sets it and onTabsReopened clears it.
     */
    private var dataErased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setView(view: TabSwitcherContract.View?) {
        this.view = view
    }

    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        if (allTabsClosed) {
            tabService.closeAllTabs(dataErased)
        }
    }

    override fun onStart() {
        disposables.clear()
    }

    override fun onPause() {
        // Subscriptions added here stay active until the next onStart clears them.
        disposables += tabService.observeTabCount().subscribeBy(
                onError = TabCountErrorLogger,
                onNext = this::onTabCountChanged
        )

        // Counts go by tabType, so two white tabs and one purple tab give white-count 2 and
        // purple-count 1.
        val numWhite = tabService.tabs.asSequence().filter(WhiteTabFilter).count()
        val numPurple = tabService.tabs.asSequence().filter(PurpleTabFilter).count()
        // tab-count is the latest value of the count stream, or 0 when it has none yet.
        analytics.trackEvent("TAB_SWITCHER_VIEW",
                "white-count" to numWhite,
                "purple-count" to numPurple,
                "tab-count" to (tabService.observeTabCount().value ?: 0)
        )
    }

    private fun onTabCountChanged(count: Int) {
        view?.updateTitle(count)
        view?.updateTabList(tabService.tabs.toList(), ReviewEligibility.isReviewEligible())
    }

    override fun openNewTab() {
        // No tab is opened after the last tab or all tabs were closed, but the screen closes
        // either way.
        if (!allTabsClosed && !lastTabClosed) {
            tabService.newTab()
            analytics.trackEvent("OPEN_NEW_TAB", "source" to "tabs-screen", "type" to tabService.getDefaultTabTypeName())
        }

        view?.closeTabsActivity()
    }

    override fun selectTab(tab: Tab) {
        tabService.selectTab(tab)
        view?.closeTabsActivity()
        analytics.trackEvent("TAB_SWITCHER_SELECT", "type" to tab.colorName())
    }

    override fun closeTab(tab: Tab) {
        // Size is read before removeTab. With 1 tab the flag turns true and the view gets an empty
        // list and title 0. With 3 tabs it shows the remaining 2.
        lastTabClosed = tabService.tabs.size <= 1
        tabService.removeTab(tab)

        if (lastTabClosed) {
            view?.updateTitle(0)
            view?.updateTabList(emptyList(), false)
        } else {
            view?.updateTitle(tabService.tabs.size)
            view?.updateTabList(tabService.tabs.toList(), ReviewEligibility.isReviewEligible())
        }
    }

    override fun onAllTabsClosed() {
        allTabsClosed = true
        view?.updateTitle(0)
        view?.updateTabList(emptyList(), false)
        view?.showCloseTabPrompt(resources.getString(R.string.tabs_closed ))
    }

    override fun onDataErased() {
        allTabsClosed = true
        dataErased = true
        view?.updateTitle(0)
        view?.updateTabList(emptyList(), false)
        view?.showCloseTabPrompt(resources.getString(R.string.tabs_data_erased ))
    }

    override fun onTabsReopened() {
        allTabsClosed = false
        dataErased = false
        view?.updateTitle(tabService.tabs.size)
        view?.updateTabList(tabService.tabs.toList(), ReviewEligibility.isReviewEligible())
    }

    override fun onTabsRefreshed() {
        view?.updateTitle(tabService.tabs.size)
        view?.updateTabList(tabService.tabs.toList(), ReviewEligibility.isReviewEligible())
    }

    override fun loadScreenshot(screenshotId: String, onScreenshotLoaded: (Bitmap) -> Unit) {
        // Results arrive on the main thread and failures go to ScreenshotErrorLogger; onStart can
        // cancel a pending load.
        disposables += tabService.loadScreenshot(screenshotId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ScreenshotConsumer(onScreenshotLoaded), ScreenshotConsumer(ScreenshotErrorLogger))
    }
}
