/*
 * A LinearLayout that clips its children's drawing to an optional Path; with path null it draws as
 * a plain LinearLayout.
 */
package com.getkeepsafe.browser.lock.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.LinearLayout

class MaskedView : LinearLayout {
    /**
     * Setting it does not invalidate the view, so a new shape shows only from the next draw.
     */
    var path: Path? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun dispatchDraw(canvas: Canvas?) {
        // Children are drawn only inside the mask path, when one is set.
        val clip = path
        if (clip != null && canvas != null) {
            canvas.clipPath(clip)
        }
        super.dispatchDraw(canvas)
    }

}
