/*
 * Defines the MVP contract for the browser screen. The view exposes UI actions the presenter
 * triggers, such as prompts, the paywall, tab count, tab switching and image download state. The
 * presenter receives lifecycle, intent, tab, download, privacy-mode and VPN events. It also
 * answers content-blocking queries and exposes VPN state as a BehaviorSubject, which replays its
 * latest value to new subscribers.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import io.reactivex.subjects.BehaviorSubject

interface BrowserContract {
    interface BrowserView : MvpView {
        fun showVpnFyiPrompt()
        fun showSurveyPrompt()
        fun showPaywall()
        fun showHttpSnackbar()
        fun showVpnHttpPrompt()
        fun setTabCount(count: Int)
        fun connectVpn()
        fun updateImageDownloadState(state: DownloadState)
        fun showVpnSetup()
        fun showImagesActivity()
        fun switchTab(tab: Tab)
    }

    interface BrowserPresenter : MvpPresenter<BrowserView> {
        fun onTabSwitched(source: String)
        fun downloadFile(info: DownloadInfo?)
        fun onNewTabClicked()
        fun isOnboarded(): Boolean
        fun openNewTab(url: String?)
        fun vpnPromptAccepted()
        fun openSurveyTab(url: String)
        fun handleIntent(intent: Intent, newIntent: Boolean = false)
        fun onSaveImagesClicked()
        fun onPageLoadStarted()
        fun maybeShowSurveyPrompt()
        fun downloadImage(url: String?)
        fun setPrivacyMode(mode: Boolean)
        fun onPageLoadFinished()
        fun switchTabType(tabType: Int)
        fun observeVpnState(): BehaviorSubject<Boolean>
        /**
         * url defaults to null. tabType has no default and must always be passed, possibly as null.
         */
        fun intentTab(url: String? = null, tabType: Int?)
        fun shouldBlock(requestInfo: SecurityInfo?): Boolean
        /**
         * Returns whether a resource loaded by the page at host may proceed, with the blocking
         * category when it may not.
         */
        fun checkRequest(host: Uri, resource: Uri): BlockerResult
        fun persistCurrentTab()
    }
}
