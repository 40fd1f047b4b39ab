/*
 * Connects the browser screen to its services: it keeps the screen up to date with tab, VPN and
 * image-download changes, and turns screen events into tab, download, VPN and analytics calls.
 * onResume subscribes to the service streams, and onStart, onDetach and the next onResume drop
 * those subscriptions. The screen can be set or cleared at any time, and every call to it is
 * skipped while it is null. The VPN state lives in vpnConnected and vpnEnabled, which the prompt,
 * privacy-mode and request-blocking paths read. The active tab's set of blocked items is reset
 * when a page starts loading and added to by checkRequest, both while holding the lock on this
 * presenter.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.browser.view.TabType
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.vpn.service.VpnPrompt
import com.drariro.sdk.DrariRoState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class MainPresenter(view: BrowserContract.BrowserView?,
                    private val tabService: TabManager = App.serviceModule.tabService,
                    private val fileDownloader: DownloadHandler = App.serviceModule.downloadHandler,
                    private val imageDownloader: ImageDownloadService = App.serviceModule.imageDownloadService,
                    private val vpnService: VpnConnectionService = App.serviceModule.vpnService,
                    private val manifestService: ManifestService = App.serviceModule.manifestService,
                    private val accountService: AccountService = App.serviceModule.accountService,
                    private val userSessionService: UserSessionService = App.serviceModule.userSessionService,
                    private val contentBlockerService: ContentBlocker= App.serviceModule.contentBlocker,
                    private val analytics: Analytics = App.analyticsModule.analytics,
                    private val resources: Resources = App.appModule.resources)
    : BrowserContract.BrowserPresenter {
    /**
     * Screen being driven; it may be null, so every call to it uses a safe call.
     */
    var view: BrowserContract.BrowserView? = view
        private set

    /**
     * Set from the manifest's VPN permission and false until it first emits; a manifest error also
     * sets it to false.
     */
    private var vpnEnabled = false
    /**
     * True only while the last VPN state was VPN_CONNECTED; every other state counts as
     * disconnected.
     */
    private var vpnConnected = false
    /**
     * Kept across recreation through onSaveState and onCreate, so a restored screen does not act
     * on its launch intent again.
     */
    private var handledIntent = false
    /**
     * Holds the last connected flag and starts at false, so a new subscriber gets the current
     * value at once.
     */
    private val vpnStateSubject = BehaviorSubject.createDefault(false)

    private val disposables = CompositeDisposable()

    /**
     * Source label for the next page load; onTabSwitched sets it and onPageLoadStarted uses it
     * once.
     */
    private var pageSource: String? = null
    /**
     * Wall-clock start of the current page load.
     */
    private var pageStartTime = 0L

    init {
        manifestService.refresh()
    }

    override fun setView(view: BrowserContract.BrowserView?) {
        this.view = view
    }

    override fun observeVpnState(): BehaviorSubject<Boolean> {
        return vpnStateSubject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With no saved state, or no stored key, the flag is false, so the launch intent is
        // handled.
        handledIntent = savedInstanceState?.getBoolean(SAVED_HANDLED_INTENT, false) ?: false
    }

    override fun onStart() {
        disposables.clear()
    }

    override fun onResume() {
        // Clears first so that repeated resumes do not stack duplicate subscriptions.
        disposables.clear()
        disposables += imageDownloader.observeDownloadState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view?.updateImageDownloadState(it) })

        disposables += vpnService.vpnState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = this::onVpnStateChanged, onError = this::onVpnStateError)

        disposables += manifestService.vpnAllowed()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = this::onVpnEnabled, onError = this::onManifestError)

        // Tab streams have no observeOn, so their handlers run on whatever thread tabService emits
        // on.
        disposables += tabService.observeActiveTab()
                .subscribeBy(onNext = this::onActiveTabChanged, onError = Logger::d)

        disposables += tabService.observeTabCount()
                .subscribeBy(onNext = this::onTabCountChanged, onError = Logger::d)

        // vpnConnected holds whatever value was last delivered; the new VPN subscription delivers
        // its values later through the main-thread scheduler.
        if (isOnboarded()) {
            maybeShowVpnPrompt()
        }
    }

    override fun handleIntent(intent: Intent, newIntent: Boolean) {
        // The launch intent is acted on once per saved-state lifetime; an intent delivered to the
        // running screen is always acted on.
        if (handledIntent && !newIntent) {
            return
        }

        handledIntent = true

        // Unrecognised actions do nothing, but handledIntent has already been set.
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                // A link in the app's own scheme opens a tab without the intent's data; any other
                // view intent opens its dataString.
                if (intent.scheme == resources.getString(R.string.browser_scheme)) {
                    intentTab(tabType = null)
                }
                else {
                    intentTab(intent.dataString, null)
                }
            }
            TABS_NEW_ACTION -> {
                intentTab(tabType = TabType.WHITE)
                analytics.trackEvent("APP_SHORTCUT_NEW_TAB")
            }
            TABS_NEW_SECRET_ACTION -> {
                intentTab(tabType = TabType.PURPLE)
                analytics.trackEvent("APP_SHORTCUT_NEW_SECRET_TAB")
            }
            TABS_CLOSE_ALL_ACTION -> {
                tabService.closeAllTabs()
                analytics.trackEvent("APP_SHORTCUT_CLOSE_ALL")
            }
            TABS_ERASE_HISTORY_ACTION -> {
                // The true argument is the only thing that separates erasing history from closing
                // all tabs.
                tabService.closeAllTabs(true)
                analytics.trackEvent("APP_SHORTCUT_ERASE_HISTORY")
            }
        }
    }

    private fun onActiveTabChanged(tab: Tab) {
        view?.switchTab(tab)
    }

    private fun onTabCountChanged(count: Int) {
        view?.setTabCount(count)
    }

    private fun maybeShowVpnPrompt() {
        // Once the notice is marked as seen, this returns early on every later resume.
        if (vpnConnected || userSessionService.hasSeenVpnFyi()) {
            return
        }

        when (vpnService.getVpnPrompt()) {
            VpnPrompt.FYI -> {
                view?.showVpnFyiPrompt()
                userSessionService.markVpnFyiShown()
            }
            // The HTTP prompt is shown from shouldBlock when an insecure request appears.
            VpnPrompt.HTTP -> { /* Handled else-where */ }
            else -> { /* No-op */ }
        }
    }

    private fun onVpnStateError(e: Throwable) {
        if (Logger.treeCount() > 0) {
            Logger.error(e, "VPN State monitor error")
        }
    }

    private fun onVpnStateChanged(state: DrariRoState.State) {
        when (state) {
            DrariRoState.State.VPN_CONNECTED -> {
                vpnConnected = true
                vpnStateSubject.onNext(vpnConnected)
            }
            else -> {
                vpnConnected = false
                vpnStateSubject.onNext(vpnConnected)
            }
        }
    }

    private fun onVpnEnabled(enabled: Boolean) {
        if (Logger.treeCount() > 0) {
            Logger.error(null, "VPN for this device is enabled: $enabled")
        }
        vpnEnabled = enabled
    }

    private fun onManifestError(e: Throwable) {
        if (Logger.treeCount() > 0) {
            Logger.error(e, "Error fetching if VPN is enabled")
        }
        vpnEnabled = false
    }

    @SuppressLint("MissingPermission")
    override fun downloadFile(info: DownloadInfo?) {
        fileDownloader.onDownloadRequested(info)
    }

    override fun downloadImage(url: String?) {
        imageDownloader.addUrl(url)
        imageDownloader.startDownloads()
    }

    override fun setPrivacyMode(vpnToggled: Boolean) {
        if (Logger.treeCount() > 0) {
            Logger.error(null, "VPN Toggled: $vpnToggled, isLoggedIn: ${accountService.isVerified()}, isVpnEnabled: $vpnEnabled")
        }

        if (vpnToggled) {
            // The checks go in order: an unverified account leads to setup, a verified account
            // without VPN permission sees the paywall, and only a verified, permitted account
            // connects.
            when {
                !accountService.isVerified() -> {
                    view?.showVpnSetup()
                }
                accountService.isVerified() && !vpnEnabled -> {
                    view?.showPaywall()
                }
                accountService.isVerified() && vpnEnabled -> {
                    view?.connectVpn()
                }
            }
        } else {
            // Turning the VPN off needs no account or permission check.
            vpnService.disconnectVpn()
            analytics.trackEvent("VPN_CONNECTION_DOWN")
        }
    }

    override fun isOnboarded(): Boolean {
        return userSessionService.isOnboarded
    }

    override fun shouldBlock(request: SecurityInfo?): Boolean {
        // Applies only while the VPN is down and the request has no organization; a null request
        // also counts.
        if (!vpnConnected && request?.organization.isNullOrEmpty()) {
            if (userSessionService.hasSeenVpnFyi()) {
                // After the notice has been seen, the user only gets a snackbar and the request
                // still goes ahead.
                view?.showHttpSnackbar()
            } else when (vpnService.getVpnPrompt()) {
                VpnPrompt.HTTP -> {
                    view?.showVpnHttpPrompt()
                    userSessionService.markVpnFyiShown()
                    // True only on the path that shows the HTTP prompt, which is also marked as
                    // shown.
                    return true
                }
                else -> { /* No-op */ }
            }
        }

        return false
    }

    override fun vpnPromptAccepted() {
        if (!vpnConnected) {
            // Uses the same account and permission checks as the toggle; nothing happens if
            // already connected.
            setPrivacyMode(true)
        }
    }

    override fun maybeShowSurveyPrompt() {
        // Needs strictly more than 200 loads: at 200 the survey stays hidden, at 201 it shows once
        // and is marked as shown.
        if (!userSessionService.isSurveyShown && userSessionService.totalPageLoads > 200) {
            view?.showSurveyPrompt()
            userSessionService.markSurveyShown()
        }
    }

    override fun intentTab(url: String?, tabType: Int?) {
        tabService.newTab(url, tabType)
    }

    override fun openSurveyTab(url: String) {
        tabService.newTab(url, null)
    }

    override fun persistCurrentTab() {
        tabService.persist()
    }

    override fun onNewTabClicked() {
        tabService.newTab(tabType = null)
        analytics.trackEvent("OPEN_NEW_TAB", "source" to "overflow", "type" to tabService.getDefaultTabTypeName())
    }

    override fun openNewTab(url: String?) {
        val current = tabService.observeActiveTab().value
        // The new tab takes the active tab's type; with no active tab the type is null.
        tabService.newTab(url, current?.tabType)
    }

    override fun onTabSwitched(source: String) {
        pageSource = source
    }

    override fun onPageLoadStarted() {
        // A load with no source set by a tab switch is reported as a link click.
        analytics.trackEvent("PAGE_LOAD_STARTED", "source" to (pageSource ?: "link-click"))

        // Cleared so that only the first load after a tab switch gets that source.
        pageSource = null
        // This start time is read in onPageLoadFinished. For example, 2500 ms elapsed is reported
        // as 2 seconds, because toSeconds truncates.
        pageStartTime = System.currentTimeMillis()

        // Uses the same lock as checkRequest, so a reset cannot interleave with a read-copy-emit
        // and be overwritten by a stale set.
        synchronized(this) {
            val current = tabService.observeActiveTab().value
            current?.blockedItems?.onNext(mutableSetOf())
        }
    }

    override fun onPageLoadFinished() {
        val current = tabService.observeActiveTab().value
        // With no active tab, the load is counted as a WHITE load.
        val tabType = current?.tabType ?: TabType.WHITE
        val time = System.currentTimeMillis() - pageStartTime

        // Counted before the user properties are read, so they already include this load.
        userSessionService.countPageLoad(tabType)
        analytics.setUserProperty("white_page_loads", userSessionService.pageLoads(TabType.WHITE))
        analytics.setUserProperty("purple_page_loads", userSessionService.pageLoads(TabType.PURPLE))
        analytics.setUserProperty("white_to_purple_loads", userSessionService.whiteToPurpleRatio)
        analytics.setUserProperty("total_page_loads", userSessionService.totalPageLoads)

        val blocked = current?.blockedItems?.value

        // The tracker count is the size of the set; it is 0 when there is no tab or no set.
        analytics.trackEvent("PAGE_LOAD_COMPLETE",
                "time" to TimeUnit.MILLISECONDS.toSeconds(time),
                "blocked-trackers" to (blocked?.size ?: 0),
                "tab-type" to current?.colorName())
    }

    override fun checkRequest(host: Uri, resource: Uri): BlockerResult {
        // The active tab is read before the lock; an item blocked during a tab switch goes to
        // whichever tab was active at this point.
        val current = tabService.observeActiveTab().value
        val blocker = contentBlockerService.checkRequest(host, resource)

        synchronized(this) {
            if (!blocker.isAllowed) {
                val blocked = BlockedItem(blocker.category, resource.toString())
                // Emits a new set instead of changing the current one, so subscribers holding the
                // previous set do not see it change.
                val blockedItems = current?.blockedItems?.value?.toMutableSet() ?: mutableSetOf()
                blockedItems.add(blocked)

                current?.blockedItems?.onNext(blockedItems)
            }
        }

        // The blocker's verdict is returned unchanged; recording the blocked item is only a side
        // effect.
        return blocker
    }

    override fun onSaveState(out: Bundle) {
        out.putBoolean(SAVED_HANDLED_INTENT, handledIntent)
    }

    override fun onDetach() {
        disposables.clear()
        // Tabs are saved every time the presenter detaches, in addition to explicit
        // persistCurrentTab calls.
        tabService.persist()
    }

    override fun switchTabType(tabType: Int) {
        // Any type other than WHITE is reported as "purple".
        analytics.trackEvent("TOGGLE_TAB_TYPE", "type" to if (tabType == TabType.WHITE) "white" else "purple")
        tabService.setActiveTabType(tabType)
    }

    override fun onSaveImagesClicked() {
        // The callback opens the images screen only when images were found; otherwise it shows the
        // generic error.
        imageDownloader.findPageImages { found ->
            if (found) {
                view?.showImagesActivity()
            } else {
                view?.showError(resources.getString(R.string.error_generic))
            }
        }
    }

    companion object {
        private const val SAVED_HANDLED_INTENT = "SAVED_HANDLED_INTENT"
        /**
         * Intent actions matched in handleIntent; they must equal the actions of the intents the
         * app sends.
         */
        private const val TABS_NEW_ACTION = "com.getkeepsafe.browser.OPEN_NEW_TAB"
        private const val TABS_NEW_SECRET_ACTION = "com.getkeepsafe.browser.OPEN_NEW_SECRET_TAB"
        private const val TABS_CLOSE_ALL_ACTION = "com.getkeepsafe.browser.CLOSE_ALL_TABS"
        private const val TABS_ERASE_HISTORY_ACTION = "com.getkeepsafe.browser.ERASE_HISTORY"
    }
}
