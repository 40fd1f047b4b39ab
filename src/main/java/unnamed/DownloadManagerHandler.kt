package unnamed

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil

/**
 * Download Handler using the Android Download Manager
 */
class DownloadManagerHandler(
  private val manager: DownloadManager
) : DownloadHandler {
  override fun onDownloadRequested(info: DownloadInfo?) {
    // A null info is ignored and nothing is enqueued.
    info?.apply { enqueue(this) }
  }

  private fun enqueue(info: DownloadInfo) {
    val filename = URLUtil.guessFileName(info.url, info.contentDisposition, info.mimeType)
    // Sends the cookies held for this URL with the request.
    val cookies = CookieManager.getInstance().getCookie(info.url)

    val request = DownloadManager.Request(Uri.parse(info.url))
      .addRequestHeader("User-Agent", info.userAgent)
      .addRequestHeader("Cookie", cookies)
      .addRequestHeader("Referer", info.referrer)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setMimeType(info.mimeType)

    try {
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
      request.allowScanningByMediaScanner()
      manager.enqueue(request)
    } catch (e: Exception) {
      // Any failure setting the destination or enqueuing is logged; through Logger when
      // Logger.count() is above zero, otherwise through the platform log.
      if (Logger.count() > 0) {
        Logger.error(e, "Download enqueue failed")
      } else {
        Log.e("DownloadManagerHandler", "Download enqueue failed", e)
      }
    }
  }
}
