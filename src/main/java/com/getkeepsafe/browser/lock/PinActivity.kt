/*
 * PIN screen that acts as the view for a presenter, which handles the entered digits and tells the
 * screen what to show. Digit and delete buttons forward input to the presenter. The presenter
 * calls back to redraw the dots, move the logo animation between states 0 to 5, show prompts and
 * switch the error background. The mode comes from an intent extra and defaults to ENTER. On
 * success, grantEntry hands a screenshot to the presenter and returns the logo's position to the
 * caller. The `hasError` flag is shared by the error methods, so the background transition starts
 * once per error and reverses once.
 */
package com.getkeepsafe.browser.lock

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.MvpActivity
import com.getkeepsafe.browser.common.view.AnimationViewWithStates
import com.getkeepsafe.browser.lock.service.PinMode

import kotlinx.android.synthetic.main.activity_pin.*

import unnamed.PinContract
import unnamed.PinPresenter
import unnamed.captureScaledBitmap
import unnamed.getYInContent

class PinActivity : MvpActivity<PinContract.PinPresenterContract>(), PinContract.PinViewContract {
    override var presenter: PinContract.PinPresenterContract = PinPresenter(this)
    /**
     * True while the background is in its error layer; it keeps repeated error calls from
     * restarting the transition.
     */
    private var hasError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        initializeUi()

        // A missing extra, or one that is not a PinMode, falls back to ENTER.
        presenter.setPinMode(intent.getSerializableExtra(EXTRA_MODE) as? PinMode ?: PinMode.ENTER)
    }

    /**
     * When unlocking, Back does not return to the previous screen; it finishes this activity and
     * removes its whole task. When creating a PIN, it returns to the screen that asked for one.
     */
    override fun onBackPressed() {
        removePinScreen()
    }

    private fun initializeUi() {
        // Each button sends its tag string as the digit; a button without a String tag sends "".
        arrayOf(pin_button_0, pin_button_1, pin_button_2, pin_button_3, pin_button_4,
                pin_button_5, pin_button_6, pin_button_7, pin_button_8, pin_button_9)
                .forEach { button ->
                    button.setOnClickListener { presenter.addDigit(it.tag as? String ?: "") }
                }

        pin_delete.setOnClickListener {
            presenter.deleteDigit()
        }

        // Skip finishes without calling setResult, so the caller receives RESULT_CANCELED.
        pin_skip.setOnClickListener { finish() }

        // The logo state graph: 0 to 4 step forward, state 5 (wrong) is reached from 3 or 4, 5 and
        // 4 step back to 3, then down to 0, and 4 or 5 can jump straight to 1.
        pin_logo.setStateWithAnimation(0, "animations/turn4-backwards.json", false)
        pin_logo.addTransition(0, 1, "animations/turn1.json")
        pin_logo.addTransition(1, 2, "animations/turn2.json")
        pin_logo.addTransition(2, 3, "animations/turn3.json")
        pin_logo.addTransition(3, 4, "animations/turn4.json")
        pin_logo.addTransition(3, 5, "animations/turn4-wrong.json")
        pin_logo.addTransition(4, 5, "animations/turn4-wrong.json")
        pin_logo.addTransition(5, 3, "animations/turn4-backwards.json")
        pin_logo.addTransition(4, 3, "animations/turn4-backwards.json")
        pin_logo.addTransition(3, 2, "animations/turn3-backwards.json")
        pin_logo.addTransition(2, 1, "animations/turn2-backwards.json")
        pin_logo.addTransition(1, 0, "animations/turn1-backwards.json")
        pin_logo.addTransition(4, 1, "animations/turn1.json")
        pin_logo.addTransition(5, 1, "animations/turn1.json")
        pin_logo.animationSpeed = 2.0f
    }

    override fun removePinScreen() {
        // Any mode other than CREATE, including a missing extra, removes the whole task, which
        // matches the ENTER default in onCreate.
        if (intent.getSerializableExtra(EXTRA_MODE) == PinMode.CREATE) finish() else finishAndRemoveTask()
    }

    override fun showFingerprint() {
        pin_button_fingerprint.visibility = View.VISIBLE
    }

    override fun hideFingerprint() {
        pin_button_fingerprint.visibility = View.INVISIBLE
    }

    override fun showSkip() {
        pin_skip.visibility = View.VISIBLE
    }

    override fun hideSkip() {
        pin_skip.visibility = View.GONE
    }

    override fun showErrorState() {
        // The running animation is paused before retargeting to state 5, the error state.
        pin_logo.pauseAnimation()
        pin_logo.setTargetState(5)

        // resetTransition makes the fade always start from the normal layer, over 300 ms.
        if (!hasError) {
            (pin_container.background as? TransitionDrawable)?.apply {
                resetTransition()
                startTransition(300)
            }

            hasError = true
        }
    }

    override fun showFingerprintError(error: String) {
        // Shows the message and the same background fade as showErrorState, but leaves the logo
        // alone.
        pin_action.text = error
        if (!hasError) {
            (pin_container.background as? TransitionDrawable)?.apply {
                resetTransition()
                startTransition(300)
            }

            hasError = true
        }
    }

    override fun clearFingerprintError() {
        // Only restores the prompt text; the background returns to normal only through
        // hideErrorState.
        pin_action.setText(R.string.pin_request_enter)
    }

    override fun hideErrorState() {
        if (hasError) {
            (pin_container.background as? TransitionDrawable)?.reverseTransition(300)
            hasError = false
        }
    }

    override fun updateDotCount(dotCount: Int) {
        // Dots are rebuilt each time: for example, a count of 3 inflates three dots into the
        // emptied container, and 0 leaves it empty.
        pin_dot_container.removeAllViews()

        for (i in 0 until dotCount) {
            layoutInflater.inflate(R.layout.item_pin_dot, pin_dot_container)
        }
    }

    override fun updateLogoState(state: Int) {
        pin_logo.setTargetState(state)
    }

    override fun updatePinAction(action: String) {
        pin_action.text = action
    }

    override fun grantEntry() {
        // The screenshot is taken while the screen is still showing, before finish.
        val screenshot = findViewById<View>(android.R.id.content).captureScaledBitmap()
        presenter.applyScreenshot(screenshot)

        val intent = Intent()
        // The result carries the logo's y under the key "y"; only this path returns RESULT_OK.
        intent.putExtra("y", pin_logo.getYInContent(this))
        setResult(Activity.RESULT_OK, intent)

        finish()
        // Zero animations suppress the window transition when this screen closes.
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_MODE = "mode"

        /**
         * Started for a result with request code 0 unless one is given; the window transition is
         * suppressed here as well.
         */
        fun launch(activity: Activity, pinMode: PinMode, requestCode: Int = 0) {
            activity.startActivityForResult(Intent(activity, PinActivity::class.java)
                    .putExtra(EXTRA_MODE, pinMode), requestCode)
            activity.overridePendingTransition(0, 0)
        }
    }
}
