/*
 * Shows the VPN subscription paywall and acts as the view half of a presenter pair. User taps go
 * to the VpnPresenter, and the presenter calls back through the VpnView methods to fill in the
 * plan cards, toggle the progress and expired notices, report errors or leave for another screen.
 * The three plan cards sit in a bottom sheet whose scrim is faded by ScrimSheetCallback.
 * Subscribing collapses that sheet before handing the activity to the presenter. A purchase error
 * whose support dialog cannot show right away is remembered in a flag and shown again on the next
 * resume.
 */
package com.getkeepsafe.browser.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.account.AddEmailActivity
import com.getkeepsafe.browser.billing.service.VpnProduct
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.getkeepsafe.browser.vpn.VpnActivity

import kotlinx.android.synthetic.main.activity_paywall.*

import unnamed.VpnSubscriptionContract.VpnPresenter
import unnamed.VpnSubscriptionContract.VpnView
import unnamed.PaywallDialogs
import unnamed.PaywallPagerAdapter
import unnamed.PaywallPresenter
import unnamed.dpToPx

class PaywallActivity : PinMvpActivity<VpnPresenter>(),
        VpnView {

    override var presenter: VpnPresenter = PaywallPresenter(this)
    /**
     * Assigned in initializeUi; onBackPressed and the click listeners read it, so they rely on
     * onCreate having run first.
     */
    private lateinit var subscriptionSheet: BottomSheetBehavior<LinearLayout>
    /**
     * Set when the support dialog reports it was not shown; onResume consumes it and tries the
     * dialog again.
     */
    private var hasPendingErrorDialog: Boolean = false

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PaywallActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initializeUi, because the synthetic view properties it
        // uses are looked up in this layout.
        this.setContentView(R.layout.activity_paywall)

        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.paywall_toolbar))

        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // Hold a constant width for the viewpager cards
        val contentWidth = dpToPx(280f).toInt()
        // Centres one fixed-width card. On a 1080 px screen with 840 px of content, (1080 - 840) /
        // 2 gives 120 px on each side, and integer division drops any odd pixel.
        val padding = (this.resources.displayMetrics.widthPixels - contentWidth) / 2;

        paywall_view_pager.setPadding(padding, 0, padding, 0)
        paywall_view_pager.pageMargin = dpToPx(16f).toInt()
        // With clipping off, the padded gutters still draw the neighbouring cards, so those cards
        // peek in at the sides.
        paywall_view_pager.clipToPadding = false
        // Keeps two pages on each side alive, instead of the default one.
        paywall_view_pager.offscreenPageLimit = 2
        paywall_view_pager.adapter = PaywallPagerAdapter()

        paywall_subscription_scrim.let {
            // The sheet behaviour comes from the container, while the scrim is only handed to the
            // callback to fade.
            subscriptionSheet = BottomSheetBehavior.from(paywall_subscription_container)
            subscriptionSheet.setBottomSheetCallback(ScrimSheetCallback(it))
        }

        paywall_show_subscriptions.setOnClickListener {
            subscriptionSheet.state = BottomSheetBehavior.STATE_EXPANDED
        }

        paywall_subscribe.setOnClickListener {
            subscriptionSheet.state = BottomSheetBehavior.STATE_COLLAPSED
            // The sheet is collapsed first, and then this activity is passed to the presenter.
            presenter.attachActivity(this)
        }

        paywall_terms.setOnClickListener {
            PaywallDialogs.showTermsDialog(this)
        }

        paywall_subscription_description.text = getString(R.string.paywall_subscription_description)
        // Only the visual selection is set here, with yearly marked. presenter.selectProduct runs
        // only when a card is tapped.
        paywall_subscription_monthly.let {
            it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false
        }

        paywall_subscription_yearly.let {
            it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = true
        }

        paywall_subscription_lifetime.let {
            it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false
        }

        // Called last, after every view and listener is in place.
        presenter.startPurchase()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the dialog is shown. If the dialog fails again,
        // onDialogNotShown sets the flag anew and the next resume retries.
        if (hasPendingErrorDialog) {
            hasPendingErrorDialog = false
            PaywallDialogs.showSupportDialog(this, ::onContactSupport, ::onDialogNotShown)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter sees every result first; only results it reports as unhandled reach the
        // superclass.
        if (!presenter.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // A back press first collapses an expanded sheet; only when the sheet is not expanded does
        // back leave the screen.
        if (subscriptionSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            subscriptionSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Swaps the two texts so that exactly one of them shows; hideExpiredSubscription reverses
     * this.
     */
    override fun showExpiredSubscription() {
        findViewById<TextView>(R.id.paywall_subscription_expired).visibility = View.VISIBLE
        findViewById<TextView>(R.id.paywall_subscription_description).visibility = View.GONE
    }

    override fun hideExpiredSubscription() {
        findViewById<TextView>(R.id.paywall_subscription_expired).visibility = View.GONE
        findViewById<TextView>(R.id.paywall_subscription_description).visibility = View.VISIBLE
    }

    override fun updateMonthlyProduct(product: VpnProduct) {
        // INVISIBLE rather than GONE keeps the badge's space, so this card lines up with the
        // yearly card, which shows its badge.
        paywall_subscription_monthly.findViewById<TextView>(R.id.subscription_popular).visibility = View.INVISIBLE
        paywall_subscription_monthly.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        paywall_subscription_monthly.findViewById<TextView>(R.id.subscription_title).text = getString(R.string.paywall_subscription_monthly)
        paywall_subscription_monthly.findViewById<TextView>(R.id.subscription_price).text = product.price
        paywall_subscription_monthly.findViewById<TextView>(R.id.subscription_price_hint).text = getString(R.string.paywall_subscription_monthly_price_hint)
        // Each tap passes both the tapped container and this product, so the visual selection and
        // the presenter's product stay in step.
        paywall_subscription_monthly.findViewById<LinearLayout>(R.id.subscription_container).setOnClickListener {
            setSelectedSubscription(it, product)
        }
    }

    override fun updateYearlyProduct(product: VpnProduct) {
        paywall_subscription_yearly.findViewById<TextView>(R.id.subscription_popular).visibility = View.VISIBLE
        paywall_subscription_yearly.findViewById<TextView>(R.id.subscription_title).text = getString(R.string.paywall_subscription_yearly)
        // The yearly card headlines the per-month figure and puts the full yearly price into the
        // hint string as its format argument.
        paywall_subscription_yearly.findViewById<TextView>(R.id.subscription_price).text = product.monthlyPrice
        paywall_subscription_yearly.findViewById<TextView>(R.id.subscription_price_hint).text = getString(R.string.paywall_subscription_yearly_price_hint, product.price)
        paywall_subscription_yearly.findViewById<LinearLayout>(R.id.subscription_container).setOnClickListener {
            setSelectedSubscription(it, product)
        }
    }

    override fun updateLifetimeProduct(product: VpnProduct) {
        paywall_subscription_lifetime.findViewById<TextView>(R.id.subscription_popular).visibility = View.INVISIBLE
        paywall_subscription_lifetime.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        paywall_subscription_lifetime.findViewById<TextView>(R.id.subscription_title).text = getString(R.string.paywall_subscription_lifetime)
        paywall_subscription_lifetime.findViewById<TextView>(R.id.subscription_price).text = product.price
        paywall_subscription_lifetime.findViewById<TextView>(R.id.subscription_price_hint).text = getString(R.string.paywall_subscription_lifetime_price_hint)
        paywall_subscription_lifetime.findViewById<LinearLayout>(R.id.subscription_container).setOnClickListener {
            setSelectedSubscription(it, product)
        }
    }

    /**
     * Tells the presenter about the product, then compares the tapped view against each card's
     * container and marks exactly that one selected. Lifetime swaps the description to its own
     * text, while monthly and yearly use the general one. A view that matches no container changes
     * only the presenter's product.
     */
    private fun setSelectedSubscription(view: View, product: VpnProduct) {
        presenter.selectProduct(product)

        when (view) {
            paywall_subscription_monthly.findViewById<LinearLayout>(R.id.subscription_container) -> {
                paywall_subscription_description.text = getString(R.string.paywall_subscription_description)
                paywall_subscription_monthly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = true }
                paywall_subscription_yearly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
                paywall_subscription_lifetime.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
            }
            paywall_subscription_yearly.findViewById<LinearLayout>(R.id.subscription_container) -> {
                paywall_subscription_description.text = getString(R.string.paywall_subscription_description)
                paywall_subscription_monthly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
                paywall_subscription_yearly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = true }
                paywall_subscription_lifetime.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
            }
            paywall_subscription_lifetime.findViewById<LinearLayout>(R.id.subscription_container) -> {
                paywall_subscription_description.text = getString(R.string.paywall_subscription_lifetime_description)
                paywall_subscription_monthly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
                paywall_subscription_yearly.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = false }
                paywall_subscription_lifetime.let { it.findViewById<LinearLayout>(R.id.subscription_container).isSelected = true }
            }
        }
    }

    override fun showError(message: String) {
        toastMessage(message)
    }

    override fun showPurchaseProgress() {
        // The progress indicator replaces the button that opens the sheet, so that button cannot
        // be tapped while a purchase runs.
        paywall_purchase_progress.visibility = View.VISIBLE
        paywall_show_subscriptions.visibility = View.INVISIBLE
    }

    override fun hidePurchaseProgress() {
        paywall_purchase_progress.visibility = View.INVISIBLE
        paywall_show_subscriptions.visibility = View.VISIBLE
    }

    override fun showAddEmail() {
        // finish only marks the activity to close, so startActivity still runs, and back from the
        // next screen skips the paywall.
        finish()
        startActivity(AddEmailActivity.createIntent(this))
    }

    override fun showVpnConnection() {
        finish()
        startActivity(VpnActivity.createIntent(this))
    }

    override fun showPurchaseError() {
        // Cleared because this is a fresh attempt; onDialogNotShown sets it again if the dialog
        // cannot show now.
        hasPendingErrorDialog = false
        PaywallDialogs.showSupportDialog(this, ::onContactSupport, ::onDialogNotShown)
    }

    private fun onContactSupport() {
        presenter.refreshState()
    }

    private fun onDialogNotShown() {
        hasPendingErrorDialog = true
    }
}
