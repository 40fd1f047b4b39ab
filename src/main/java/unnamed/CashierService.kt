/*
 * Declares the billing operations a paywall needs: launching and routing a store purchase,
 * streaming purchase updates and inventory, verifying a GooglePurchase and recording premium
 * state.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.getkeepsafe.browser.billing.service.PurchaseState
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState
import com.getkeepsafe.browser.billing.service.VpnProduct
import com.getkeepsafe.cashier.GooglePurchase
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.cashier.PurchaseListener
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

interface CashierService {

    fun refresh()

    fun launchPurchaseFlow(
        activity: Activity,
        product: Product,
        listener: PurchaseListener
    )

    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean

    fun getPurchaseUpdates(): Observable<PurchaseState>

    /**
     * A BehaviorSubject, so callers can read the latest map synchronously through value; the
     * presenter looks entries up by product sku.
     */
    fun currentInventory(): BehaviorSubject<Map<String, VpnProduct>>

    fun verifyPurchase(
        purchase: GooglePurchase
    ): Single<PurchaseVerificationState>

    fun setPremiumEmailState(isPremium: Boolean)
}
