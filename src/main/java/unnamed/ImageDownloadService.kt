package unnamed

import com.getkeepsafe.browser.image.ImagesActivity

interface ImageDownloadService {
  fun observeItems(): ItemStream<DownloadState>
  fun setSelectionListener(listener: (Boolean) -> Unit)
  fun addUrl(url: String)
  fun addUrls(urls: Collection<String>)
  fun clearUrls()
  /**
   * Keys are the indexes that selectImages matches against selected.
   */
  val imagesByIndex: Map<Int, ImagesActivity.Image>
  fun clearSelection()
}
