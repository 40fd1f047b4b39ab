/*
 * Base for screens that are hidden behind a PIN. The window is marked secure. On each resume, if
 * the lock service requires a PIN, the content is hidden and PinActivity is launched with a random
 * request code. An OK result carrying that code plays a shutter animation that opens from the
 * returned y position. lockService and screenshotCache are read from App's companion when the
 * activity is constructed, so App.onCreate must already have built the modules.
 */
package com.getkeepsafe.browser.common.mvp

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.lock.PinActivity
import com.getkeepsafe.browser.lock.service.PinMode
import com.getkeepsafe.browser.lock.view.MaskedView
import java.util.Random
import unnamed.LockService
import unnamed.MvpPresenter
import unnamed.MvpView
import com.getkeepsafe.browser.R
import unnamed.ScreenshotCache
import unnamed.ShutterAnimator

abstract class PinMvpActivity<P : MvpPresenter<out MvpView>> : MvpActivity<P>() {
    private val lockService: LockService = App.serviceModule.lockService
    private val screenshotCache: ScreenshotCache = App.serviceModule.screenshotCache
    private val random: Random
    /**
     * This stays 0 until the first PIN launch. After that, onActivityResult accepts only the most
     * recently issued code.
     */
    private var pinRequestId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The unlock shutter lies over the screen's own layout, which the subclass set in onCreate.
        layoutInflater.inflate(R.layout.layout_shutter, findViewById<ViewGroup>(android.R.id.content))
    }

    override fun onResume() {
        if (lockService.isPinRequired()) {
            // Hide the content until the PIN has been entered
            val contentView = window.decorView.findViewById<View>(android.R.id.content)
            contentView.visibility = View.INVISIBLE
            // nextInt(0xFFFF) returns a value from 0 to 65534, which fits the 16-bit request code
            // limit. A fresh value on each launch means a result from an older launch does not
            // match.
            pinRequestId = random.nextInt(0xFFFF)
            PinActivity.launch(this, PinMode.ENTER, pinRequestId)
        } else {
            val contentView = window.decorView.findViewById<View>(android.R.id.content)
            contentView.visibility = View.VISIBLE
            // When no PIN is required, the content is shown again and the lock service is marked
            // unlocked.
            lockService.setLocked(false)
        }

        // super.onResume runs after the PIN launch, so presenter.onResume still runs while the
        // content is hidden.
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == pinRequestId && resultCode == Activity.RESULT_OK) {
            // If the data is null or has no y extra, the animation starts from 0f.
            onEntryGranted(data?.getFloatExtra("y", 0f) ?: 0f)
        } else {
            // Other request codes, and any result that is not OK, go to the framework.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onEntryGranted(y: Float) {
        val views = listOf(
                findViewById<MaskedView>(R.id.shutter_1),
                findViewById<MaskedView>(R.id.shutter_2),
                findViewById<ImageView>(R.id.image_shutter_1),
                findViewById<ImageView>(R.id.image_shutter_2))

        // Layouts without the shutter views get no unlock animation
        if (views.any { it == null }) {
            return
        }

        val size = Point()
        // getSize gives the display size in pixels; for example, 1080x1920 gives width 1080f and
        // height 1920f.
        windowManager.defaultDisplay.getSize(size)
        val width = size.x.toFloat()
        val height = size.y.toFloat()

        // These views are looked up again after the null check above, so each one is non-null
        // here.
        val shutter1 = findViewById<MaskedView>(R.id.shutter_1)
        val shutter2 = findViewById<MaskedView>(R.id.shutter_2)
        val image1 = findViewById<ImageView>(R.id.image_shutter_1)
        val image2 = findViewById<ImageView>(R.id.image_shutter_2)
        ShutterAnimator(this, width, height, y, shutter1, shutter2, image1, image2, screenshotCache).open()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var finished = true

        when (item?.itemId) {
            // Home finishes the activity and returns true. Every other item returns whatever super
            // reports.
            android.R.id.home -> finish()
            else -> finished = super.onOptionsItemSelected(item)
        }

        return finished
    }

    init {
        // Seeded with the current time when the activity is constructed.
        random = Random(System.currentTimeMillis())
    }
}
