/*
 * Defines the two sides of the VPN subscription screen. The presenter is given an Activity,
 * receives product selections, starts purchases and reports whether it handled an activity result.
 * The view shows states for connection, expiry, email, purchase progress and errors, plus monthly,
 * yearly and lifetime product updates.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.getkeepsafe.browser.billing.service.VpnProduct

interface VpnSubscriptionContract {
  interface VpnView : ErrorView {
    fun showVpnConnection()

    fun showExpiredSubscription()
    fun hideExpiredSubscription()

    fun showAddEmail()

    fun showPurchaseProgress()
    fun hidePurchaseProgress()
    fun showPurchaseError()

    fun updateMonthlyProduct(monthly: VpnProduct)
    fun updateYearlyProduct(yearly: VpnProduct)
    fun updateLifetimeProduct(lifetime: VpnProduct)
  }

  interface VpnPresenter : Presenter<VpnView> {
    fun attachActivity(activity: Activity)
    fun selectProduct(product: VpnProduct)
    fun handleActivityResult(requestCode: Int, responseCode: Int, data: Intent?): Boolean
    fun startPurchase()
    fun refreshState()
  }
}
