/*
 * Small View, Bitmap, Context and AlertDialog extensions for keyboard control, view capture and
 * data-URI encoding, layout tweaks, unit conversion, and dialog calls that log errors instead of
 * throwing.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayOutputStream

fun View.hideKeyboard() {
    // Turning focusability off and back on drops focus from the view while letting it take focus
    // again later.
    isFocusableInTouchMode = false
    isFocusable = false
    isFocusableInTouchMode = true
    isFocusable = true
    val systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    systemService.hideSoftInputFromWindow(this.windowToken, 0)
}

fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Asks for the keyboard both directly and by toggling, then focuses the view so that input
    // goes to it.
    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    this.requestFocus()
}

fun View.captureScaledBitmap(): Bitmap? {
    isDrawingCacheEnabled = true
    return drawingCache?.let {
        // Scales to half size in each dimension, for example 1080x1920 becomes 540x960.
        val scaled = Bitmap.createScaledBitmap(it, it.width / 2, it.height / 2, true)
        isDrawingCacheEnabled = false
        scaled
    }
}

fun Bitmap.toBase64DataUri(): String? {
    try {
        // use closes the stream whether compression succeeds or throws.
        ByteArrayOutputStream().use { outputStream ->
            compress(Bitmap.CompressFormat.PNG, 100, outputStream)

            val bytes = outputStream.toByteArray()
            // Base64.DEFAULT inserts line breaks into the encoded text after the prefix.
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
        }
    } catch (t: Exception) {
        if (Logger.loggerCount() > 0) {
            Logger.error(t, "Unable to encode bitmap to Base64")
        }
        // Null tells the caller that encoding failed; the error is logged only when a logger is
        // registered.
        return null
    }
}

fun View.setLeftMargin(margin: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        // Only the left margin changes; views whose params carry no margins are left as they are.
        it.setMargins(margin, it.topMargin, it.rightMargin, it.bottomMargin)
    }
}

fun android.content.Context.dpToPx(dp: Float): Float {
    // Scales by the display density, for example 16dp at density 2.0 gives 32px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.resources.displayMetrics)
}

fun View.getYInContent(activity: AppCompatActivity) : Float {

    val viewLocation = IntArray(2)
    this.getLocationInWindow(viewLocation)
    val activityLocation = IntArray(2)
    activity.findViewById<View>(android.R.id.content).getLocationInWindow(activityLocation)
    val relativeTop = activityLocation[1]

    // Gives the view's vertical center relative to the content area: a top of 300 in the window, a
    // content top of 80 and a height of 40 give 240.
    return  (viewLocation[1] - relativeTop + this.height/2).toFloat()
}

fun View.setHeight(height: Int) {
    val layoutParams = this.layoutParams
    layoutParams.height = height
    // Setting the params back makes the view lay itself out again with the new height.
    this.layoutParams = layoutParams
}

fun AlertDialog.dismissDialog() {
    try {
        this.dismiss()
    } catch (t: Throwable) {
        if (Logger.loggerCount() > 0) {
            Logger.error(t, "Error dismissing dialog")
        }
    }
}

fun AlertDialog.showDialog(onError: (() -> Unit)? = null) {
    try {
        // With no owner activity the check compares null to true, so the dialog is still shown; it
        // is skipped only for an owner activity that is finishing.
        if (ownerActivity?.isFinishing != true) {
            this.show()
        }
    } catch (t: Throwable) {
        if (Logger.loggerCount() > 0) {
            Logger.error(t, "Error showing dialog")
        }
        // onError runs after logging, only when show() throws.
        onError?.invoke()
    }
}
