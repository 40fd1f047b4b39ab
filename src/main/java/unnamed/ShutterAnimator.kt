package unnamed

import android.content.Context
import android.graphics.Path
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import com.getkeepsafe.browser.lock.view.MaskedView

/**
 * Given two shuttering views, the target Bitmap that spans both, and a height bound, will animate
 * the shutter to reveal the target bitmap.
 */
class ShutterAnimator(
    context: Context,
    width: Float,
    private val height: Float,
    splitY: Float,
    private val shutter1: MaskedView,
    private val shutter2: MaskedView,
    imageShutter1: ImageView,
    imageShutter2: ImageView,
    private val screenshotService: ScreenshotCache
) {

    init {
        val offset = context.dpToPx(70f)

        // The top view masks the bottom portion of it's shutter, which exactly aligns to the top
        // portion of the bottom shutter.
        shutter1.path = (
            Path().apply {
                moveTo(0f, 0f)
                lineTo(width, 0f)
                lineTo(width, splitY - offset)
                lineTo(width / 2 + offset, splitY - offset)
                lineTo(width / 2 - offset, splitY + offset)
                lineTo(0f, splitY + offset)
                close()
            }
        )

        // The bottom view masks the top portion of it's shutter, which exactly aligns to the bottom
        // portion of the top shutter.
        shutter2.path = (
            Path().apply {
                moveTo(0f, height)
                lineTo(0f, splitY + offset)
                lineTo(width / 2 - offset, splitY + offset)

                lineTo(width / 2 + offset, splitY - offset)
                lineTo(width, splitY - offset)
                lineTo(width, height)
                close()
            }
        )

        // Show the current screenshot on both shutters.
        val screenshot = screenshotService.currentBitmap
        screenshot?.let { bitmap ->
            imageShutter1.setImageBitmap(bitmap)
            imageShutter2.setImageBitmap(bitmap)
        }
    }

    fun open() {
        // Reset the translations before the animation.
        shutter1.translationY = 0f
        shutter2.translationY = 0f
        shutter1.visibility = View.VISIBLE
        shutter2.visibility = View.VISIBLE

        shutter1.animate()
            .translationYBy(-height)
            .setDuration(700)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                shutter1.visibility = View.GONE
                screenshotService.clearBitmap()
            }
            .start()

        shutter2.animate()
            .translationYBy(height)
            .setDuration(700)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                shutter2.visibility = View.GONE
                screenshotService.clearBitmap()
            }
            .start()
    }
}
