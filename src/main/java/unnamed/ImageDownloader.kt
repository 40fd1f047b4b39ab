/*
 * Collects image sources from the active tab's page and downloads them into a folder on external
 * storage. URLs are queued through addUrl/addUrls and keyed by a random ".jpg" file name;
 * startDownloads then sends web URLs to the system DownloadManager, whose completion broadcasts
 * arrive in onReceive, and writes inline base64 data straight to disk. Both paths end in
 * updateStatus, which removes the key, publishes progress on stateSubject and unregisters the
 * receiver once nothing is pending. Separately, findPageImages runs a raw-resource script in the
 * WebView, parses its JSON result and fills an index-keyed cache read through getImagesByIndex.
 */
package unnamed

import android.app.ActivityManager
import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.LruCache
import android.webkit.CookieManager
import android.webkit.URLUtil
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.image.ImagesActivity.Image
import com.getkeepsafe.browser.image.ImagesActivity.ImageType
import com.getkeepsafe.browser.image.service.DownloadError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import org.json.JSONArray
import timber.log.Timber
import unnamed.DownloadState.ProgressState

class ImageDownloader(
      private val application: Application,
      private val resources: Resources,
      private val tabService: TabManager,
      private val screenshotService: ScreenshotCache,
      private val downloadManager: DownloadManager): BroadcastReceiver(), ImageDownloadService {

    /**
     * Script text loaded asynchronously in init; findPageImages reads the resource itself while
     * this is still empty.
     */
    private var initScript: String = ""
    /**
     * Pending downloads keyed by generated file name, with the source URL or data URI as value.
     */
    private val pendingImages = ConcurrentHashMap<String, String>()
    /**
     * Batch size fixed at startDownloads; progress is computed against it.
     */
    private val pendingCount = AtomicInteger()
    /**
     * Starts as IdleState, so new subscribers always receive a current state.
     */
    private val stateSubject = BehaviorSubject.createDefault<DownloadState>(DownloadState.IdleState)
    private val imageCache: LruCache<Int, Image>

    init {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Use 1/8th of the available memory for this memory cache.
        val cacheSize = 1024 * 1024 * activityManager.memoryClass / 8
        imageCache = LruCache<Int, Image>(cacheSize)

        // Loaded on the io scheduler so construction does not block on resource reads; failures
        // are only logged and leave initScript empty.
        Single.fromCallable { initializeScraper() }
                .subscribeOn(Schedulers.io())
                .subscribe({ initScript = it }, { Timber.e(it) })
    }

    override fun observeDownloadState(): BehaviorSubject<DownloadState> {
        return stateSubject
    }

    private fun initializeScraper(): String {
        return resources.openRawResource(R.raw.find_images).bufferedReader().use { it.readText() }
    }

    override fun addUrl(url: String?) {
        synchronized(this.pendingImages) {
            if (!url.isNullOrEmpty()) {
                // A fresh UUID per call means the same URL added twice is downloaded twice under
                // different names.
                val id = "${UUID.randomUUID()}.jpg"
                pendingImages[id] = url
            }
        }
    }

    override fun addUrls(data: Collection<String>) {
        synchronized(this.pendingImages) {
            data.filterNot { it.isEmpty() }
                    .forEach { pendingImages["${UUID.randomUUID()}.jpg"] = it }
        }
    }

    /**
     * Nothing is registered or published for an empty queue, so the receiver is only registered
     * when updateStatus will later unregister it.
     */
    override fun startDownloads() {
        if (pendingImages.isEmpty()) {
            return
        }

        val dir = File(Environment.getExternalStorageDirectory(), ".keepsafe/externalImport")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // Registered before any request is enqueued so no completion broadcast is missed.
        application.registerReceiver(this, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        pendingCount.set(pendingImages.size)
        observeDownloadState().onNext(ProgressState(0, pendingCount.get()))

        pendingImages.entries
                .map { downloadAsync(it.key, it.value) }
                .forEach {
                    // Web URLs yield "" and are filtered out in downloadAsync, so only base64
                    // writes and errors reach these callbacks; web completions come through
                    // onReceive.
                    it.subscribe(
                            { updateStatus(it) },
                            { updateError(it) })
                }
    }

    /**
     * Returns an Observable to download the given [sourceUrl] to a local [fileName]
     * asynchronously.
     */
    private fun downloadAsync(fileName: String, sourceUrl: String): Observable<String> {
        // Empty results are dropped so that enqueued network downloads are not counted as finished
        // here.
        return Observable.fromCallable { saveImage(fileName, sourceUrl) }
                .filter { !it.isNullOrEmpty() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun saveImage(fileName: String, sourceUrl: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), ".keepsafe/externalImport")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)

        try {
            // Network downloads pass the WebView's cookies for the URL, so pages needing a session
            // can still serve their images.
            if (sourceUrl.isWebUrlPattern()) {
                val request = DownloadManager.Request(Uri.parse(sourceUrl))
                request.setDestinationUri(Uri.fromFile(file))
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(sourceUrl))
                downloadManager.enqueue(request)
                return ""
            } else if (sourceUrl.isBase64ImageData()) {
                // The +7 skips "base64" and the following comma: for "data:image/png;base64,AAAA"
                // decoding starts at "AAAA".
                val encoded = sourceUrl.substring(sourceUrl.indexOf("base64") + 7)
                val data = Base64.decode(encoded, 0)

                if (!file.exists()) file.createNewFile()
                file.writeBytes(data)
                return fileName
            }
        } catch (e: Exception) {
            // Any failure, including bad base64, is reported as DownloadError carrying the file
            // name, so updateError can still advance the batch.
            throw DownloadError(fileName)
        }

        // Reached when the source is neither a web URL nor base64 image data.
        throw DownloadError(fileName)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        // -1 is the fallback when the extra is absent.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))

                // Broadcasts for downloads not in this batch are ignored.
                if (this.pendingImages.containsKey(fileName)) {
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        updateStatus(fileName)
                    } else {
                        updateError(DownloadError(fileName))
                    }
                }
            }
        }
    }

    /**
     * Synchronized because both the main-thread subscriber and the receiver call this and
     * read-then-update pendingImages.
     */
    @Synchronized
    private fun updateStatus(fileName: String) {
        pendingImages.remove(fileName)

        // Matches the registerReceiver in startDownloads once nothing is pending.
        if (pendingImages.isEmpty()) {
            application.unregisterReceiver(this)
        }

        // With no batch in progress the idle state is re-emitted; after a batch, CompletedState is
        // followed by IdleState so observers see the end before the reset.
        if (pendingImages.isEmpty() && observeDownloadState().getValue() == DownloadState.IdleState) {
            observeDownloadState().onNext(DownloadState.IdleState)
        } else if (pendingImages.isEmpty() && observeDownloadState().getValue() is ProgressState) {
            observeDownloadState().onNext(DownloadState.CompletedState)
            observeDownloadState().onNext(DownloadState.IdleState)
        } else {
            // For example, a batch of 3 with 2 still pending publishes ProgressState(1, 3).
            val total = pendingCount.get()
            val completed = total - pendingImages.size
            observeDownloadState().onNext(ProgressState(completed, total))
        }
    }

    /**
     * Failed items are removed via updateStatus just like successes, so a batch with errors still
     * reaches CompletedState; other errors leave their item pending.
     */
    private fun updateError(e: Throwable) {
        if (Timber.treeCount() > 0) {
            Timber.e(e, "Error downloading from queue")
        }

        if (e is DownloadError) {
            updateStatus(e.fileName)
        }
    }

    override fun findPageImages(result: (Boolean) -> Unit) {
        // Returns without calling result when there is no active tab or its WebView is gone.
        val tab = tabService.observeActiveTab().getValue() ?: return
        val findImages = if (initScript.isNotEmpty()) initScript else initializeScraper()
        val webview = tab.webView?.get() ?: return
        webview.evaluateJavascript(findImages, {
            val imageList = mutableListOf<Image>()
            tabService.persist()

            // prepend screenshot
            val previous = screenshotService.getPreviousBitmap()
            // The previous screenshot, when it converts to a data URI, becomes the first entry at
            // index 0.
            if (previous != null) {
                val prevStr = previous.toBase64DataUri()
                if (prevStr != null) {
                    imageList.add(Image(ImageType.SCREENSHOT, prevStr))
                }
            }

            imageList.addAll(parseImageList(it))


            if (imageList.isNotEmpty()) {
                // Replaces the whole previous result; indexes match positions in imageList.
                imageCache.evictAll()
                imageList
                        .drop(1)
                        .forEachIndexed { index, image -> imageCache.put(index + 1, image) }
                // Index 0 is put last, making it the most recently used entry in the LRU order.
                imageCache.put(0, imageList[0])
                result(true)
            } else {
                result(false)
            }
        })
    }

    private fun parseImageList(imageList: String?): List<Image> {
        // Matches a data URI with a letters-only image subtype and a base64 body without double
        // quotes.
        val base64Pattern = Pattern.compile("data:image\\/([a-zA-Z]*);base64,([^\\\"]*)")

        return try {
            imageList?.let {
                val jsonArray = JSONArray(it)
                val imagesList = mutableListOf<Image>()

                for (i in 0 until jsonArray.length()) {
                    val str = jsonArray.getString(i)
                    // Network URLs containing ".svg" are skipped; other strings are kept only if
                    // they fully match the base64 pattern.
                    if (URLUtil.isNetworkUrl(str) && !str.contains(".svg")) {
                        imagesList.add(Image(ImageType.URL, str))
                    } else {
                        val matcher = base64Pattern.matcher(str)
                        if (matcher.matches()) {
                            imagesList.add(Image(ImageType.BASE64, str))
                        }
                    }
                }

                imagesList
            } ?: listOf()
        } catch (e: Exception) {
            // Null input or malformed JSON yields an empty list, which makes findPageImages report
            // false unless a screenshot was added.
            listOf()
        }
    }

    override fun getImagesByIndex() : Map<Int, Image> {
        // Copies the cache contents, so later evictions do not change the returned map.
        return imageCache.snapshot().toMap()
    }

    override fun clearSelection() {
        imageCache.evictAll()
    }
}
