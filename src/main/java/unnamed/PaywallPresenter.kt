/*
 * Drives the VPN paywall screen: it shows live subscription state and store prices, launches a
 * purchase for the chosen product, then verifies or restores it to decide what the view shows
 * next. The presenter passes itself as the PurchaseListener, so store callbacks return to
 * onPurchaseCompleted or onPurchaseError. A completed Google purchase goes through verifyPurchase,
 * and most errors look for an already valid purchase among the purchase updates. Both paths end in
 * onVerifiedPurchase or showPurchaseFailure, which post their view work to the main thread.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.account.service.VpnSubscriptionState
import com.getkeepsafe.browser.billing.service.PurchaseState
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState
import com.getkeepsafe.browser.billing.service.VpnProduct
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.cashier.GooglePurchase
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.cashier.Purchase
import com.getkeepsafe.cashier.PurchaseError
import com.getkeepsafe.cashier.PurchaseListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Every view call uses ?., so a null view turns updates into no-ops; the collaborators default to
 * the app modules, so only the view must be passed.
 */
class PaywallPresenter(
    private var view: VpnSubscriptionContract.VpnView?,
    private val resources: Resources = App.appModule.resources,
    private val cashierService: CashierService = App.serviceModule.cashierService,
    private val manifestService: ManifestService = App.serviceModule.manifestService,
    private val supportService: SupportService = App.serviceModule.supportService,
    private val analytics: Analytics = App.analyticsModule.analytics) : VpnSubscriptionContract.VpnPresenter, PurchaseListener {
    private val disposables = CompositeDisposable()

    init {
        cashierService.refresh()
    }

    /**
     * Product bought when attachActivity runs; it stays the yearly default until selectProduct
     * changes it.
     */
    private var selectedProduct =
        DefaultSubscriptions.yearly

    override fun onCreate(state: Bundle?) {
        analytics.trackEvent("PAYWALL_VIEW",
            "type" to "monthly-yearly-lifetime")
    }

    override fun onPause() {
        cashierService.refresh()
        // Both streams are observed on the main thread because their handlers call the view
        // directly.
        disposables.add(manifestService.vpnSubscriptionState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = this::onSubscriptionError,
                onNext = this::onSubscriptionUpdate))
        disposables.add(cashierService.currentInventory()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = this::onInventoryError,
                onNext = this::onInventoryUpdate))
    }

    private fun onSubscriptionError(error: Throwable) {
        if (Logger.treeCount() > 0) Logger.e(error, "Error fetching VPN subscription state")
    }

    private fun onSubscriptionUpdate(state: VpnSubscriptionState) {
        if (state == VpnSubscriptionState.EXPIRED_SUBSCRIPTION) {
            view?.showExpiredSubscription()
        } else {
            view?.hideExpiredSubscription()
        }
    }

    private fun onInventoryError(error: Throwable) {
        if (Logger.treeCount() > 0) Logger.e(error, "Error in fetching product inventory")
    }

    /**
     * Falls back to the built-in default for any tier whose sku is missing, so the view always
     * gets all three tiers; an inventory holding only the monthly sku yields that entry plus the
     * yearly and lifetime defaults.
     */
    private fun onInventoryUpdate(inventory: Map<String, VpnProduct>) {
        val monthly = inventory[
            DefaultSubscriptions.monthly
                .product
                .sku()] ?: DefaultSubscriptions.monthly
        val yearly = inventory[
            DefaultSubscriptions.yearly
                .product
                .sku()] ?: DefaultSubscriptions.yearly
        val lifetime = inventory[
            DefaultSubscriptions.lifetime
                .product
                .sku()] ?: DefaultSubscriptions.lifetime

        view?.updateMonthlyProduct(monthly)
        view?.updateYearlyProduct(yearly)
        view?.updateLifetimeProduct(lifetime)
    }

    override fun startPurchase() {
        // Only refreshes billing state; the purchase flow itself is launched in attachActivity.
        cashierService.refresh()
    }

    override fun selectProduct(product: VpnProduct) {
        if (selectedProduct != product) {
            selectedProduct = product
        }
        // Tracked on every call, even when the product was already selected.
        analytics.trackEvent("PAYWALL_ACTION_PURCHASE",
            "product_id" to product.product.sku(),
            "product_price" to product.price)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        cashierService.handleActivityResult(requestCode, resultCode, data)

    override fun attachActivity(activity: Activity) {
        // Progress stays shown until the VALID branch of onVerifiedPurchase, showPurchaseFailure
        // or the code 1 branch below hides it.
        view?.showPurchaseProgress()
        cashierService.launchPurchaseFlow(activity, selectedProduct.product, this)
        analytics.trackEvent("TRANSACTION_STARTED",
            "product_id" to selectedProduct.product.sku(),
            "product_price" to selectedProduct.price)
    }

    override fun onPurchaseError(product: Product, error: PurchaseError) {
        // This same map goes with every tracked outcome below, carrying both the library and the
        // vendor error codes.
        val properties: MutableMap<String, Any> = mutableMapOf(
            "sku" to product.sku(),
            "error-code" to error.code,
            "vendor-error-code" to error.vendorCode,
            "vendor" to product.vendorId()
        )

        when (error.code) {
            // Code 0 only shows the failure and tracks no event.
            0 -> showPurchaseFailure()
            // Code 1 is the one case reported as a cancellation: progress is hidden here and no
            // restore is tried.
            1 -> {
                view?.hidePurchaseProgress()
                view?.showError(resources.getString(R.string.paywall_purchase_cancelled))
                analytics.trackEvent("TRANSACTION_CANCELLED",
                    properties)
            }
            // Codes 2 and 5, like any unlisted code, are tracked as failures and then try a
            // restore; code 3 differs only in its event name.
            2, 5 -> {
                analytics.trackEvent("TRANSACTION_FAILED",
                    properties)
                restorePurchases()
            }
            3 -> {
                analytics.trackEvent("TRANSACTION_ALREADY_OWNED",
                    properties)
                restorePurchases()
            }
            else -> {
                analytics.trackEvent("TRANSACTION_FAILED",
                    properties)
                restorePurchases()
            }
        }
    }

    /**
     * Restore the first valid purchase update.
     */
    private fun restorePurchases() {
        analytics.trackEvent("TRANSACTION_RESTORE_START")
        // Takes the first update whose state is VALID; an upstream error becomes a default
        // PurchaseState passed to onRestoreSuccess, and if the stream ends with no VALID update,
        // neither handler runs.
        cashierService
            .getPurchaseUpdates()
            .filter { it.verificationState == PurchaseVerificationState.VALID }
            .take(1)
            .onErrorReturn { PurchaseState() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(onError = this::onRestoreError,
                onNext = this::onRestoreSuccess)
    }

    private fun onRestoreError(error: Throwable) {
        if (Logger.treeCount() > 0) Logger.e(error, "Error restoring transaction")
        showPurchaseFailure()

        analytics.trackEvent("TRANSACTION_NOT_RESTORED")
    }

    private fun onRestoreSuccess(state: PurchaseState) {
        // The restored sku must be in the latest inventory snapshot; a null snapshot or a missing
        // key counts as a failed restore.
        val sku = cashierService.currentInventory().value?.get(state.sku)
        if (sku != null) {
            onVerifiedPurchase(state.verificationState)

            analytics.trackEvent("TRANSACTION_RESTORED")
        } else {
            if (Logger.treeCount() > 0) Logger.e(null as Throwable?, "Cannot query product, showing error state")
            showPurchaseFailure()

            analytics.trackEvent("TRANSACTION_NOT_RESTORED")
        }
    }

    override fun onPurchaseCompleted(result: Purchase?) {
        analytics.trackEvent("TRANSACTION_COMPLETED")
        // as? gives null both for a null result and for any non-Google purchase, and both lead to
        // the failure view.
        val googlePurchase = result as? GooglePurchase

        if (googlePurchase == null) {
            if (Logger.treeCount() > 0) Logger.e(null as Throwable?, "Purchase not from Google Play!")

            showPurchaseFailure()
            return
        }

        analytics.trackEvent("TRANSACTION_VERIFICATION")
        // The result arrives on an io thread; the handlers post their view work to the main thread
        // themselves.
        cashierService.verifyPurchase(googlePurchase)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(onError = this::onVerificationError,
                onSuccess = this::onVerifiedPurchase)
    }

    private fun onVerificationError(error: Throwable) {
        if (Logger.treeCount() > 0) Logger.e(error, "Error verifying the payment")
        showPurchaseFailure()
    }

    private fun onVerifiedPurchase(state: PurchaseVerificationState) {
        when (state) {
            PurchaseVerificationState.VALID -> {
                // We have a valid purchase. Is email available? If it is
                //  then show the VPN connection.
                //  Otherwise proceed to add email
                cashierService.setPremiumEmailState(true)
                // Null when user details or the email are absent, false for an empty email; only
                // true opens the VPN connection, so an empty primaryEmail leads to showAddEmail.
                val hasEmail = manifestService.userDetails().value?.primaryEmail?.isNotEmpty()
                // Posted to the main thread because this runs from io-thread callbacks.
                AndroidSchedulers.mainThread().scheduleDirect {
                    view?.hidePurchaseProgress()
                    if (true == hasEmail) {
                        view?.showVpnConnection()
                    } else {
                        view?.showAddEmail()
                    }
                }
            }
            // Shows the failure but leaves premium state unchanged, unlike INVALID and MALFORMED.
            PurchaseVerificationState.NEEDS_VERIFICATION -> {
                showPurchaseFailure()
            }
            PurchaseVerificationState.INVALID, PurchaseVerificationState.MALFORMED -> {
                cashierService.setPremiumEmailState(false)
                // The state is invalid. So we should not have premium
                showPurchaseFailure()
            }
            else -> { /* NO-OP */ }
        }
    }

    /**
     * Posts to the main thread so callers on any thread can use it.
     */
    private fun showPurchaseFailure() {
        AndroidSchedulers.mainThread().scheduleDirect {
            view?.hidePurchaseProgress()
            view?.showPurchaseError()
        }
    }

    override fun refreshState() {
        supportService.sendSupportEmail(null)
    }

    override fun onStart() {
        // Disposes the subscriptions made in onPause, ending their view updates until onPause
        // subscribes again.
        disposables.clear()
    }
}
