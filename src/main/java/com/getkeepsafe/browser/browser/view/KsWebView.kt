/*
 * A WebView subclass that applies fixed, restrictive browser settings, forwards page events to
 * optional callback properties assigned by its owner, and publishes progress, title, URL and
 * certificate details through BehaviorSubjects so any subscriber immediately gets the latest
 * value. The chrome client feeds progress, title, new-window and fullscreen-video events. The view
 * client tracks navigation, filters subresources, records load errors and emits security details
 * once a page finishes. The urlSubject is shared state: loadUrl and onPageStarted write it, and
 * request interception and the download listener read it as the current page URL. Any callback
 * left null is skipped, so its event is ignored or falls back to default WebView handling.
 */
package com.getkeepsafe.browser.browser.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Message
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App

import io.reactivex.subjects.BehaviorSubject
import unnamed.BlockerResult
import unnamed.DownloadInfo
import unnamed.NestedScrollWebView
import unnamed.SecurityInfo
import unnamed.isLoadableUrl
import unnamed.isWebUrlPattern

/**
 * Each callback property is optional, and the owner must assign it before the matching event fires
 * for that event to reach the owner.
 */
class KsWebView(context: Context, attributeSet: AttributeSet): NestedScrollWebView(context, attributeSet) {
    /**
     * Receives a URL, or null when the page opens a window itself, and returns the new tab's view.
     * A null result means no tab was created.
     */
    var newTabRequest: ((String?) -> KsWebView?)? = null
    var urlShareRequest: ((String) -> Unit)? = null
    var urlExternalOpenRequest: ((String) -> Unit)? = null
    var pageLoadStarted: (() -> Unit)? = null
    var pageLoadFinished: ((Boolean) -> Unit)? = null
    var pageLoadError: ((Int, String?, String?) -> Unit)? = null
    var downloadRequest: ((DownloadInfo) -> Unit)? = null
    var saveToPhotoVaultRequest: ((String) -> Unit)? = null
    /**
     * Returning true means the owner took over the URL, and this view then cancels its own
     * navigation.
     */
    var handleExternalUrl: ((String) -> Boolean)? = null
    /**
     * Called with the current page URI first and the requested resource URI second.
     */
    var shouldBlockUri: ((Uri, Uri) -> BlockerResult)? = null
    var showVideoView: ((View?) -> Unit)? = null
    var hideVideoView: (() -> Unit)? = null

    /**
     * Set by onReceivedError and cleared in onPageFinished, so one error marks only the load that
     * is in progress.
     */
    private var loadFailed = false

    /**
     * BehaviorSubjects replay their latest value, so a tab that is observed late still sees the
     * current progress, title, URL and security state.
     */
    val progressSubject = BehaviorSubject.createDefault(0)
    val titleSubject = BehaviorSubject.createDefault("")
    val urlSubject = BehaviorSubject.createDefault("")
    val securityInfo = BehaviorSubject.createDefault(SecurityInfo())

    init {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            // Multiple windows are enabled so that onCreateWindow is called, while the setting
            // below stops scripts from opening windows on their own.
            setSupportMultipleWindows(true)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            // File and content access, app cache, databases, geolocation and saved form data are
            // all turned off.
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = false
            setAppCacheEnabled(false)
            setDatabaseEnabled(false)

            setJavaScriptCanOpenWindowsAutomatically(false)
            setGeolocationEnabled(false)
            setSaveFormData(false)
            setSavePassword(false)

            userAgentString = "Mozilla/5.0 (Linux; Android 7.0) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Focus/5.0 Chrome/65.0.3325.109 Mobile Safari/537.36 Lumen Navigator/1.0"
        }

        webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView?, i: Int) {
                progressSubject.onNext(i)
            }

            override fun onReceivedTitle(view: WebView?, s: String?) {
                titleSubject.onNext(s ?: "")
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // The page's window request is routed into a new tab. Returning false when no tab
                // is created makes the WebView drop the request.
                val newWebView = newTabRequest?.invoke(null)
                return if (newWebView != null) {
                    // The transport carries the new view back to the WebView, and sendToTarget
                    // completes the handoff. If the cast fails, the message is still sent, but
                    // without a view attached.
                    val transport = resultMsg?.obj as? WebViewTransport
                    transport?.webView = newWebView
                    resultMsg?.sendToTarget()
                    true
                } else {
                    false
                }
            }

            override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
                showVideoView?.invoke(view)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                showVideoView?.invoke(view)
            }

            override fun onHideCustomView() {
                hideVideoView?.invoke()
            }
        }

        webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
                // Security details are cleared on every navigation so the previous page's
                // certificate is not shown until onPageFinished reports the new one.
                securityInfo.onNext(SecurityInfo())
                // A null URL or about:blank returns false, which lets the WebView load it itself.
                if (s == null || s == "about:blank") {
                    return false
                }

                // A URL that does not match the web pattern is offered to handleExternalUrl. A
                // null or false answer falls through to the default behaviour.
                if (!s.isWebUrlPattern()) {
                    if (handleExternalUrl?.invoke(s) == true) {
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, s)
            }

            override fun onPageStarted(view: WebView?, s: String?, favicon: Bitmap?) {
                urlSubject.onNext(s ?: "")
                pageLoadStarted?.invoke()
                super.onPageStarted(view, s, favicon)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request == null) return null

                val pageUrl = urlSubject.value ?: ""
                // Main-frame requests are never filtered, and nothing is filtered before a page
                // URL is known.
                if (pageUrl.isBlank() || request.isForMainFrame) {
                    return null
                }

                // A missing callback returns null, and a null result counts as allowed.
                val blocked = shouldBlockUri?.invoke(Uri.parse(pageUrl), request.url)
                return if (blocked == null || blocked.isAllowed) {
                    null
                } else {
                    // An empty response keeps the blocked resource from loading.
                    WebResourceResponse(null, null, null)
                }
            }

            override fun onPageFinished(view: WebView?, s: String?) {
                if (view == null) {
                    return
                }

                // A page without a certificate yields a null organization and a null certificate
                // string.
                val certificate = view.certificate
                // DName's members are read by reflection: the build's Kotlin class reader
                // (-Xuse-old-class-files-reading) does not see the members of this inner class.
                val organization = certificate?.issuedBy?.let { SslCertificate.DName::class.java.getMethod("getOName").invoke(it) as String? }
                securityInfo.onNext(SecurityInfo(organization, certificate?.toString()))
                // The flag is reported and then reset. For example, an error followed by a finish
                // reports true, and the next clean load reports false.
                pageLoadFinished?.invoke(loadFailed)

                loadFailed = false

                super.onPageFinished(view, s)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // This is only recorded here, and it is reported when onPageFinished runs.
                loadFailed = true
                pageLoadError?.invoke(errorCode, description, failingUrl)

                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        // The current page URL is attached to each download. It is empty when no URL has been
        // published yet.
        setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength ->

            if (!downloadUrl.isLoadableUrl()) {
                return@setDownloadListener
            }

            downloadRequest?.invoke(DownloadInfo(
                    downloadUrl,
                    userAgent,
                    contentDisposition,
                    mimeType,
                    contentLength,
                    this.urlSubject.value ?: ""))
        }
    }

    override fun loadUrl(s: String?) {
        // The URL is published before loading so that shouldInterceptRequest already sees the page
        // URL before onPageStarted fires.
        urlSubject.onNext(s ?: "")
        super.loadUrl(s)
    }

    override fun onCreateContextMenu(menu: ContextMenu) {
        super.onCreateContextMenu(menu)
        // The hit test is captured once, and the click listeners below use this snapshot rather
        // than whatever is under the finger later.
        val hitTestResult = hitTestResult

        // The header shows the link or image URL and is set for every hit type, including the
        // types that get no menu items.
        View.inflate(context, R.layout.item_context_menu_header, null).apply {
            findViewById<TextView>(R.id.text_view_suggestion).text = hitTestResult.extra
            menu.setHeaderView(this)
        }

        when (hitTestResult.type) {
            HitTestResult.SRC_ANCHOR_TYPE -> {
                // All items share group 0 and id 0, and the third argument, 0 to 3, sets their
                // display order.
                menu.add(0, 0, 0, context.getString(R.string.menu_url_open_in_new_tab)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        // The returned view is ignored here, because the owner handles the new tab
                        // itself.
                        newTabRequest?.invoke(hitTestResult.extra)
                        return true
                    }
                })
                menu.add(0, 0, 1, context.getString(R.string.menu_url_copy_url)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        // The URL is copied as plain text with the label "URL".
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("URL", hitTestResult.extra));
                        return true
                    }
                })
                menu.add(0, 0, 2, context.getString(R.string.menu_url_share_url)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        urlShareRequest?.invoke(hitTestResult.extra)
                        return true
                    }
                })
                menu.add(0, 0, 3, context.getString(R.string.menu_url_open_in_default_browser)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        urlExternalOpenRequest?.invoke(hitTestResult.extra)
                        return true
                    }
                })
            }
            // Image hits, with or without a surrounding link, get the image variant of the menu,
            // where the last item saves to the photo vault instead of opening externally.
            HitTestResult.IMAGE_TYPE, HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                menu.add(0, 0, 0, context.getString(R.string.menu_image_open_image_in_new_tab)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        newTabRequest?.invoke(hitTestResult.extra)
                        return true
                    }
                })
                menu.add(0, 0, 1, context.getString(R.string.menu_image_copy_url)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("URL", hitTestResult.extra));
                        return true
                    }
                })
                menu.add(0, 0, 2, context.getString(R.string.menu_image_share_url)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        urlShareRequest?.invoke(hitTestResult.extra)
                        return true
                    }
                })
                menu.add(0, 0, 3, context.getString(R.string.menu_image_add_to_pv)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        saveToPhotoVaultRequest?.invoke(hitTestResult.extra)
                        // The analytics event is sent after the save request is handed off,
                        // whether or not a save callback is assigned.
                        App.analyticsModule.analytics.trackEvent("PV_CONTEXT_MENU_ADD_IMAGE")
                        return true
                    }
                })
            }
            else -> {}
        }
    }
}
