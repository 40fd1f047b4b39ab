/*
 * Shows a logo, a hint text and a colored background layer in one of two looks. setTabType
 * switches them at once, and animateTabType moves between them with animations. Both paths record
 * the type in tabType and then update the logo, the hint and the background in turn. The animated
 * path plays a logo exit and enter sequence, a 400 ms hint color fade and a 400 ms circular reveal
 * of the background layer. The reveal's end callback reads tabType again before hiding the layer.
 */
package com.getkeepsafe.browser.browser.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.getkeepsafe.browser.R

import unnamed.AnimationListenerCompat
import android.support.v4.content.ContextCompat

class TabBackgroundSwitcher @JvmOverloads constructor(
        context:  Context,
        attrs:        AttributeSet? = null,
        defStyleAttr: Int = 0)

    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflates the children first. Property initializers run after this block in declaration
     * order, and every findViewById call below needs these children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_tab_background_switcher, this, true)
    }

    /**
     * Holds the last type requested through either path. animateTabType compares against it to
     * skip repeats, and the closing reveal's end listener reads it.
     */
    private var tabType = TabType.WHITE

    /**
     * These animations are loaded once and reused, so each switch's setAnimationListener call
     * replaces the listener left by the previous switch.
     */
    private val whiteLogoEnterAnimation = AnimationUtils.loadAnimation(context, R.anim.white_logo_enter_animation)
    private val whiteLogoExitAnimation = AnimationUtils.loadAnimation(context, R.anim.white_logo_exit_animation)
    private val purpleLogoEnterAnimation = AnimationUtils.loadAnimation(context, R.anim.purple_logo_enter_animation)
    private val purpleLogoExitAnimation = AnimationUtils.loadAnimation(context, R.anim.purple_logo_exit_animation)

    /**
     * Applies a type with no animation and no equality check, so passing the current type still
     * rewrites all three parts.
     */
    fun setTabType(@TabType tabType: Int) {
        this.tabType = tabType

        setLogo(tabType)
        setTextHint(tabType)
        setColorBackground(tabType)
    }

    private fun setLogo(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> findViewById<ImageView>(R.id.tab_background_switcher_logo)
                    .setImageResource(R.drawable.ic_white_tab_logo)
            TabType.PURPLE -> findViewById<ImageView>(R.id.tab_background_switcher_logo)
                    .setImageResource(R.drawable.ic_purple_tab_logo)
        }
    }

    private fun setTextHint(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setText(R.string.main_screen_hint)
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setTextColor(ContextCompat.getColor(context, R.color.mainScreenHint))
            }

            TabType.PURPLE -> {
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setText(R.string.tab_switcher_secret_tab_hint)
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setTextColor(ContextCompat.getColor(context, android.R.color.white))
            }
        }
    }

    /**
     * For WHITE the layer is INVISIBLE rather than GONE, so it stays laid out and keeps the width
     * and height the circular reveal reads.
     */
    private fun setColorBackground(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                findViewById<View>(R.id.tab_background_switcher_background).visibility = View.INVISIBLE
            }

            TabType.PURPLE -> {
                findViewById<View>(R.id.tab_background_switcher_background).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns at once when the type is unchanged, so a repeated call does not replay the
     * animations. tabType is set before any animation starts, which the reveal's end listener
     * depends on.
     */
    fun animateTabType(@TabType tabType: Int) {
        if (this.tabType == tabType) return
        this.tabType = tabType

        animateLogo(tabType)
        animateHintColor(tabType)
        animateBackgroundReveal(tabType)
    }

    /**
     * Plays the current logo's exit animation and only swaps the drawable when it ends, then plays
     * the new logo's enter animation. The image therefore changes between the two animations, not
     * during the exit.
     */
    private fun animateLogo(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                // Swap the logo once the exit animation has finished, then play the enter animation
                purpleLogoExitAnimation.setAnimationListener(object : AnimationListenerCompat {
                    // The new drawable must be set before the enter animation begins.
                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.tab_background_switcher_logo)
                                .setImageResource(R.drawable.ic_white_tab_logo)

                        findViewById<ImageView>(R.id.tab_background_switcher_logo)
                                .startAnimation(whiteLogoEnterAnimation)
                    }
                })

                findViewById<ImageView>(R.id.tab_background_switcher_logo)
                        .startAnimation(purpleLogoExitAnimation)
            }

            TabType.PURPLE -> {
                whiteLogoExitAnimation.setAnimationListener(object : AnimationListenerCompat {
                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.tab_background_switcher_logo)
                                .setImageResource(R.drawable.ic_purple_tab_logo)

                        findViewById<ImageView>(R.id.tab_background_switcher_logo)
                                .startAnimation(purpleLogoEnterAnimation)
                    }
                })

                findViewById<ImageView>(R.id.tab_background_switcher_logo)
                        .startAnimation(whiteLogoExitAnimation)
            }
        }
    }

    /**
     * Grows or shrinks the background layer as a circle around the logo. If the layer has not been
     * laid out and both sizes are 0, the radius is 0 and nothing visible is revealed.
     */
    private fun animateBackgroundReveal(@TabType tabType: Int) {
        val headerView = findViewById<View>(R.id.tab_background_switcher_background)
        val viewWidth = headerView.width
        val viewHeight = findViewById<View>(R.id.tab_background_switcher_background).height
        // Using the diagonal as the full radius lets the circle cover the whole layer from any
        // center inside it. For a 300 by 400 layer the radius is 500.
        val diagonal = Math.hypot(viewWidth.toDouble(), viewHeight.toDouble()).toFloat()

        // The circular reveal is centered on the logo
        val logo = findViewById<ImageView>(R.id.tab_background_switcher_logo)
        // Takes the logo's position plus half its size. With x = 100.0 and width 48, cx = 100 + 24
        // = 124.
        val cx = (logo.x + logo.width / 2).toInt()
        val cy = (logo.y + logo.height / 2).toInt()

        val animator: Animator = when (tabType) {
            TabType.WHITE -> {
                val anim = ViewAnimationUtils.createCircularReveal(headerView, cx, cy, diagonal, 0f)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // A switch back to PURPLE can start before this closing reveal ends. This
                        // check then keeps the layer visible instead of hiding the newly opened
                        // background.
                        if (this@TabBackgroundSwitcher.tabType != TabType.WHITE) return
                        findViewById<View>(R.id.tab_background_switcher_background).visibility = View.INVISIBLE
                    }
                })
                anim.duration = 400
                anim
            }

            TabType.PURPLE -> {
                val anim = ViewAnimationUtils.createCircularReveal(headerView, cx, cy, 0f, diagonal)
                // Made visible before the opening reveal starts, because the reveal only clips a
                // view that is drawn.
                headerView.visibility = View.VISIBLE
                anim.duration = 400
                anim
            }

            else -> return
        }

        animator.start()
    }

    /**
     * Swaps the hint text at once, then fades its color. The fade always starts from the other
     * type's color, not from the text's current color.
     */
    private fun animateHintColor(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setText(R.string.main_screen_hint)
                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_background_switcher_hint),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, android.R.color.white),
                        ContextCompat.getColor(context, R.color.mainScreenHint))
                        .setDuration(400)
                        .start()
            }

            TabType.PURPLE -> {
                findViewById<TextView>(R.id.tab_background_switcher_hint)
                        .setText(R.string.tab_switcher_secret_tab_hint)
                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_background_switcher_hint),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.mainScreenHint),
                        ContextCompat.getColor(context, android.R.color.white))
                        .setDuration(400)
                        .start()
            }
        }
    }
}
