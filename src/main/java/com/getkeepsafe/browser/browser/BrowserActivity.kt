/*
 * Runs the browser screen: it wires up the address bar, tab switcher, overflow menu and security
 * panel, and shows the web view of whichever tab the presenter selects. The presenter drives the
 * screen through the BrowserView methods. switchTab puts the tab's KsWebView into the container,
 * disposes the previous tab's subscriptions, then subscribes to the new view's url, progress,
 * title and certificate streams and sets its callbacks. Downloads pass through a
 * storage-permission gate: the request is parked in a pending field and resumed in
 * onPermissionsGranted. Until the first switchTab, tab and webView are null, so most handlers do
 * nothing.
 */
package com.getkeepsafe.browser.browser

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.account.WelcomeActivity
import com.getkeepsafe.browser.billing.PaywallActivity
import com.getkeepsafe.browser.browser.view.KsWebView
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.image.ImagesActivity
import com.getkeepsafe.browser.onboarding.OnboardingActivity
import com.getkeepsafe.browser.tab.TabsActivity
import com.getkeepsafe.browser.vpn.VpnActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.SoftReference
import kotlinx.android.synthetic.main.activity_browser.*
import pub.devrel.easypermissions.EasyPermissions
import unnamed.Analytics
import unnamed.BrowserContract
import unnamed.MainPresenter
import unnamed.DownloadInfo
import unnamed.DownloadState
import unnamed.ExternalLinkHandler
import unnamed.Logger
import unnamed.OverflowMenu
import unnamed.PhotoVaultPrompt
import unnamed.KeyboardVisibilityListener
import unnamed.SurveyPrompt
import unnamed.Tab
import unnamed.VpnDialogs
import unnamed.dpToPx
import unnamed.isLoadableUrl
import unnamed.isWebUrlPattern
import unnamed.isKiiSafeInstalled
import unnamed.isKiiSafeUpToDate
import unnamed.openKiiSafe
import unnamed.withHttpsScheme

/**
 * Acts as the view for the presenter, which calls back into methods such as switchTab, setTabCount
 * and updateImageDownloadState.
 */
class BrowserActivity : PinMvpActivity<BrowserContract.BrowserPresenter>(), EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks, BrowserContract.BrowserView {

    companion object {
        /**
         * Request code for the images screen; only a RESULT_OK result from it starts an image
         * download, with a null URL.
         */
        private const val REQUEST_DOWNLOAD_IMAGES = 1000

        /**
         * Each permission request gets its own code so onPermissionsGranted knows which pending
         * field to use.
         */
        private const val REQUEST_FILE_STORAGE_PERMISSION = 1001
        private const val REQUEST_IMAGE_STORAGE_PERMISSION = 1002
    }

    /**
     * The tab on screen; null until the presenter first calls switchTab.
     */
    private var tab: Tab? = null
    /**
     * Subscriptions for the current tab only. They are disposed on every switch and in onDestroy
     * so a tab that is no longer shown cannot update the address bar.
     */
    private var tabSubscriptions: CompositeDisposable? = null
    /**
     * Strong reference taken from the tab's SoftReference when it is switched in, so the shown
     * view is not collected while on screen.
     */
    private var webView: KsWebView? = null
    /**
     * The progress snackbar is kept so later progress updates change its text instead of stacking
     * new snackbars.
     */
    private var doneSnackbar: Snackbar? = null
    private var downloadSnackbar: Snackbar? = null

    /**
     * Set just before the permission check and cleared once consumed; a second request made before
     * the grant replaces the first.
     */
    private var pendingFileDownload: DownloadInfo? = null
    private var pendingImageDownload: String? = null

    /**
     * Built here with this activity as its view, before onCreate runs.
     */
    override var presenter: BrowserContract.BrowserPresenter = MainPresenter(this)

    private val analytics: Analytics = App.analyticsModule.analytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        // All listeners are attached after setContentView, because the synthetic view properties
        // need the inflated layout.
        initializeUi()
    }

    private fun initializeUi() {
        browser_address_bar.onTabsClicked = {
            startActivity(TabsActivity.createIntent(this))
        }

        // Shows a focusable popup 300dp wide under the menu icon, shifted 206dp left and 44dp up
        // so it overlaps the bar. The menu contents get wired only when a tab exists; before that
        // the popup opens with no OverflowMenu attached.
        browser_address_bar.onSettingsClicked = {
            val menuView = layoutInflater.inflate(R.layout.layout_overflow_menu_popup, null)
            val width = dpToPx(300f).toInt()
            val popupWindow = PopupWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true)

            popupWindow.isOutsideTouchable = true
            popupWindow.elevation = dpToPx(5f)

            popupWindow.setBackgroundDrawable(getDrawable(android.R.drawable.picture_frame))
            popupWindow.showAsDropDown(browser_address_bar.findViewById<ImageView>(R.id.address_bar_menu),
                    -dpToPx(206f).toInt(), -dpToPx(44f).toInt())

            tab?.let {
                OverflowMenu(this, popupWindow, menuView, it, presenter)
            }
        }

        // Submitting the address bar calls go, which decides between loading a URL and running a
        // search.
        browser_address_bar.onGo = this::go
        browser_address_bar.setAutocompleteContainer(browser_web_container)
        browser_web_container.setOnClickListener {
            browser_web_container.requestFocus()
        }

        // When the listener fires its second callback, focus leaves the address bar and the bar
        // shows the tab's URL again, so any text typed but not submitted is dropped.
        KeyboardVisibilityListener(
                window.decorView.findViewById(android.R.id.content),
                {
                },
                {
                    browser_web_container.requestFocus()
                    browser_address_bar.url = tab?.url ?: ""
                }
        )

        // A null or blank argument means the not-secure panel. Its description is HTML, parsed
        // with FROM_HTML_MODE_LEGACY on API 24 and later, or with the older one-argument call
        // below that. The site shown is the web view's latest url value. The panel then fades in
        // from alpha 0 over 200ms.
        browser_address_bar.onLockClicked = {
            if (it == null || it.isBlank()) {
                image_lock_secure.visibility = View.GONE
                image_lock_not_secure.visibility = View.VISIBLE

                textview_secure_title.setText(R.string.secure_status_title_not_secure)
                textview_secure_desc.text = if (Build.VERSION.SDK_INT >= 24)
                    Html.fromHtml(getText(R.string.secure_status_desc_not_secure).toString(), Html.FROM_HTML_MODE_LEGACY)
                else @Suppress("DEPRECATION") Html.fromHtml(getText(R.string.secure_status_desc_not_secure).toString())
            } else {
                image_lock_secure.visibility = View.VISIBLE
                image_lock_not_secure.visibility = View.GONE

                textview_secure_title.setText(R.string.secure_status_title_secure)
                textview_secure_desc.setText(R.string.secure_status_desc_secure)
            }

            textview_secure_website.text = webView?.urlSubject?.value ?: ""
            layout_secure_status.visibility = View.VISIBLE
            layout_secure_status.alpha = 0.0f
            layout_secure_status.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .start()
        }

        // Tapping the panel fades it out and only then sets it to GONE, so the transparent panel
        // stops catching touches.
        layout_secure_status.setOnClickListener {
            layout_secure_status.animate()
                    .alpha(0.0f)
                    .withEndAction {
                        layout_secure_status.visibility = View.GONE
                    }
                    .setDuration(200)
                    .start()
        }

        browser_tab_switcher.setupWithBackgroundSwitcher(browser_tab_background)
        browser_tab_switcher.setupWithAddressBar(browser_address_bar)

        // The switcher is hidden while the user types. Otherwise it is hidden on a tab with a URL
        // and shown on an empty tab. For example, a new blank tab with the keyboard closed shows
        // the switcher.
        browser_address_bar.onAddressBarInput = { showing ->
            browser_tab_switcher.visibility = if (showing) {
                View.GONE
            } else {
                when {
                    tab?.url?.isNotEmpty() == true -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }

        // Picking a tab type in the switcher is handed straight to the presenter.
        browser_tab_switcher.setTabSwitchListener(presenter::switchTabType)

        // Make status bar black
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)

        // This runs on every onCreate, including recreation, so onboarding opens again each time
        // until it has been finished.
        presenter.handleIntent(intent)
        // handleIntent runs before the onboarding check, so the incoming link is handled even when
        // onboarding is then shown on top.
        if (!presenter.isOnboarded()) {
            startActivity(OnboardingActivity.createIntent(this))
        }
    }

    // The activity is singleTask, so a link or shortcut sent to the running browser arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one the
        // activity was created with.
        setIntent(intent)
        presenter.handleIntent(intent, true)
    }

    override fun onBackPressed() {
        // Back first leaves address-bar editing and restores the tab URL, then steps back in web
        // history, and only then falls back to the default behaviour.
        if (browser_address_bar.findViewById<EditText>(R.id.address_bar_url).hasFocus()) {
            browser_web_container.requestFocus()
            browser_address_bar.url = this.tab?.url ?: ""
        } else if (webView?.canGoBack() == true) {
            analytics.trackEvent("NAVIGATION",
                    "type" to "backward",
                    "source" to "system-button")

            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a cancelled images screen, is passed on to the superclass.
        if (requestCode == REQUEST_DOWNLOAD_IMAGES && resultCode == Activity.RESULT_OK) {
            startImageDownload(null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Disposing stops the stream callbacks from touching this activity's views after it is
        // destroyed.
        tabSubscriptions?.dispose()
        tabSubscriptions = null
        // Detaches the tab's view from this layout. The Tab keeps a reference to that view and may
        // attach it to another container later.
        browser_web_container?.removeAllViews()
        super.onDestroy()
    }

    override fun setTabCount(count: Int) {
        browser_address_bar.setTabCount(count)
    }

    private fun go(url: String, host: String) {
        browser_web_container.requestFocus()

        // The presenter hears about the host before the load starts.
        presenter.onTabSwitched(host)

        // A tab showing an error has its old content cleared, so the error page content is not
        // briefly visible under the new load.
        if (this.tab?.error != null) {
            webView?.clearView()
        }

        // An address without a scheme, such as "example.com", opens over https.
        if (url.isLoadableUrl() || url.isWebUrlPattern()) {
            // Addresses that pass either URL check load through withHttpsScheme.
            webView?.loadUrl(url.withHttpsScheme())
        } else {
            // Other input becomes a Google search. For example, "cats and dogs" is encoded by
            // Uri.encode to q=cats%20and%20dogs.
            webView?.loadUrl("https://www.google.com/search?q=${Uri.encode(url)}")
        }
    }

    override fun switchTab(tab: Tab) {
        // Old subscriptions must go first; otherwise the previous tab's streams would keep writing
        // into the address bar and onto the new tab.
        tabSubscriptions?.dispose()
        tabSubscriptions = null
        browser_web_container.removeAllViews()

        val webViewRef = tab.webView
        // The SoftReference can be cleared by the garbage collector when memory is low. In that
        // case a fresh view is inflated and the tab's URL reloaded, and the old view's back
        // history is lost.
        if (webViewRef?.get() == null) {
            val view = layoutInflater.inflate(R.layout.item_webview, browser_web_container, false)
            val webView = view.findViewById<KsWebView>(R.id.web_view)

            // The presenter decides which requests get blocked
            webView.shouldBlockUri = presenter::checkRequest

            tab.view = view
            tab.webView = SoftReference(webView)

            // A blank tab loads nothing; the URL subscription then shows the empty-tab state.
            if (!tab.url.isBlank()) {
                webView.loadUrl(tab.url)
            }
        } else {
            // addView below throws IllegalStateException if the view still has a parent, so a
            // FrameLayout parent is emptied first.
            val view = tab.view!!
            val parent = view.parent

            if (parent is FrameLayout) {
                parent.removeAllViews()
            }
        }

        this.tab = tab
        // Reads back through the reference. On the fresh-view path, the local variable above keeps
        // the view reachable until here.
        webView = tab.webView?.get()

        webView?.apply {
            // Entering video: collapses the app bar, hosts the supplied view, sets the fullscreen
            // and keep-screen-on window flags, and dims the system bars.
            showVideoView = {
                browser_app_bar.setExpanded(false)
                browser_video_container.removeAllViews()
                browser_video_container.visibility = View.VISIBLE

                if (it != null) {
                    browser_video_container.addView(it)
                }

                val lp = window.attributes
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                window.attributes = lp

                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
            }

            // Leaving video undoes each step, clearing the two window flags by AND-ing with their
            // inverse.
            hideVideoView = {
                browser_app_bar.setExpanded(true)
                browser_video_container.removeAllViews()
                browser_video_container.visibility = View.GONE

                val lp = window.attributes
                lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                window.attributes = lp

                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        browser_web_container.addView(tab.view)
        // The stored error is shown again, so returning to a failed tab brings back its error
        // page.
        setErrorState(tab.error)

        subscribeToTabEvents(tab)
        // The app bar stays collapsed if a video is still fullscreen.
        browser_app_bar.setExpanded(browser_video_container.visibility == View.GONE)
        browser_tab_switcher.setTabType(tab.tabType)
    }


    private fun subscribeToTabEvents(tab: Tab) {
        // If the soft reference has already been cleared, no streams are subscribed and
        // tabSubscriptions stays null.
        val webView = tab.webView?.get() ?: return
        tabSubscriptions = CompositeDisposable().apply {
            // On each URL the tab and the bar are updated. An empty URL puts focus in the address
            // bar and opens the keyboard; any other URL moves focus to the page. Text in a focused
            // bar is then selected so typing replaces it. A blank tab hides the web view and makes
            // the container transparent instead of white.
            add(webView.urlSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { url ->
                        tab.url = url

                        browser_address_bar.url = url
                        if (!(tab.url.isBlank())) {
                            browser_web_container.requestFocus()
                        } else {
                            browser_address_bar.findViewById<EditText>(R.id.address_bar_url).requestFocus()
                            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        }

                        if (browser_address_bar.findViewById<EditText>(R.id.address_bar_url).hasFocus()) {
                            browser_address_bar.findViewById<EditText>(R.id.address_bar_url).selectAll()
                        }

                        webView.visibility = if (tab.url.isBlank()) View.INVISIBLE else View.VISIBLE
                        browser_web_container.setBackgroundResource(if (tab.url.isBlank()) android.R.color.transparent else android.R.color.white)
                    })

            // Load progress drives the address bar's progress display.
            add(webView.progressSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ browser_address_bar.setProgress(it) }))

            // The title is only stored on the tab; nothing on this screen shows it.
            add(webView.titleSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { tab.title = it })

            // Each new security info pushes its certificate to the address bar, which also
            // supplies the argument of onLockClicked.
            add(webView.securityInfo
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { browser_address_bar.setCertificate(it.certificate) })

            // Saves the current tab, asks the presenter to open the new one, then returns whatever
            // the activity's webView field holds at that moment.
            webView.newTabRequest = {
                presenter.persistCurrentTab()
                presenter.openNewTab(it)
                this@BrowserActivity.webView
            }

            // Opens the URL through a chooser. Any failure, such as no app able to handle it, is
            // swallowed and logged only when a logging tree is planted.
            webView.urlExternalOpenRequest = {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                    startActivity(Intent.createChooser(intent, getString(R.string.url_open_in)))
                } catch (throwable: Throwable) {
                    if (Logger.treeCount() > 0) {
                        Logger.e(throwable, "Error opening URL")
                    }
                }
            }

            // Shares the URL as plain text through a system chooser.
            webView.urlShareRequest = {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, it)
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent, getString(R.string.url_share_via)))
            }

            // A new load clears both the stored and the shown error and re-expands the app bar.
            webView.pageLoadStarted = {
                presenter.onPageLoadStarted()

                tab.error = null
                setErrorState(null)
                browser_app_bar.setExpanded(true)
            }

            // The survey prompt is asked for only when the activity is visible, the callback's
            // flag is false, and the presenter would not block the page's current security info.
            webView.pageLoadFinished = {
                presenter.onPageLoadFinished()

                // Only once the page has actually loaded and the view is visible
                if (isViewVisible && !it && !presenter.shouldBlock(webView.securityInfo.value)) {
                    presenter.maybeShowSurveyPrompt()
                }
            }

            // A non-null error code is tracked and then stored on the tab. A null code clears the
            // error display through setErrorState.
            webView.pageLoadError = { code, errorCode, errorMessage ->
                errorCode?.let {
                    analytics.trackEvent("PAGE_LOAD_ERROR",
                            "error-code" to it)
                }

                tab.error = errorCode
                setErrorState(errorCode)
            }

            // Both download kinds go through the storage-permission gate below.
            webView.saveToPhotoVaultRequest = this@BrowserActivity::startImageDownload
            webView.downloadRequest = this@BrowserActivity::startFileDownload

            // Returns true only when the activity is not finishing, the URI is non-null and
            // ExternalLinkHandler accepts it.
            webView.handleExternalUrl = {
                !isFinishing && it != null && ExternalLinkHandler.handleExternalUri(this@BrowserActivity, it)
            }
        }
    }

    /**
     * The request event is tracked for every result, whatever the code. EasyPermissions then
     * dispatches to onPermissionsGranted or onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        analytics.trackEvent("STORAGE_PERMISSION_REQUEST")

        if (EasyPermissions.hasPermissions(this, *permissions)) {
            analytics.trackEvent("STORAGE_PERMISSION_GRANTED")
        }

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A permanent denial offers a snackbar that opens app settings, because asking again would
        // not show the system dialog.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            analytics.trackEvent("STORAGE_PERMISSION_DENIED_PERMANENTLY")
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_storage_rationale, Snackbar.LENGTH_LONG)
                    .setAction(R.string.permission_storage_settings) {
                        analytics.trackEvent("STORAGE_PERMISSION_SETTINGS_CLICKED")
                        launchAppSettings()
                    }
                    .show()
        } else {
            analytics.trackEvent("STORAGE_PERMISSION_DENIED")
            Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Consumes the pending request for the granted code and clears it. Other codes are
        // ignored.
        when (requestCode) {
            REQUEST_FILE_STORAGE_PERMISSION -> {
                presenter.downloadFile(pendingFileDownload)
                pendingFileDownload = null
            }

            REQUEST_IMAGE_STORAGE_PERMISSION -> {
                presenter.downloadImage(pendingImageDownload)
                pendingImageDownload = null
            }
        }
    }

    private fun startImageDownload(url: String? = null) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A null URL is passed when the images screen returns OK; the presenter receives that null
        // unchanged.
        pendingImageDownload = url
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // If permission is already held, onPermissionsGranted is called directly, so the
            // download starts at once, without a dialog.
            onPermissionsGranted(REQUEST_IMAGE_STORAGE_PERMISSION, mutableListOf(*permissions))
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_storage_rationale), REQUEST_IMAGE_STORAGE_PERMISSION, *permissions)
        }
    }

    private fun startFileDownload(downloadInfo: DownloadInfo) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pendingFileDownload = downloadInfo

        if (EasyPermissions.hasPermissions(this, *permissions)) {
            onPermissionsGranted(REQUEST_FILE_STORAGE_PERMISSION, mutableListOf(*permissions))
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_storage_rationale), REQUEST_FILE_STORAGE_PERMISSION, *permissions)
        }
    }

    override fun onRationaleDenied(requestCode: Int) {
        analytics.trackEvent("STORAGE_PERMISSION_RATIONALE",
                "accepted" to false)
    }

    override fun onRationaleAccepted(requestCode: Int) {
        analytics.trackEvent("STORAGE_PERMISSION_RATIONALE",
                "accepted" to true)
    }

    /**
     * Only two error strings get a layout. For example, "net::ERR_NAME_NOT_RESOLVED" matches the
     * second one. Any other non-null message leaves both containers as they were.
     */
    private fun setErrorState(errorMessage: String?) {
        var error: View? = null
        if (errorMessage != null) {

            if (errorMessage.contains("ERR_INTERNET_DISCONNECTED")) {
                error = View.inflate(this, R.layout.layout_error_no_connection, null)
                error.findViewById<Button>(R.id.button_error_internet_refresh)?.let {
                    it.setOnClickListener {
                        // Retry reads the tab's URL at click time, not when the error was shown.
                        webView?.clearView()
                        webView?.loadUrl(this.tab?.url)
                    }
                }

            } else if (errorMessage.contains("ERR_NAME_NOT_RESOLVED")) {
                error = View.inflate(this, R.layout.layout_error_name_not_resolved, null)
                error.findViewById<Button>(R.id.button_error_dns_refresh)?.let {
                    it.setOnClickListener {
                        webView?.clearView()
                        webView?.loadUrl(this.tab?.url)
                    }
                }

                error.findViewById<TextView>(R.id.textview_address)?.let {
                    // Shows the failed address, or an empty string when there is no tab.
                    it.text = getString(R.string.error_dns_address,
                            this.tab?.url ?: "")
                }
            }

            if (error != null) {
                // The old error view is removed first so only one error page is ever shown.
                browser_error_container.removeAllViews()
                browser_error_container.addView(error)

                browser_web_container.visibility = View.GONE
                browser_error_container.visibility = View.VISIBLE
            }
        } else {
            // A null message restores the web view and empties the error container.
            browser_web_container.visibility = View.VISIBLE
            browser_error_container.visibility = View.GONE
            browser_error_container.removeAllViews()
        }
    }

    override fun updateImageDownloadState(state: DownloadState) {
        // IdleState removes both snackbars. ProgressState creates one indefinite snackbar and
        // afterwards only changes its text; for example, done=3 and total=10 fills the progress
        // string with 3 and 10.
        when (state) {
            is DownloadState.IdleState -> {
                downloadSnackbar?.dismiss()
                downloadSnackbar = null
                doneSnackbar = null
            }

            is DownloadState.ProgressState -> {
                if (downloadSnackbar == null) {
                    downloadSnackbar = Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.image_download_status_progress, state.done, state.total),
                            Snackbar.LENGTH_INDEFINITE)
                } else {
                    downloadSnackbar?.setText(getString(R.string.image_download_status_progress, state.done, state.total))
                }

                downloadSnackbar?.show()
            }

            is DownloadState.CompletedState -> {
                // On completion the progress snackbar is replaced by a timed done snackbar.
                downloadSnackbar?.dismiss()
                downloadSnackbar = null
                doneSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.image_download_status_done, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_open) {
                            // Open launches the photo-vault app if it is current; otherwise it
                            // shows an update prompt when the app is installed and an install
                            // prompt when it is not.
                            if (isKiiSafeUpToDate(it.context)) {
                                openKiiSafe(it.context)
                            } else {
                                if (isKiiSafeInstalled(it.context)) PhotoVaultPrompt.showUpdatePrompt(this, analytics)
                                else PhotoVaultPrompt.showInstallPrompt(this, analytics)
                            }
                        }
                doneSnackbar?.show()
            }
        }
    }

    override fun showVpnFyiPrompt() {
        analytics.trackEvent("VPN_VIEW_ANNOUNCE", "source" to "existing-user")
        // The dialog accepts through the presenter's vpnPromptAccepted, the same action the HTTP
        // prompt and snackbar use.
        VpnDialogs.showFyiPrompt(this, presenter::vpnPromptAccepted)
    }

    override fun showVpnHttpPrompt() {
        analytics.trackEvent("VPN_VIEW_ANNOUNCE", "source" to "new-user")
        VpnDialogs.showHttpPrompt(this, presenter::vpnPromptAccepted)
    }

    override fun showHttpSnackbar() {
        analytics.trackEvent("VPN_HTTP_PROMPT")
        Snackbar.make(findViewById(android.R.id.content), R.string.vpn_prompt_snackbar_message,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.vpn_prompt_snackbar_action, {
                    // Accepting here takes the same presenter path as both VPN dialogs.
                    presenter.vpnPromptAccepted()
                })
                .show()
    }

    override fun showSurveyPrompt() {
        // Accepting the survey lets the presenter open it in a tab.
        SurveyPrompt.showSurveyPrompt(this, presenter::openSurveyTab)
    }

    override fun showImagesActivity() {
        val intent = ImagesActivity.createIntent(this)
        // Started for a result so that onActivityResult can begin the image download when the
        // screen returns OK.
        startActivityForResult(intent, REQUEST_DOWNLOAD_IMAGES)
    }

    override fun connectVpn() {
        val intent = VpnActivity.createIntent(this)
        startActivity(intent)
    }

    override fun showVpnSetup() {
        val intent = WelcomeActivity.createIntent(this)
        startActivity(intent)
    }

    override fun showPaywall() {
        val intent = PaywallActivity.createIntent(this)
        startActivity(intent)
    }
}
