/*
 * A toolbar view that holds the page address field, a lock icon, a progress bar and the menu, tab
 * and clear buttons, and reports user actions through nullable callback properties set by its
 * owner. The url property stores the page address, and applyUrlText shows it in full while the
 * field is focused or as a bare domain otherwise. Focus changes and text edits both run
 * updateActionVisibility and updateAutocomplete. These swap the menu and tab buttons for a clear
 * button and attach or detach the suggestion view inside the container given to
 * setAutocompleteContainer. setTabType applies a colour scheme at once, while animateTabType fades
 * between the two schemes over 400 ms.
 */
package com.getkeepsafe.browser.browser.view

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.getkeepsafe.browser.R
import kotlinx.android.synthetic.main.layout_address_bar.view.*
import unnamed.AutoCompletePresenter
import unnamed.dpToPx
import unnamed.hideKeyboard
import unnamed.setLeftMargin

class AddressBar @JvmOverloads constructor(context: Context,
                 attrs: AttributeSet? = null,
                 defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Callback when the user presses the three-dots settings button
     */
    var onSettingsClicked: (() -> Unit)? = null

    /**
     * Callback when the user presses the tab count button to go to the tab switcher
     */
    var onTabsClicked: (() -> Unit)? = null

    /**
     * Callback when the user enters a URL to go to it immediately
     */
    var onGo: ((String, String) -> Unit)? = null

    /**
     * Callback when the user presses the "lock" icon to look at certificate information for the
     * current [url]
     */
    var onLockClicked: ((String?) -> Unit)? = null

    /**
     * Callback when the typed text changes; receives whether the text is non-blank
     */
    var onAddressBarInput: ((Boolean) -> Unit)? = null;

    /**
     * The current URL of the page this address bar represents
     */
    var url: String = ""
        set(value) {
            // The field is stored before applyUrlText runs so that it reads the new value; setting
            // url while the field is focused replaces any typed text with the url and selects it.
            field = value
            applyUrlText()
        }

    /**
     * Inflated once with no parent, this view is attached to autocompleteContainer only while the
     * address field has focus, and the same instance is reused on every attach.
     */
    private val autocompleteView: View = FrameLayout.inflate(context, R.layout.layout_auto_complete, null)

    /**
     * animateTabType compares against this value to skip a repeat, so it must always hold the last
     * scheme applied.
     */
    private var tabType = TabType.WHITE

    private val autoComplete: AutoCompletePresenter = AutoCompletePresenter(context, autocompleteView)

    /**
     * Passed as is to onLockClicked; while it is null, setCertificate shows the unlocked icon.
     */
    private var certificate: String? = null
    /**
     * Set to true after every text change, including programmatic ones, and set back to false when
     * applyUrlText writes the url into the focused field.
     */
    private var userEditing = false
    /**
     * Stays null until setAutocompleteContainer is called, and until then updateAutocomplete does
     * nothing.
     */
    private var autocompleteContainer: FrameLayout? = null

    init {
        // attachToRoot is true, so the layout's views become children of this FrameLayout; the
        // synthetic address_bar_* properties resolve against them, so this must run before any
        // listener below is set up.
        LayoutInflater.from(context).inflate(R.layout.layout_address_bar, this, true)

        // White stays the background until setTabType or animateTabType replaces it.
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        address_bar_menu.setOnClickListener { onSettingsClicked?.invoke() }
        address_bar_tabs.setOnClickListener {
            onTabsClicked?.invoke()
        }

        // On focus the lock is hidden and the field gets a 12dp left margin; on blur the lock
        // returns, the margin drops to 0 and the keyboard is hidden.
        address_bar_url.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                address_bar_lock.visibility = View.GONE
                address_bar_url.setLeftMargin(context.dpToPx(12.0f).toInt())
            } else {
                address_bar_lock.visibility = View.VISIBLE
                address_bar_url.setLeftMargin(context.dpToPx(0.0f).toInt())
                hideKeyboard()
            }

            (parent as? AppBarLayout)?.setExpanded(true)

            // On blur this rewrites the field with the domain of url, so typed text that was never
            // submitted is discarded.
            applyUrlText()
            updateActionVisibility()
            updateAutocomplete()
        }

        // Only IME_ACTION_GO submits: the typed text goes through the url setter and then to onGo
        // tagged "address-bar". Returning false lets the default editor action handling still run.
        address_bar_url.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                url = address_bar_url.text.toString()
                onGo?.invoke(url, "address-bar")
            }
            false
        }

        address_bar_url.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This also fires for programmatic setText calls, such as those from applyUrlText
                // and the clear button, so the buttons and suggestions refresh then as well.
                userEditing = true

                updateActionVisibility()
                updateAutocomplete()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* Do nothing */ }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only text reports false; for example "  " gives false and " a" gives
                // true.
                onAddressBarInput?.invoke(!s.isNullOrBlank())
            }
        })

        address_bar_clear.setOnClickListener {
            // Clears only the field text; the page url is kept and restored when focus leaves.
            address_bar_url.setText("")
        }

        address_bar_lock.setOnClickListener {
            onLockClicked?.invoke(certificate)
        }

        // A picked suggestion goes straight to onGo tagged "auto-complete", and url is not changed
        // here.
        autoComplete.suggestionListener = { suggestion ->
            onGo?.invoke(suggestion, "auto-complete")
        }
    }

    /**
     * Suggestions appear only after this is called; if the field is already focused, the view
     * attaches on the next focus change or edit.
     */
    fun setAutocompleteContainer(frameLayout: FrameLayout) {
        autocompleteContainer = frameLayout
    }

    /**
     * Both 0 and 100 hide the bar, as do negative values and values above 100; for example, 50
     * shows a half-filled bar.
     */
    fun setProgress(progress: Int) {
        if (progress !in 1..99) {
            address_bar_progress.visibility = View.GONE
        } else {
            address_bar_progress.progress = progress
            address_bar_progress.visibility = View.VISIBLE
        }
    }

    fun setTabCount(count: Int) {
        address_bar_tab_count.text = count.toString()
    }

    /**
     * Lock visibility is computed from url and focus at call time, so call this after url has been
     * set for the page.
     */
    fun setCertificate(certificate: String?) {
        this.certificate = certificate
        // The lock stays hidden while there is no URL or the field is focused, even if a
        // certificate is given.
        address_bar_lock.visibility = if (url.isBlank() || address_bar_url.hasFocus()) View.GONE else View.VISIBLE
        if (certificate != null) {
            address_bar_lock.setImageResource(R.drawable.locked_blue)
        } else {
            address_bar_lock.setImageResource(R.drawable.unlocked_red)
        }
    }

    /**
     * One condition drives all four views: when the text is non-empty and focused, clear shows and
     * menu, tabs and count hide; an empty focused field keeps the menu and tabs.
     */
    private fun updateActionVisibility() {
        address_bar_clear.visibility = if (address_bar_url.text.isNotEmpty()
                && address_bar_url.hasFocus()) View.VISIBLE else View.GONE

        address_bar_menu.visibility = if (address_bar_url.text.isNotEmpty()
                    && address_bar_url.hasFocus()) View.GONE else View.VISIBLE

        address_bar_tabs.visibility = if (address_bar_url.text.isNotEmpty()
                    && address_bar_url.hasFocus()) View.GONE else View.VISIBLE

        address_bar_tab_count.visibility = if (address_bar_url.text.isNotEmpty()
                    && address_bar_url.hasFocus()) View.GONE else View.VISIBLE
    }

    private fun applyUrlText() {
        if (address_bar_url.hasFocus()) {
            address_bar_url.setText(url)
            address_bar_url.selectAll()
            // setText above fires afterTextChanged, which sets userEditing to true, so this reset
            // must come after it.
            userEditing = false
        } else {
            address_bar_url.setText(getDisplayDomain())
        }

        // A blank url hides the lock and keeps the 12dp margin whether or not the field is
        // focused. A non-blank url with focus leaves both to the focus listener.
        if (url.isBlank()) {
            address_bar_lock.visibility = View.GONE
            address_bar_url.setLeftMargin(context.dpToPx(12.0f).toInt())
        } else if (!address_bar_url.hasFocus()) {
            address_bar_lock.visibility = View.VISIBLE
            address_bar_url.setLeftMargin(context.dpToPx(0.0f).toInt())
        }
    }

    private fun getDisplayDomain(): String {
        val split = url.split("/")
        if (split.size >= 3) {
            return split[2].replace("www.", "")
        } else {
            return url
        }
    }

    private fun updateAutocomplete() {
        autocompleteContainer?.apply {
            if (this@AddressBar.address_bar_url.hasFocus()) {
                // The view is added only when it is not already a child, and old suggestions are
                // cleared at that moment so results from an earlier session do not flash before
                // the new query.
                if (indexOfChild(autocompleteView) == -1) {
                    addView(autocompleteView)
                    autoComplete.clearSuggestions()
                }

                autoComplete.updateSuggestions(this@AddressBar.address_bar_url.text.toString())
            } else {
                if (indexOfChild(autocompleteView) != -1) {
                    removeView(autocompleteView)
                }
            }
        }
    }

    /**
     * Applies the scheme at once with no animation and, unlike animateTabType, runs even when the
     * type is unchanged. A value matching neither TabType.WHITE nor TabType.PURPLE is stored but
     * changes nothing visible.
     */
    fun setTabType(appType: Int){
        tabType = appType

        setColorBackground(appType)
        setTexts(appType)
        setAssets(appType)
    }

    private fun setColorBackground(appType: Int) {
        when(appType) {
            TabType.WHITE-> setBackgroundResource(R.color.tabSwitcherWhiteBackground)
            TabType.PURPLE-> setBackgroundResource(R.color.tabSwitcherPurpleBackground)
        }
    }

    private fun setTexts(appType: Int) {
        when(appType) {
            TabType.WHITE-> {
                address_bar_url.setHintTextColor(ContextCompat.getColor(context, R.color.addressBarPlaceholderText))
                address_bar_url.setTextColor(ContextCompat.getColor(context, android.R.color.black))
                address_bar_tab_count.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            }
            TabType.PURPLE-> {
                address_bar_url.setHintTextColor(ContextCompat.getColor(context, R.color.textColorHint))
                address_bar_url.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                address_bar_tab_count.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            }
        }
    }

    private fun setAssets(appType: Int) {
        when(appType) {
            TabType.WHITE-> {
                address_bar_tab_count.setBackgroundResource(R.drawable.ic_tab_square_black)
                address_bar_clear.setImageResource(R.drawable.ic_clear_black)
                address_bar_menu.setImageResource(R.drawable.ic_more_black)
            }
            TabType.PURPLE-> {
                address_bar_tab_count.setBackgroundResource(R.drawable.ic_tab_square_white)
                address_bar_clear.setImageResource(R.drawable.ic_clear_white)
                address_bar_menu.setImageResource(R.drawable.ic_more_white)
            }
        }
    }

    /**
     * Each fade starts from the other scheme's colours rather than the current ones, so it assumes
     * the bar was showing the opposite scheme.
     */
    fun animateTabType(appType: Int){
        if(tabType == appType) return
        tabType = appType

        animateBackground(appType)
        animateTexts(appType)
        applyAssets(appType)
    }

    private fun animateBackground(appType: Int) {
        when(appType) {
            TabType.WHITE-> {
                // ObjectAnimator drives the "backgroundColor" property through setBackgroundColor,
                // and ArgbEvaluator blends each colour channel separately.
                ObjectAnimator.ofObject(this, "backgroundColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherPurpleBackground), ContextCompat.getColor(context, R.color.tabSwitcherWhiteBackground))
                        .setDuration(400)
                        .start()
            }
            TabType.PURPLE-> {
                ObjectAnimator.ofObject(this, "backgroundColor", ArgbEvaluator(), ContextCompat.getColor(context, R.color.tabSwitcherWhiteBackground), ContextCompat.getColor(context, R.color.tabSwitcherPurpleBackground))
                        .setDuration(400)
                        .start()
            }
        }
    }

    private fun animateTexts(appType: Int) {
        when(appType) {
            TabType.WHITE-> {
                // "hintTextColor" and "textColor" resolve to the TextView setters
                // setHintTextColor(int) and setTextColor(int), so each frame sets one blended
                // colour.
                ObjectAnimator.ofObject(address_bar_url, "hintTextColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, R.color.textColorHint),
                        ContextCompat.getColor(context, R.color.addressBarPlaceholderText))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(address_bar_url, "textColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, android.R.color.white),
                        ContextCompat.getColor(context, android.R.color.black))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(address_bar_tab_count, "textColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, android.R.color.white),
                        ContextCompat.getColor(context, android.R.color.black))
                        .setDuration(400)
                        .start()
            }
            TabType.PURPLE-> {
                ObjectAnimator.ofObject(address_bar_url, "hintTextColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, R.color.addressBarPlaceholderText),
                        ContextCompat.getColor(context, R.color.textColorHint))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(address_bar_url, "textColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, android.R.color.black),
                        ContextCompat.getColor(context, android.R.color.white))
                        .setDuration(400)
                        .start()

                ObjectAnimator.ofObject(address_bar_tab_count, "textColor", ArgbEvaluator(),
                        ContextCompat.getColor(context, android.R.color.black),
                        ContextCompat.getColor(context, android.R.color.white))
                        .setDuration(400)
                        .start()
            }
        }
    }

    /**
     * The drawables switch at once, without a fade, to the same images that setAssets uses.
     */
    private fun applyAssets(appType: Int) {
        when(appType) {
            TabType.WHITE-> {
                address_bar_tab_count.setBackgroundResource(R.drawable.ic_tab_square_black)
                address_bar_clear.setImageResource(R.drawable.ic_clear_black)
                address_bar_menu.setImageResource(R.drawable.ic_more_black)
            }
            TabType.PURPLE-> {
                address_bar_tab_count.setBackgroundResource(R.drawable.ic_tab_square_white)
                address_bar_clear.setImageResource(R.drawable.ic_clear_white)
                address_bar_menu.setImageResource(R.drawable.ic_more_white)
            }
        }
    }
}
