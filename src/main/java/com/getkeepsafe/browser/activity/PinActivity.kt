/*
 * Runs a PIN screen that either creates a four-digit PIN or checks one against the stored PIN,
 * chosen by the mode passed in through launch. Each digit press appends to currentPin.
 * updateVisuals then redraws the dots, the logo state and the prompt, and checkPin acts once four
 * digits are in. The state field tracks the step in the flow, and hasError tracks whether the
 * background transition is showing its error look. A correct entry goes through grantEntry, which
 * saves a screenshot, returns the logo's position as the result and finishes.
 */
package com.getkeepsafe.browser.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.core.App
import com.getkeepsafe.browser.ui.AnimationViewWithStates
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import unnamed.AppResources.ViewIds
import unnamed.ScreenshotStore
import unnamed.SharedPrefs
import unnamed.captureView
import unnamed.locationY

class PinActivity : AppCompatActivity() {
    companion object {
        const val PREF_KEY_USE_PIN = "PREF_KEY_USE_PIN"
        const val PREF_KEY_PIN_REAL = "PREF_KEY_PIN_REAL"
        const val GUID_SCREENSHOT = "SCREENSHOT"

        enum class PinState {
            CREATE_ENTER,
            CREATE_REPEAT,
            ENTER,
            ERROR,
            SUCCESS
        }

        fun isPinEnabled(): Boolean {
            return SharedPrefs.getBoolean(PREF_KEY_USE_PIN, false)
        }

        fun hasStoredPin(): Boolean {
            // Only a stored string of exactly four characters counts as a PIN, so the empty
            // default gives false.
            return SharedPrefs.getString(PREF_KEY_PIN_REAL, "").length == 4
        }

        enum class PinMode {
            CREATE,
            ENTER
        }

        fun launch(activity: Activity, mode: PinMode, requestCode: Int = 0) {
            // The mode travels as the enum's name string and is parsed back with valueOf in
            // onCreate.
            activity.startActivityForResult(Intent(activity, PinActivity::class.java).putExtra("mode", mode.toString()), requestCode)
            activity.overridePendingTransition(0, 0)
        }
    }

    private var mode: PinMode = PinMode.ENTER
    private var state: PinState = PinState.ENTER

    private var realPin = ""
    private var newPin = ""
    private var currentPin = ""

    private var hasError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        // A missing extra falls back to ENTER, while a string that matches no constant makes
        // valueOf throw.
        mode = intent.getStringExtra("mode")?.let { PinMode.valueOf(it) } ?: PinMode.ENTER

        val digitButtons = arrayOf(
            findViewById<Button>(ViewIds.button_0),
            findViewById<Button>(ViewIds.button_1),
            findViewById<Button>(ViewIds.button_2),
            findViewById<Button>(ViewIds.button_3),
            findViewById<Button>(ViewIds.button_4),
            findViewById<Button>(ViewIds.button_5),
            findViewById<Button>(ViewIds.button_6),
            findViewById<Button>(ViewIds.button_7),
            findViewById<Button>(ViewIds.button_8),
            findViewById<Button>(ViewIds.button_9)
        )

        // Each button's tag is cast to String and appended as the digit.
        digitButtons.forEach { it.setOnClickListener { onPinDigitClicked(it.tag as String) } }
        findViewById<ImageButton>(ViewIds.button_del).setOnClickListener {
            // On an empty PIN, delete changes no digits but still clears any error and redraws.
            if (currentPin.isNotEmpty())
                currentPin = currentPin.substring(0, currentPin.length - 1)
            clearError()
            updateVisuals()
        }

        findViewById<Button>(ViewIds.button_skip).let {
            it.visibility = if (mode == PinMode.CREATE) View.VISIBLE else View.GONE
        }
        findViewById<Button>(ViewIds.button_skip).setOnClickListener { finish() }

        realPin = SharedPrefs.getString(PREF_KEY_PIN_REAL, "")

        if (mode == PinMode.ENTER) {
            // Entry mode with no four-character stored PIN lets the user straight through, so the
            // screen finishes during onCreate.
            if (!hasStoredPin()) {
                grantEntry() // we have no pin
            }
        }

        // load up the logo animation and its transitions
        findViewById<AnimationViewWithStates>(ViewIds.animation_logo).run {
            // States 0 to 4 follow the number of digits typed, because updateVisuals targets
            // currentPin.length, and state 5 is the error state set by setError. For example,
            // after a wrong PIN the logo is in state 5 and the next digit targets state 1, which
            // uses the 5→1 transition.
            loadState(0, "animations/turn4-backwards.json", loop = false)
            addTransition(0, 1, "animations/turn1.json")
            addTransition(1, 2, "animations/turn2.json")
            addTransition(2, 3, "animations/turn3.json")
            addTransition(3, 4, "animations/turn4.json")
            addTransition(3, 5, "animations/turn4-wrong.json")
            addTransition(4, 5, "animations/turn4-wrong.json")
            addTransition(5, 3, "animations/turn4-backwards.json")
            addTransition(4, 3, "animations/turn4-backwards.json")
            addTransition(3, 2, "animations/turn3-backwards.json")
            addTransition(2, 1, "animations/turn2-backwards.json")
            addTransition(1, 0, "animations/turn1-backwards.json")
            addTransition(4, 1, "animations/turn1.json")
            addTransition(5, 1, "animations/turn1.json")
            animationSpeed = 2f
        }
    }

    override fun onResume() {
        super.onResume()

        // Each resume restarts input from an empty PIN and the first step for the mode.
        currentPin = ""
        state = if (mode == PinMode.CREATE) PinState.CREATE_ENTER else PinState.ENTER
        App.instance.analytics.track("PIN_VIEW")

        updateVisuals()
    }

    override fun onPause() {
        super.onPause()
        App.instance.analytics.track("pin_set", isPinEnabled())

        // Creation is abandoned whenever the screen is paused.
        if (mode == PinMode.CREATE)
            finish()
    }

    override fun onBackPressed() {
        if (mode == PinMode.CREATE)
            finish()
        else
            finishAndRemoveTask()
    }

    private fun onPinDigitClicked(digit: String) {
        // This blocks input during the 500 ms delay between a correct PIN and grantEntry.
        if (state == PinState.SUCCESS) return

        currentPin += digit
        clearError()

        updateVisuals()
        // updateVisuals runs first so the fourth dot and logo state appear, and checkPin may then
        // reset the PIN.
        checkPin()
    }

    private fun checkPin() {
        // Only a completed four-digit PIN is acted on, and every branch resets currentPin or
        // leaves the screen, so input does not grow past four.
        if (currentPin.length == 4) {
            if (mode == PinMode.ENTER) {
                if (currentPin == realPin) {
                    App.instance.analytics.track("PIN_SUCCESS")
                    state = PinState.SUCCESS
                    // The timer fires off the main thread, so observeOn moves grantEntry back to
                    // it for its view and activity calls.
                    Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { grantEntry() }
                } else {
                    App.instance.analytics.track("PIN_FAIL")
                    setError(getText(R.string.pin_error_incorrect))
                    // updateVisuals is not called here, so the four dots and the error logo stay
                    // until the next key press.
                    currentPin = ""
                }
            } else  if (state == PinState.CREATE_ENTER) {
                // The first entry is kept in newPin, and input restarts for the confirmation step.
                newPin = currentPin
                state = PinState.CREATE_REPEAT
                currentPin = ""
                App.instance.analytics.track("PIN_CREATE")

                updateVisuals()
                clearError()
            } else if (state == PinState.CREATE_REPEAT) {
                // On a mismatch both entries must be typed again. The prompt still reads "repeat"
                // until updateVisuals runs on the next key press.
                if (newPin != currentPin) {
                    setError(getText(R.string.pin_error_no_match))
                    currentPin = ""
                    state = PinState.CREATE_ENTER
                } else {
                    // Only a matching second entry turns PIN use on and stores the PIN.
                    SharedPrefs.putBoolean(PREF_KEY_USE_PIN, true)
                    SharedPrefs.putString(PREF_KEY_PIN_REAL, currentPin)
                    App.instance.analytics.track("PIN_CONFIRM")
                    finish()
                }
            }
        }
    }

    private fun setError(text: CharSequence) {
        findViewById<TextView>(ViewIds.textview_action).text = text

        val logo = findViewById<AnimationViewWithStates>(ViewIds.animation_logo)
        logo.run {
            // Resetting first makes the logo head to the error state 5 from wherever its current
            // animation stands.
            resetAnimation()
            setTargetState(5)
        }

        // The guard starts the background fade once per error, and clearError reverses it only
        // when one was started.
        if (!hasError) {
            val background = findViewById<RelativeLayout>(ViewIds.layout_root).background
            val transition = background as? TransitionDrawable
            transition?.resetTransition()
            transition?.startTransition(300)

            hasError = true
        }
    }

    private fun clearError() {
        if (hasError) {
            val background = findViewById<RelativeLayout>(ViewIds.layout_root).background
            val transition = background as? TransitionDrawable
            transition?.reverseTransition(300)

            hasError = false
        }
    }

    private fun updateVisuals() {
        setDotCount(currentPin.length)

        findViewById<AnimationViewWithStates>(ViewIds.animation_logo).run {
            setTargetState(currentPin.length)
        }

        when (state) {
            // ERROR and SUCCESS have no branch, so the prompt keeps its previous text in those
            // states.
            PinState.ENTER -> findViewById<TextView>(ViewIds.textview_action).text = getString(R.string.pin_request_enter)
            PinState.CREATE_ENTER -> findViewById<TextView>(ViewIds.textview_action).text = getText(R.string.pin_request_create)
            PinState.CREATE_REPEAT -> findViewById<TextView>(ViewIds.textview_action).text = getText(R.string.pin_request_repeat)
        }
    }

    private fun grantEntry() {
        App.appReady.set(false)

        // store a screenshot of the content view
        findViewById<View>(android.R.id.content).apply {
            // A screenshot is stored under GUID_SCREENSHOT only when captureView returns a bitmap.
            val bitmap = captureView(this)
            if (bitmap != null) {
                ScreenshotStore.saveScreenshot(this@PinActivity, bitmap, GUID_SCREENSHOT)
            }
        }
        // Send back position from the pin animation
        val data = Intent().apply {
            // The logo's vertical position from locationY is returned under the key "y" with
            // RESULT_OK.
            putExtra("y", locationY(findViewById<AnimationViewWithStates>(ViewIds.animation_logo), this@PinActivity))
        }

        setResult(Activity.RESULT_OK, data)

        finish()
        // Zero animations match the transition-free start in launch.
        overridePendingTransition(0, 0)
    }

    private fun setDotCount(count: Int) {
        // The dot row is rebuilt from scratch on each call, and a count of 0 leaves it empty
        // because 0..-1 is an empty range.
        findViewById<LinearLayout>(ViewIds.layout_pin_dots).removeAllViews()
        for (i in 0..count-1) {
            layoutInflater.inflate(R.layout.item_pin_dot, findViewById<LinearLayout>(ViewIds.layout_pin_dots))
        }
    }
}
