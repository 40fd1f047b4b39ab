package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import java.io.File

/**
 * Tab screenshots, one file per screenshot id under the app's cache, plus two bitmaps held in
 * memory: the current one, which the PIN shutter shows while it opens, and the previous one, the
 * last screenshot taken.
 */
class ScreenshotCache(context: Context) {
    private val directory = File(context.cacheDir, "screenshots")

    var currentBitmap: Bitmap? = null
    private var previousBitmap: Bitmap? = null

    fun saveScreenshot(view: View?, id: String) {
        if (view == null || view.width == 0 || view.height == 0) {
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        previousBitmap = bitmap
        directory.mkdirs()
        File(directory, id).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun loadScreenshot(id: String): Bitmap? {
        val file = File(directory, id)
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    fun deleteScreenshot(id: String) {
        File(directory, id).delete()
    }

    fun deleteAllScreenshots() {
        directory.deleteRecursively()
        previousBitmap = null
    }

    fun clearBitmap() {
        currentBitmap = null
    }

    fun getPreviousBitmap(): Bitmap? = previousBitmap

    fun clearPreviousBitmap() {
        previousBitmap = null
    }
}
