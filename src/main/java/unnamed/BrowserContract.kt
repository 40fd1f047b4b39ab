package unnamed

import android.content.Intent
import android.net.Uri
import io.reactivex.subjects.BehaviorSubject

/**
 * Contract for the browser screen's view and presenter. The presenter binds to BrowserView through
 * MvpPresenter.
 */
interface BrowserContract {
    interface BrowserView : MvpView {
        fun showVpnFyiPrompt()
        fun showSurveyPrompt()
        fun showPaywall()
        fun showHttpSnackbar()
        fun showVpnHttpPrompt()
        fun setTabCount(count: Int)
        fun connectVpn()
        fun updateImageDownloadState(state: ImageDownloadState)
        fun showVpnSetup()
        fun showImagesActivity()
        fun switchTab(tab: Tab)
    }

    interface BrowserPresenter : MvpPresenter<BrowserView> {
        fun onTabSwitched(tabUrl: String?)
        fun onDownloadState(downloadState: DownloadState)
        fun onVpnSetupClicked()
        fun isVpnConnected(): Boolean
        fun onTabClosed(closedTabUrl: String?)
        fun onPaywallRequested()
        fun onNewTab(intentUrl: String?)
        fun handleIntent(intent: Intent)
        fun onSurveyRequested()
        fun onHttpSnackbarDismissed()
        fun onSurveyDismissed()
        fun loadUrl(intentUrl: String)
        fun setPrivacyMode(mode: Boolean)
        fun onImagesRequested()
        fun onTabCountChanged2(tabCount: Int)
        fun observeVpnState(): BehaviorSubject<Boolean>
        /**
         * url defaults to null. index has no default and must always be passed, possibly as null.
         */
        fun intentTab(url: String? = null, index: Int?)
        fun shouldBlock(requestInfo: RequestInfo): Boolean
        /**
         * Same signature and result as ContentBlocker.checkRequest. isAllowed is false when the
         * resource is blocked.
         */
        fun checkRequest(host: Uri, resource: Uri): BlockerResult
        fun onPaywallClosed()
    }
}
