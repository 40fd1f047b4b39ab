/*
 * Runs the browser's main screen: an address bar above a container that shows the active tab's web
 * view, plus an error panel and a security-status overlay. In onStart, App.instance.tabs emits the
 * active tab, and each emission runs switchTab. switchTab attaches that tab's web view, creating
 * it if needed. subscribeToTabEvents then wires the view's url, progress, title and security
 * streams and its page-load callbacks into the address bar, the tab's own fields and analytics.
 * The fields tab, webView and tabSubscriptions describe the current tab and are replaced together
 * on each switch. Text submitted in the address bar goes through go, which stores pageLoadSource
 * for the next pageLoadStarted callback to report.
 */
package com.getkeepsafe.browser.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.core.App
import com.getkeepsafe.browser.ui.AddressBar
import com.getkeepsafe.browser.ui.KSWebView
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.lang.ref.SoftReference
import unnamed.KeyboardVisibilityListener
import unnamed.OverflowMenuController
import unnamed.ScreenshotStore
import unnamed.Tab
import unnamed.aif
import unnamed.ans
import unnamed.azi
import unnamed.captureBitmap
import unnamed.dp

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Key passed to aif.a and aif.b in pageLoadFinished when producing the total page-load
         * count sent to analytics.
         */
        private const val PREF_KEY_TOTAL_PAGE_LOADS = "PREF_KEY_TOTAL_PAGE_LOADS"
    }

    /**
     * Taken from the current tab's SoftReference in switchTab; stays null before the first switch
     * and whenever that reference has been cleared.
     */
    private var webView: KSWebView? = null
    private var tab: Tab? = null

    /**
     * Set by go and read then cleared by the next pageLoadStarted, so a load not started through
     * go reports "link-click".
     */
    private var pageLoadSource: String? = null
    /**
     * Set at pageLoadStarted and subtracted in pageLoadFinished; for example, 10000 and 12500 give
     * a load time of 2.5 seconds.
     */
    private var pageLoadStartTime: Long = 0L
    /**
     * Stream subscriptions of the current tab's web view. They are disposed on every switchTab and
     * in onDestroy, so an old tab's streams stop writing into the address bar.
     */
    private var tabSubscriptions: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<AddressBar>(R.id.address_bar).onTabsClicked = {
            setSafeTransition()
            startActivity(TabsActivity.newIntent(this))
        }

        // Builds a fresh popup on each click and drops it below the settings button, shifted left
        // by 206dp and up by 44dp. The menu controller is only created when a tab is set; the
        // popup is shown either way.
        findViewById<AddressBar>(R.id.address_bar).onSettingsClicked = {
            val anchor = findViewById<AddressBar>(R.id.address_bar).findViewById<ImageButton>(R.id.button_settings)

            val view = layoutInflater.inflate(R.layout.layout_overflow_menu_popup, null)
            val width = dp(240f)

            val window = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            window.isOutsideTouchable = true
            window.elevation = dp(5f)
            window.setBackgroundDrawable(getDrawable(android.R.drawable.picture_frame))
            window.showAsDropDown(anchor, -dp(206f).toInt(), -dp(44f).toInt())

            tab?.let { tab ->
                OverflowMenuController(this, window, view, tab) {
                    setSafeTransition()
                }
            }
        }

        // The address bar hands over both the entered text and a source label; go stores the label
        // for analytics.
        findViewById<AddressBar>(R.id.address_bar).onGo = { urlOrQuery, src -> go(urlOrQuery, src) }
        findViewById<AddressBar>(R.id.address_bar).setAutocompleteContainer(findViewById(R.id.web_container))
        // Tapping the web area pulls focus away from the address bar's edit field; onBackPressed
        // and the url subscriber test that field's focus.
        findViewById<FrameLayout>(R.id.web_container).setOnClickListener {
            findViewById<FrameLayout>(R.id.web_container).requestFocus()
        }

        // The first callback does nothing. The second moves focus to the web area and writes the
        // tab's url back into the bar, dropping any unsubmitted edit.
        KeyboardVisibilityListener(window.decorView.findViewById(android.R.id.content), {
        }, {
            findViewById<FrameLayout>(R.id.web_container).requestFocus()
            findViewById<AddressBar>(R.id.address_bar).setUrl(tab?.url ?: "")
        })

        // Any focus change in the bar re-expands the app bar, so a bar scrolled off screen comes
        // back.
        findViewById<AddressBar>(R.id.address_bar).onFocusChanged = {
            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
        }

        // A null or blank organization selects the not-secure variant, whose description is
        // rendered from HTML. Either way the overlay then fades in from alpha 0 over 200ms.
        findViewById<AddressBar>(R.id.address_bar).onLockClicked = { securityOrg ->
            if (securityOrg.isNullOrBlank()) {
                findViewById<ImageView>(R.id.image_lock_secure).visibility = View.GONE
                findViewById<ImageView>(R.id.image_lock_not_secure).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textview_secure_title).setText(R.string.secure_status_title_not_secure)
                findViewById<TextView>(R.id.textview_secure_desc).text = Html.fromHtml(getText(R.string.secure_status_desc_not_secure).toString())
            } else {
                findViewById<ImageView>(R.id.image_lock_secure).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_lock_not_secure).visibility = View.GONE
                findViewById<TextView>(R.id.textview_secure_title).setText(R.string.secure_status_title_secure)
                findViewById<TextView>(R.id.textview_secure_desc).setText(R.string.secure_status_desc_secure)
            }
            findViewById<TextView>(R.id.textview_secure_website).text = webView?.url?.value ?: ""
            findViewById<RelativeLayout>(R.id.layout_secure_status).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_secure_status).alpha = 0f
            findViewById<RelativeLayout>(R.id.layout_secure_status).animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
        }

        findViewById<RelativeLayout>(R.id.layout_secure_status).setOnClickListener {
            // Visibility turns GONE only in the end action, so the 200ms fade stays visible before
            // the overlay leaves the layout.
            findViewById<RelativeLayout>(R.id.layout_secure_status).animate()
                    .alpha(0f)
                    .withEndAction { findViewById<RelativeLayout>(R.id.layout_secure_status).visibility = View.GONE }
                    .setDuration(200)
                    .start()
        }


        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(android.R.color.black)

        // Only ACTION_VIEW intents reach the tab list here. The onboarding screen is started
        // afterwards and opens on top of this activity, which has already finished its setup.
        handleIntent()

        if (!OnboardingActivity.isComplete()) {
            startActivity(OnboardingActivity.newIntent(this))
        }
    }

    override fun onStart() {
        super.onStart()

        // AutoDispose scoped from onStart disposes these at the matching onStop. Each return to
        // the foreground subscribes again, and switchTab runs again for the tab that is emitted.
        App.instance.tabs.observeActiveTab()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe { tab -> switchTab(tab) }

        App.instance.tabs.observeTabCount()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe { count ->
                    findViewById<AddressBar>(R.id.address_bar).setTabCount(count)
                }

    }

    override fun onBackPressed() {
        // While the url field is being edited, Back only leaves the field and restores the tab's
        // url. Otherwise it steps back in web history, and only when there is none does the
        // activity handle it.
        if (findViewById<AddressBar>(R.id.address_bar).findViewById<EditText>(R.id.edit_url).hasFocus()) {
            findViewById<FrameLayout>(R.id.web_container).requestFocus()
            findViewById<AddressBar>(R.id.address_bar).setUrl(tab?.url ?: "")
            return
        }

        webView?.let { webView ->
            if (webView.canGoBack()) {
                App.instance.analytics.track("NAVIGATION",
                        "type" to "backward",
                        "source" to "system-button")

                webView.goBack()
                return
            }
        }

        super.onBackPressed()
    }

    override fun onPause() {
        // Only tabs with a screenshot guid are captured. The tab list receives the capture even
        // when it is null, while saving to ScreenshotStore needs a non-null bitmap.
        tab?.screenshotGuid?.let { guid ->
            val screenshot = findViewById<FrameLayout>(R.id.web_container).captureBitmap()
            App.instance.tabs.setScreenshot(screenshot)

            if (screenshot != null) {
                // Saving the screenshot runs off the main thread
                ans.a {
                    ScreenshotStore.saveScreenshot(this, screenshot, guid)
                }.a(azi.b()).a()
            }
        }

        App.instance.tabs.restoreActiveTab()
        super.onPause()
    }

    override fun onDestroy() {
        tabSubscriptions?.dispose()
        tabSubscriptions = null

        // Detaches the tab views from this layout; switchTab also removes an existing view from
        // any FrameLayout parent before adding it.
        findViewById<FrameLayout>(R.id.web_container)?.removeAllViews()

        super.onDestroy()
    }

    private fun handleIntent() {
        if (intent.action == Intent.ACTION_VIEW) {
            // The intent's data string becomes the new tab's address.
            App.instance.tabs.newTab(intent.dataString)
        }
    }

    private fun go(urlOrQuery: String, src: String) {
        // Focus leaves the address bar before loading, so the url subscriber does not reselect the
        // field's text.
        findViewById<FrameLayout>(R.id.web_container).requestFocus()

        val urlRecognizer = App.instance.urlRecognizer
        val isUrl = urlRecognizer.isUrl(urlOrQuery)

        pageLoadSource = src
        // A tab still flagged with an error has its old content cleared before the new load.
        if (tab?.errorDesc != null) {
            webView?.clearView()
        }

        if (isUrl) {
            webView?.loadUrl(urlRecognizer.toUrl(urlOrQuery))
        } else {
            // Text that is not a URL becomes a search query; Uri.encode turns "cats & dogs" into
            // "cats%20%26%20dogs".
            webView?.loadUrl("https://www.google.com/search?q=" + Uri.encode(urlOrQuery))
        }
    }

    private fun switchTab(tab: Tab) {
        tabSubscriptions?.dispose()
        tabSubscriptions = null

        findViewById<FrameLayout>(R.id.web_container).removeAllViews()
        // A tab whose web view was never built, or whose SoftReference was cleared, gets a newly
        // inflated view that loads the tab's saved url. An existing view is only detached from its
        // old parent, because a view can have just one parent; it keeps its loaded page.
        if (tab.webView?.get() == null) {
            val view = layoutInflater.inflate(R.layout.item_webview,
                    findViewById(R.id.web_container), false)
            val webView = view.findViewById<KSWebView>(R.id.web_view)

            webView.contentBlocker = App.instance.contentBlocker

            tab.view = view
            tab.webView = SoftReference(webView)
            if (!tab.url.isNullOrBlank()) {
                webView.loadUrl(tab.url)
            }
        } else {
            (tab.view!!.parent as? FrameLayout)?.removeAllViews()
        }

        // Set before setErrorState, because its refresh buttons read tab and webView.
        this.tab = tab
        this.webView = tab.webView?.get()

        findViewById<FrameLayout>(R.id.web_container).addView(tab.view)
        // Brings back the error panel saved on the tab, or clears the panel when the tab has none.
        setErrorState(tab.errorDesc)
        subscribeToTabEvents(tab)
        findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
    }

    private fun subscribeToTabEvents(b: Tab) {
        // Returns without subscribing when the SoftReference was cleared. Every stream is observed
        // on the main thread because the handlers touch views.
        val webView = b.webView?.get() ?: return

        tabSubscriptions = CompositeDisposable().apply {
            add(webView.url
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { url ->
                        b.url = url
                        findViewById<AddressBar>(R.id.address_bar).setUrl(url)

                        // A blank url marks an empty tab. The url field takes focus and the
                        // keyboard is shown, the web view turns invisible and the container turns
                        // transparent. A loaded page gets a white container instead.
                        if (b.url.isNullOrBlank()) {
                            findViewById<AddressBar>(R.id.address_bar).findViewById<EditText>(R.id.edit_url).requestFocus()
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        } else {
                            findViewById<FrameLayout>(R.id.web_container).requestFocus()
                        }

                        // With the field focused, all its text is selected so typing replaces it.
                        if (findViewById<AddressBar>(R.id.address_bar).findViewById<EditText>(R.id.edit_url).hasFocus()) {
                            findViewById<AddressBar>(R.id.address_bar).findViewById<EditText>(R.id.edit_url).selectAll()
                        }

                        webView.visibility = if (b.url.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
                        findViewById<FrameLayout>(R.id.web_container).setBackgroundResource(if (b.url.isNullOrBlank()) android.R.color.transparent else android.R.color.white)
                    })

            add(webView.progress
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { progress ->
                        findViewById<AddressBar>(R.id.address_bar).setProgress(progress)
                    })

            add(webView.title
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TitleObserver(b)))

            add(webView.securityInfo
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { securityInfo ->
                        findViewById<AddressBar>(R.id.address_bar).setCertificate(securityInfo.organization)
                    })

            // These callbacks are plain properties, not part of tabSubscriptions. They are
            // overwritten on each subscribe, and disposing the subscriptions leaves them in place.
            webView.newTabRequest = { url ->
                App.instance.tabs.newTab(url)
                this@MainActivity.webView
            }

            webView.urlExternalOpenRequest = { url ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(Intent.createChooser(intent, getString(R.string.url_open_in)))
                } catch (t: Throwable) {
                    Log.e("MainActivity", "Error opening URL", t)
                }
            }

            webView.urlShareRequest = { url ->
                val intent = Intent().apply {
                    // Shares the url as plain text through a chooser.
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, url)
                    type = "text/plain"
                }

                startActivity(Intent.createChooser(intent, getString(R.string.url_share_via)))
            }

            // A new load clears the error on both the tab and the screen, and re-expands the app
            // bar.
            webView.pageLoadStarted = {
                App.instance.analytics.track("PAGE_LOAD_STARTED",
                        "source" to (pageLoadSource ?: "link-click"))

                pageLoadSource = null
                pageLoadStartTime = System.currentTimeMillis()
                b.errorDesc = null
                setErrorState(null)
                findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
            }

            webView.pageLoadFinished = {
                val loadTimeSeconds = (System.currentTimeMillis() - pageLoadStartTime) / 1000.0
                val numBlocked = webView.blockedRequests.value.size

                val count = aif.a(PREF_KEY_TOTAL_PAGE_LOADS, 0) + 1
                aif.b(PREF_KEY_TOTAL_PAGE_LOADS, count)
                App.instance.analytics.setProperty("total_page_loads", count)

                App.instance.analytics.track("PAGE_LOAD_COMPLETE",
                        "time" to loadTimeSeconds,
                        "blocked-trackers" to numBlocked)
            }

            webView.pageLoadError = { _, errDesc, _ ->
                if (errDesc != null) {
                    App.instance.analytics.track("PAGE_LOAD_ERROR",
                            "error-code" to errDesc)
                }

                b.errorDesc = errDesc
                setErrorState(errDesc)
            }
        }
    }

    private fun setErrorState(errDesc: String?) {
        // Only descriptions containing ERR_INTERNET_DISCONNECTED or ERR_NAME_NOT_RESOLVED get a
        // panel. Any other non-null description leaves the containers as they are. A null
        // description shows the web area and empties the error container.
        if (errDesc != null) {
            val errorView: View?
            if (errDesc.contains("ERR_INTERNET_DISCONNECTED", false)) {
                errorView = layoutInflater.inflate(R.layout.layout_error_no_connection, null)
                errorView.findViewById<Button>(R.id.button_error_internet_refresh).setOnClickListener {
                    // Refresh clears the failed page and reloads the tab's saved url.
                    webView?.clearView()
                    webView?.loadUrl(tab?.url)
                }
            } else if (errDesc.contains("ERR_NAME_NOT_RESOLVED")) {
                errorView = layoutInflater.inflate(R.layout.layout_error_name_not_resolved, null)
                errorView.findViewById<Button>(R.id.button_error_dns_refresh).setOnClickListener {
                    webView?.clearView()
                    webView?.loadUrl(tab?.url)
                }
                // The DNS panel shows the tab's url, or an empty string when there is none.
                errorView.findViewById<TextView>(R.id.textview_address).text = getString(R.string.error_dns_address, tab?.url ?: "")
            } else {
                errorView = null
            }

            errorView?.let {
                findViewById<FrameLayout>(R.id.error_container).removeAllViews()
                findViewById<FrameLayout>(R.id.error_container).addView(it)
                findViewById<FrameLayout>(R.id.web_container).visibility = View.GONE
                findViewById<FrameLayout>(R.id.error_container).visibility = View.VISIBLE
            }

        } else {
            findViewById<FrameLayout>(R.id.web_container).visibility = android.view.View.VISIBLE
            findViewById<FrameLayout>(R.id.error_container).visibility = android.view.View.GONE
            findViewById<FrameLayout>(R.id.error_container).removeAllViews()
        }
    }

    /**
     * Bound to the tab given at construction, so titles from one tab's web view are never written
     * to another tab.
     */
    private class TitleObserver(private val tab: Tab) : Consumer<String> {
        override fun accept(title: String) {
            tab.title = title
        }
    }
}
