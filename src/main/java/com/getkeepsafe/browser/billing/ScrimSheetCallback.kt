/*
 * Fades a scrim in step with a bottom sheet and removes it once the sheet collapses.
 */
package com.getkeepsafe.browser.billing

import android.support.design.widget.BottomSheetBehavior
import android.view.View

class ScrimSheetCallback(private val scrim: View) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        scrim.visibility = View.VISIBLE
        // Between collapsed and expanded the offset runs from 0 to 1, so the opacity tracks the
        // sheet.
        scrim.alpha = slideOffset
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            scrim.visibility = View.GONE
        }
    }

}
