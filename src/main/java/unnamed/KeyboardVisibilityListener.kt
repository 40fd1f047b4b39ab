/*
 * Reports soft-keyboard visibility by checking the root view on each global layout pass. It
 * compares the window's visible frame with the full screen height and treats a large gap as an
 * open keyboard. The listener is registered when the object is constructed.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityListener(
        private val rootView: View,
        private val onKeyboardShown: (() -> Unit)?,
        private val onKeyboardHidden: (() -> Unit)?) {
    private var keyboardVisible = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        // For example, a 1920px screen with a 1100px visible frame gives 820, which counts as
        // shown.
        val keypadHeight = screenHeight - r.height()

        // More than 200px hidden from the visible frame is taken as the soft keyboard being open
        if (keypadHeight > 200) {
            keyboardVisible = true
            // Fires on every layout pass while the gap stays large, not only on the change to
            // shown.
            onKeyboardShown?.invoke()
        } else if (keyboardVisible) {
            // Only fires after a shown state, so the first hidden layout after opening the
            // keyboard calls it exactly once.
            onKeyboardHidden?.invoke()
            keyboardVisible = false
        }
    }

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }
}
