/*
 * Tracks the VPN products and the verification state of each purchase. It uses Cashier for
 * billing, a payment service for server checks and SharedPreferences to persist states.
 * Construction seeds the product map with the default SKUs, loads the stored states, starts an
 * inventory refresh and publishes the map through a BehaviorSubject, which later refresh results
 * also feed. getPurchaseUpdates lists the owned purchases and runs each through verifyPurchase.
 * verifyPurchase reuses a cached state while the receipt hash is unchanged and otherwise asks the
 * server, and only a 200 answer is stored.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import com.getkeepsafe.browser.billing.service.InventoryException
import com.getkeepsafe.browser.billing.service.PurchaseState
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState
import com.getkeepsafe.browser.billing.service.VpnProduct
import com.getkeepsafe.browser.common.network.ApiException
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.GooglePurchase
import com.getkeepsafe.cashier.Inventory
import com.getkeepsafe.cashier.InventoryListener
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.cashier.PurchaseError
import com.getkeepsafe.cashier.PurchaseListener
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class PurchaseManager constructor(
    private val purchasePreferences: SharedPreferences,
    private val cashier: Cashier,
    private val paymentService: PaymentService,
    private val manifestService: ManifestService,
    private val gson: Gson,
    private val analytics: Analytics
) : CashierService {

    /**
     * Keyed by SKU. It starts with the three defaults and gains or replaces entries from store
     * results, and nothing is ever removed. It is a concurrent map because the inventory callback
     * writes it while subscribers to the subject may read it.
     */
    private val vpnProducts = ConcurrentHashMap<String, VpnProduct>()
    /**
     * Cached verification states keyed by SKU. This is a plain HashMap, so every access here
     * synchronizes on the map itself.
     */
    private val purchaseStates = HashMap<String, PurchaseState>()
    private val productsSubject: BehaviorSubject<Map<String, VpnProduct>>

    init {
        vpnProducts[DefaultSubscriptions.monthly.product.sku()] = DefaultSubscriptions.monthly
        vpnProducts[DefaultSubscriptions.yearly.product.sku()] = DefaultSubscriptions.yearly
        vpnProducts[DefaultSubscriptions.lifetime.product.sku()] = DefaultSubscriptions.lifetime

        // Restore the stored purchase states; only string values hold serialized states
        synchronized(purchaseStates) {
            with(purchasePreferences.all.entries) {
                filter { it.value is String }
                    .forEach {
                        // Each key is treated as a SKU, matching what storeVerifiedState writes. A
                        // string that is not valid JSON makes Gson throw out of the constructor.
                        purchaseStates.put(it.key, gson.fromJson(it.value as String, PurchaseState::class.java))
                    }
            }
        }

        refresh()
        // The default value is the live map instance, so later onNext calls emit that same mutable
        // object.
        productsSubject = BehaviorSubject.createDefault(vpnProducts)
    }

    override fun currentInventory(): BehaviorSubject<Map<String, VpnProduct>> = productsSubject

    /**
     * Splits the known SKUs by product.isSubscription, because Cashier's query takes one-time
     * products and subscriptions as separate lists.
     */
    override fun refresh() {
        val subscriptions: MutableList<String> = mutableListOf()
        val products: MutableList<String> = mutableListOf()
        vpnProducts.forEach { entry ->
            if (entry.value.product.isSubscription) {
                subscriptions.add(entry.key)
            } else {
                products.add(entry.key)
            }
        }

        cashier.queryInventory(products, subscriptions, object : InventoryListener {
            override fun onSuccess(inventory: Inventory?) {
                if (Logger.treeCount() > 0) {
                    Logger.log(null, "Success in getting inventory ${inventory?.products?.size}")
                }

                // Store products overwrite the entries with their SKU and new SKUs are added. A
                // null inventory leaves the map as it was, but it is still emitted.
                inventory?.products?.forEach {
                    vpnProducts[it.sku()] = VpnProduct(it)
                }

                currentInventory().onNext(vpnProducts)
            }

            // Failures are only logged: the subject keeps its last map and subscribers see no
            // error.
            override fun onError(error: PurchaseError?) {
                if (Logger.treeCount() > 0) {
                    Logger.log(null, "Unable to get products from ${cashier.vendor()}, ${error?.code}, ${error?.vendorCode}")
                }
            }
        })
    }

    /**
     * Emits one PurchaseState for each owned GooglePurchase and drops purchases of other types.
     * Each verification is awaited with blockingGet inside the mapping, so items are checked one
     * at a time. A failed inventory query ends the stream with InventoryException.
     */
    override fun getPurchaseUpdates(): Observable<PurchaseState> {
        return queryInventory()
            .flatMapObservable { inventory ->
                if (Logger.treeCount() > 0) Logger.log(null, "Got inventory with ${inventory.getPurchases().size}")
                Observable.fromIterable(
                    inventory.getPurchases()
                        .filterIsInstance<GooglePurchase>()
                        .map {
                            PurchaseState.fromPurchaseItem(
                                it,
                                verifyPurchase(it).blockingGet()
                            )
                        }
                )
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Adapts Cashier's callback-based query to a Single, so getPurchaseUpdates can chain on it.
     */
    private fun queryInventory(): Single<Inventory> {
        return Single.create<Inventory> { emitter ->
            cashier.queryInventory(object : InventoryListener {
                override fun onSuccess(inventory: Inventory) {
                    if (Logger.treeCount() > 0) Logger.log(null, "Fetching in-app inventory success!!!")
                    emitter.onSuccess(inventory)
                }

                override fun onError(error: PurchaseError) {
                    if (Logger.treeCount() > 0) Logger.log(null, "Fetching in-app inventory failed!!!")
                    // The error codes and vendor are reported before the error is passed on, so a
                    // failed query is tracked even if a subscriber ignores the error.
                    analytics.trackEvent(
                        "PURCHASE_QUERY_FAILURE",
                        "code" to error.code,
                        "vendor-code" to error.vendorCode,
                        "vendor" to cashier.vendor()
                    )
                    emitter.onError(InventoryException(error))
                }
            })
        }
    }

    /**
     * A cached state is reused only while the receipt hash matches the stored one.
     * NEEDS_VERIFICATION and INVALID always go to the server, and so does VALID when premiumExpirationSeconds is zero
     * or less. MALFORMED is returned from the cache without a call.
     */
    override fun verifyPurchase(item: GooglePurchase): Single<PurchaseVerificationState> {
        var verificationState: PurchaseVerificationState

        synchronized(purchaseStates) {

            val purchaseState = purchaseStates[item.product().sku()]
            val previousHash = purchaseState?.receiptHash
            val hashReceipt = PurchaseState.hashReceipt(item.receipt())

            // With no cached state, previousHash is null, so any non-null hash takes this branch.
            // A reinstalled or renewed purchase with a new receipt is also rechecked.
            if (previousHash != hashReceipt) {
                if (Logger.treeCount() > 0) {
                    Logger.log(null, "Received a different receipt than the one stored, validating...")
                }
                verificationState = PurchaseVerificationState.NEEDS_VERIFICATION
            } else {
                verificationState = purchaseState!!.verificationState
            }
        }

        // Read outside the lock. The manifest's expiration decides whether a cached VALID can be
        // trusted.
        val manifestData = this.manifestService.accountManifest().accountRecord

        // For example, a cached VALID with premiumExpirationSeconds of 0 goes to the server, while
        // a cached VALID with 3600 returns from the cache.
        if (verificationState == PurchaseVerificationState.NEEDS_VERIFICATION ||
            verificationState == PurchaseVerificationState.INVALID ||
            (verificationState == PurchaseVerificationState.VALID && manifestData.premiumExpirationSeconds <= 0L)
        ) {
            return verifyWithServer(item)
        }

        return Single.just(verificationState)
    }

    /**
     * Maps the server's HTTP status to a verification state, and only 200 persists anything.
     * MALFORMED, INVALID and NEEDS_VERIFICATION are returned but not cached, so the next
     * verifyPurchase call decides from whatever was stored before.
     */
    private fun verifyWithServer(item: GooglePurchase): Single<PurchaseVerificationState> {
        return paymentService.verifyPayment(item)
            .map { response ->

                val status = response.raw().code()
                analytics.trackEvent("SYS_TRANSACTION",
                    "code" to status)

                // An ordinary response and an ApiException map status codes the same way, so
                // either path gives the same state for the same status. Any other status, such as
                // 500, gives NEEDS_VERIFICATION.
                when (status) {
                    200 -> storeVerifiedState(
                        item,
                        PurchaseState.fromPurchaseItem(item, PurchaseVerificationState.VALID)
                    )
                    409, 422 -> {
                        PurchaseVerificationState.MALFORMED
                    }
                    400 -> {
                        PurchaseVerificationState.INVALID
                    }
                    else -> PurchaseVerificationState.NEEDS_VERIFICATION
                }
            }
            .onErrorReturn { throwable ->
                if (throwable !is ApiException) return@onErrorReturn PurchaseVerificationState.NEEDS_VERIFICATION
                val code = throwable.statusCode

                analytics.trackEvent("SYS_TRANSACTION", "code" to code)
                when (code) {
                    409, 422 -> PurchaseVerificationState.MALFORMED
                    400 -> PurchaseVerificationState.INVALID
                    else -> PurchaseVerificationState.NEEDS_VERIFICATION
                }
            }.single(PurchaseVerificationState.INVALID)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Updates memory and preferences under the same lock so the cache and the stored JSON agree.
     * apply() writes to disk asynchronously. It always returns VALID, which serves as the mapped
     * value of the 200 branch.
     */
    private fun storeVerifiedState(item: GooglePurchase, state: PurchaseState): PurchaseVerificationState {
        synchronized(purchaseStates) {
            if (Logger.treeCount() > 0) {
                Logger.log(
                    null,
                    "Storing purchase verificationState: ${item.product().sku()} -> $state"
                )
            }
            val key = item.product().sku()
            purchaseStates[key] = state
            purchasePreferences.edit().putString(key, gson.toJson(state)).apply()
            return PurchaseVerificationState.VALID
        }
    }

    /**
     * Writes only on a change, but refresh() runs either way. Failures inside the try are logged and
     * swallowed; the first read is outside it and propagates.
     */
    override fun setPremiumEmailState(state: Boolean) {
        // Compared against the new value so setPremiumPending runs only when the pending flag
        // actually changes.
        val current = manifestService.accountManifest().accountRecord.hasPendingPayment
        try {
            if (current != state) {
                manifestService.accountManifest().accountRecord.setPremiumPending(state)
            }
            manifestService.refresh()
        } catch (e: Exception) {
            if (Logger.treeCount() > 0) {
                Logger.log(e, "Error in locally setting pending payment")
            }
        }
    }

    /**
     * Delegates to Cashier, and the purchase result goes to the caller's listener. No state is
     * stored here, so a new purchase is verified only when getPurchaseUpdates or verifyPurchase
     * later runs.
     */
    override fun launchPurchaseFlow(activity: Activity, product: Product, listener: PurchaseListener) {
        cashier.launchPurchaseFlow(activity, product, null, listener)
    }

    /**
     * Returns Cashier's answer unchanged.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return cashier.handleActivityResult(requestCode, resultCode, data)
    }

}
