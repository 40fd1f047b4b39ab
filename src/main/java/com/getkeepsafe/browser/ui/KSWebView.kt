/*
 * A browser-tab WebView that configures its settings and reports page progress, title, URL,
 * certificate issuer and blocked sub-requests through observable values. The chrome and view
 * clients installed in init feed those observables, while the owner assigns the callbacks that
 * open tabs, share or open URLs externally, and report load events. shouldInterceptRequest asks
 * the optional content blocker about each sub-frame request, using the current url value as the
 * page origin. Blocked items collect in a private list under a lock, and each change publishes a
 * copy. Link navigation, back and forward clear that list and reset the security info.
 */
package com.getkeepsafe.browser.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Menu
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.getkeepsafe.browser.R

import unnamed.AppResources
import unnamed.BlockResult
import unnamed.BlockedItem
import unnamed.ContentBlockerApi
import unnamed.ExternalIntentLauncher
import unnamed.NestedScrollWebView
import unnamed.SecurityInfo
import unnamed.UrlChecker
import unnamed.ValueObservable

class KSWebView(
    context: Context,
    attributeSet: AttributeSet) : NestedScrollWebView(context, attributeSet) {

  /**
   * Returns the view for the new tab, or null. onCreateWindow passes null as the URL; the context
   * menu passes the image or link URL. If this is unset or returns null, the popup window is
   * declined.
   */
  var newTabRequest: ((String?) -> KSWebView?)? = null
  var urlShareRequest: ((String) -> Unit)? = null
  var urlExternalOpenRequest: ((String) -> Unit)? = null

  var pageLoadStarted: (() -> Unit)? = null
  var pageLoadFinished: (() -> Unit)? = null
  /**
   * Receives the error code, the description and the failing URL from the older onReceivedError
   * overload.
   */
  var pageLoadError: ((Int, String?, String?) -> Unit)? = null
  var contentBlocker: ContentBlockerApi? = null

  val progress = ValueObservable.create(0)
  val title = ValueObservable.create("")
  val url = ValueObservable.create("")

  /**
   * Each change publishes a fresh copy of blockedRequestList, so observers never hold the list
   * that is still being changed.
   */
  val blockedRequests = ValueObservable.create(mutableListOf<BlockedItem>())
  val securityInfo = ValueObservable.create<SecurityInfo>(SecurityInfo())
  /**
   * Guarded by synchronizing on itself, because shouldInterceptRequest runs on a WebView
   * background thread while the clears come from navigation calls.
   */
  private val blockedRequestList = mutableListOf<BlockedItem>()

  init {
    settings.run {
      javaScriptEnabled = true
      domStorageEnabled = true
      builtInZoomControls = true
      displayZoomControls = false
      loadWithOverviewMode = true
      useWideViewPort = true
      setSupportMultipleWindows(true)
      layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

      // lock down file, content and storage access
      allowFileAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      allowContentAccess = false
      setAppCacheEnabled(false)
      setDatabaseEnabled(false)
      javaScriptCanOpenWindowsAutomatically = false
      setGeolocationEnabled(false)
      saveFormData = false
      savePassword = false

      userAgentString = "Mozilla/5.0 (Linux; Android 7.0) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Focus/5.0 Chrome/65.0.3325.109 Mobile Safari/537.36"
    }

    webChromeClient = object: WebChromeClient() {
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.onNext(newProgress)
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        this@KSWebView.title.onNext(title ?: "")
      }

      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Returning false tells WebView that no window was made. Otherwise the new view must be
        // put in the transport and the message sent, so that WebView attaches the popup to it.
        val newWebView = newTabRequest?.invoke(null) ?: return false
        val transport = resultMsg?.obj as? WebViewTransport
        transport?.webView = newWebView
        resultMsg?.sendToTarget()
        return true
      }
    }

    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The clear runs before any check, so even about:blank and externally launched URLs reset
        // the blocked list and the security info.
        this@KSWebView.clearBlockedRequests()

        if (url == null || url == "about:blank") return false
        val uri = Uri.parse(url)
        when {
          UrlChecker.isLoadableUrl(uri.scheme) -> {
            // noop -- let the webview load this
          }
          // launchUri returning true means another app took the URL, and returning true stops this
          // view from loading it. Unhandled URLs fall through to the default, which lets WebView
          // try them.
          ExternalIntentLauncher.launchUri(context, url) -> return true
          else -> {
            // at this point, we know this isn't a loadable url
            // and we haven't found an external activity that can handle it.
          }
        }
        return super.shouldOverrideUrlLoading(view, url)
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        this@KSWebView.url.onNext(url ?: "")
        pageLoadStarted?.invoke()
        super.onPageStarted(view, url, favicon)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        view ?: return
        // certificate is null for non-HTTPS pages, which gives a SecurityInfo with a null issuer
        // organization.
        securityInfo.onNext(SecurityInfo(view.certificate?.issuedBy?.oName))
        pageLoadFinished?.invoke()
        super.onPageFinished(view, url)
      }

      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        pageLoadError?.invoke(errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
      }

      override fun onLoadResource(view: WebView?, url: String?) {}

      override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        request ?: return null

        // The page origin comes from the url value set by loadUrl or onPageStarted. While it is
        // blank, nothing is checked, and main-frame requests are never blocked.
        val mainPage = this@KSWebView.url.value
        if (mainPage.isBlank() || request.isForMainFrame) {
          return null
        }

        // With no contentBlocker, or with an allowed result, null lets WebView fetch the request
        // normally.
        return contentBlocker
            ?.checkRequest(Uri.parse(mainPage), request.url)
            ?.let { result: BlockResult ->
                when {
                  result.isAllowed -> null
                  else -> {
                    synchronized(blockedRequestList) {
                      // A null category is stored as "". For example, a blocked script on a page
                      // becomes BlockedItem("", scriptUrl).
                      blockedRequestList += BlockedItem(result.category ?: "", request.url.toString())
                      blockedRequests.onNext(blockedRequestList.toMutableList())
                    }
                    // A response with null MIME type, encoding and data replaces the request, so
                    // the blocked resource is never fetched.
                    WebResourceResponse(null, null, null)
                  }
                }
              }
      }
    }
  }

  override fun onCreateContextMenu(menu: ContextMenu) {
    super.onCreateContextMenu(menu)
    val result = hitTestResult
    val header = View.inflate(context, R.layout.item_context_menu_header, null)
    // extra holds the image or link URL for the hit, and it is shown as the menu header.
    header.findViewById<TextView>(AppResources.ViewIds.textview_string).text = result.extra
    menu.setHeaderView(header)

    // Other hit types get only the header and whatever the superclass adds.
    when (result.type) {
      HitTestResult.IMAGE_TYPE,
      HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
        // The order values 0 to 3 (Menu.NONE is 0) fix the order of the items. Each listener
        // returns true to mark the click as handled.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, context.getString(R.string.menu_image_open_image_in_new_tab))
            .setOnMenuItemClickListener { newTabRequest?.invoke(result.extra) ;true }
        menu.add(Menu.NONE, Menu.NONE, 1, context.getString(R.string.menu_image_copy_url))
            .setOnMenuItemClickListener {
              context.getSystemService(Context.CLIPBOARD_SERVICE).run {
                val manager = this as ClipboardManager
                manager.primaryClip = ClipData.newPlainText("URL", result.extra)
              }
              true }
        menu.add(Menu.NONE, Menu.NONE, 2, context.getString(R.string.menu_image_share_url))
            .setOnMenuItemClickListener { urlShareRequest?.invoke(result.extra); true }
      }

      HitTestResult.SRC_ANCHOR_TYPE -> {
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, context.getString(R.string.menu_url_open_in_new_tab))
            .setOnMenuItemClickListener { newTabRequest?.invoke(result.extra); true }
        menu.add(Menu.NONE, Menu.NONE, 1, context.getString(R.string.menu_url_copy_url))
            .setOnMenuItemClickListener { context.getSystemService(Context.CLIPBOARD_SERVICE).run {
                val manager = this as ClipboardManager
                manager.primaryClip = ClipData.newPlainText("URL", result.extra)
              }
              true }
        menu.add(Menu.NONE, Menu.NONE, 2, context.getString(R.string.menu_url_share_url))
            .setOnMenuItemClickListener { urlShareRequest?.invoke(result.extra); true }
        menu.add(Menu.NONE, Menu.NONE, 3, context.getString(R.string.menu_url_open_in_default_browser))
            .setOnMenuItemClickListener { urlExternalOpenRequest?.invoke(result.extra); true }
      }
    }
  }

  override fun loadUrl(url: String?) {
    // The URL is published before loading, so the interceptor has a page origin even before
    // onPageStarted fires.
    this.url.onNext(url ?: "")
    super.loadUrl(url)
  }

  override fun goForward() {
    clearBlockedRequests()
    super.goForward()
  }

  override fun goBack() {
    clearBlockedRequests()
    super.goBack()
  }

  /**
   * Clears the collected blocks and resets the security info to a default SecurityInfo until the
   * next onPageFinished sets the certificate issuer again.
   */
  private fun clearBlockedRequests() {
    synchronized(blockedRequestList) {
      blockedRequestList.clear()
      blockedRequests.onNext(blockedRequestList.toMutableList())
    }

    securityInfo.onNext(SecurityInfo())
  }
}
