/*
 * Pairs an image-download view, told how many downloads start, with a presenter that selects,
 * downloads and clears page images.
 */
package unnamed

import com.getkeepsafe.browser.image.ImagesActivity

interface ImageDownloadContract {

  interface View : ErrorView {
    fun startDownload(numDownloads: Int)
  }

  interface Presenter : unnamed.Presenter<View> {
    fun selectImages(selected: ArrayList<Int>): List<ImagesActivity.Image>

    fun downloadImages(images: List<ImagesActivity.Image>)

    fun clearSelection()
  }
}
