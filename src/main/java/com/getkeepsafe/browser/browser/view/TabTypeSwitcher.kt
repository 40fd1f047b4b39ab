/*
 * Acts as a clickable toggle between the two tab types. It recolors its own labels and container,
 * and passes the new type on to an optional TabBackgroundSwitcher and AddressBar linked through
 * the setup methods. A click flips tabType, plays 400 ms color fades, asks the linked views to
 * animate and then reports the new type to the listener. setTabType skips unchanged types, tells
 * the linked views to switch without animation and never calls the listener.
 */
package com.getkeepsafe.browser.browser.view

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.getkeepsafe.browser.R

import android.support.v4.content.ContextCompat

class TabTypeSwitcher @JvmOverloads constructor(
        context:  Context,
        attrs:        AttributeSet? = null,
        defStyleAttr: Int = 0)

    : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_tab_type_switcher, this, true)

        // The whole view is its own click target, so a tap anywhere inside it toggles the type.
        setOnClickListener(this)
    }

    /**
     * Starts as WHITE, so an early setTabType(WHITE) returns at the guard and never reaches the
     * linked views.
     */
    private var tabType = TabType.WHITE

    /**
     * Only one listener is kept, and a later setTabSwitchListener call replaces it. It receives
     * the type after a click has already applied it.
     */
    private var tabSwitchListener: ((Int) -> Unit)? = null
    /**
     * Both links are optional and can be set in any order. Until they are set, a switch only
     * changes this view.
     */
    private var backgroundSwitcher: TabBackgroundSwitcher? = null
    private var addressBar:         AddressBar? = null

    /**
     * The labels and container still fade over 400 ms here; only the linked views switch without
     * animation.
     */
    fun setTabType(@TabType tabType: Int) {
        if (this.tabType == tabType) return

        this.tabType = tabType

        animateTypeLabels(tabType)
        animateBackgroundColor(tabType)

        backgroundSwitcher?.setTabType(tabType)
        addressBar?.setTabType(tabType)
    }

    fun setTabSwitchListener(tabSwitcherListener: (Int) -> Unit) {
        this.tabSwitchListener = tabSwitcherListener
    }

    /**
     * Flips the type with no equality check. This view is updated before the linked views and the
     * listener is invoked last, so by then every view has started switching.
     */
    override fun onClick(view: View) {
        // Toggle between the two tab types
        tabType = if (tabType == TabType.WHITE) TabType.PURPLE else TabType.WHITE

        animateTypeLabels(tabType)
        animateBackgroundColor(tabType)

        backgroundSwitcher?.animateTabType(tabType)
        addressBar?.animateTabType(tabType)

        tabSwitchListener?.invoke(tabType)
    }

    fun setupWithBackgroundSwitcher(backgroundSwitcher: TabBackgroundSwitcher) {
        this.backgroundSwitcher = backgroundSwitcher
    }

    fun setupWithAddressBar(addressBar: AddressBar) {
        this.addressBar = addressBar
    }

    /**
     * Fades the container background between the two switcher colors. The start color is always
     * the other type's color, not the color currently shown.
     */
    private fun animateBackgroundColor(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                ObjectAnimator.ofObject(findViewById<LinearLayout>(R.id.tab_type_switcher_container),
                        "backgroundColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherPurpleBackground),
                        ContextCompat.getColor(context, R.color.tabSwitcherWhiteBackground))
                        .setDuration(400)
                        .start()
            }

            TabType.PURPLE -> {
                ObjectAnimator.ofObject(findViewById<LinearLayout>(R.id.tab_type_switcher_container),
                        "backgroundColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherWhiteBackground),
                        ContextCompat.getColor(context, R.color.tabSwitcherPurpleBackground))
                        .setDuration(400)
                        .start()
            }
        }
    }

    /**
     * Sets the type label's text at once, then fades both the type label and the tab label to the
     * new type's text color.
     */
    private fun animateTypeLabels(@TabType tabType: Int) {
        when (tabType) {
            TabType.WHITE -> {
                findViewById<TextView>(R.id.tab_type_switcher_type)
                        .setText(R.string.tab_switcher_off)

                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_type_switcher_type),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherPurpleTabTextColor),
                        ContextCompat.getColor(context, R.color.tabSwitcherWhiteTabTextColor))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_type_switcher_tab),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherPurpleTabTextColor),
                        ContextCompat.getColor(context, R.color.tabSwitcherWhiteTabTextColor))
                        .setDuration(400)
                        .start()
            }

            TabType.PURPLE -> {
                findViewById<TextView>(R.id.tab_type_switcher_type)
                        .setText(R.string.tab_switcher_on)

                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_type_switcher_type),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherWhiteTabTextColor),
                        ContextCompat.getColor(context, R.color.tabSwitcherPurpleTabTextColor))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(findViewById<TextView>(R.id.tab_type_switcher_tab),
                        "textColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherWhiteTabTextColor),
                        ContextCompat.getColor(context, R.color.tabSwitcherPurpleTabTextColor))
                        .setDuration(400)
                        .start()
            }
        }
    }
}
