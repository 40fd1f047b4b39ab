/*
 * Bridges the image-download view and ImageDownloadService: selectImages pushes selection flags
 * onto each image's isSelected stream, and downloadImages reads those flags back to build the URL
 * list it hands to the service.
 */
package unnamed

import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.image.ImagesActivity

class ImageDownloadPresenter(
  private var view: ImageDownloadContract.View?,
  private val imageDownloadService: ImageDownloadService = App.serviceModule.imageDownloadService
) : ImageDownloadContract.Presenter {

  override fun selectImages(selected: ArrayList<Int>): List<ImagesActivity.Image> {
    val images = imageDownloadService.getImagesByIndex()
    return images.map {
      // Emits one flag per map entry by key membership; e.g. selected [0, 2] over keys 0, 1, 2
      // emits true, false, true.
      it.value.isSelected.onNext(selected.contains(it.key))

      it.value
    }.toList()
  }

  override fun downloadImages(images: List<ImagesActivity.Image>) {
    val listFilteredUrls: List<String> = images.asSequence().filter { it.isSelected.value == true }
            .map { it.data }
            .filter(String::isNotEmpty)
            .toList()

    imageDownloadService.addUrls(listFilteredUrls)
    imageDownloadService.clearSelection()
    view?.startDownload(listFilteredUrls.size)
  }

  override fun clearSelection() {
    imageDownloadService.clearSelection()
  }
}
