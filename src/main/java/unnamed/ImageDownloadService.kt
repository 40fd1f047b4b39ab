/*
 * Declares image download operations: finding page images with a Boolean callback, queuing URLs,
 * starting downloads, indexing images and publishing DownloadState through a BehaviorSubject.
 */
package unnamed

import com.getkeepsafe.browser.image.ImagesActivity
import io.reactivex.subjects.BehaviorSubject

interface ImageDownloadService {
  fun observeDownloadState(): BehaviorSubject<DownloadState>
  fun findPageImages(listener: (Boolean) -> Unit)
  fun addUrl(url: String?)
  fun addUrls(urls: Collection<String>)
  fun startDownloads()
  fun getImagesByIndex(): Map<Int, ImagesActivity.Image>
  fun clearSelection()
}
