/*
 * Defines three fixed VPN products (monthly, yearly and lifetime), each built with the Cashier
 * product catalog and wrapped in a VpnProduct. PurchaseManager puts them in its product map, keyed
 * by SKU, when it is constructed. This gives the paywall products to offer before the store
 * inventory answers. Any store result with the same SKU later replaces the entry here.
 */
package unnamed

import com.getkeepsafe.browser.billing.service.VpnProduct
import com.getkeepsafe.cashier.ProductCatalog

object DefaultSubscriptions {
    /**
     * The SKU string is the map key that PurchaseManager uses and later overwrites.
     */
    val monthly = VpnProduct(
        ProductCatalog.createProduct(
            "keepsafe.browser.complete.g0.sub.1month.trial",
            "$9.99",
            "USD",
            "Vaultmark Complete Monthly",
            "Unlimited access to Vaultmark VPN and premium features across all Vaultmark apps.",
            true,
            9990000L
        )
    )

    val yearly = VpnProduct(
        ProductCatalog.createProduct(
            "keepsafe.browser.complete.g0.sub.1year.trial",
            "$99.99",
            "USD",
            "Browser Complete Yearly",
            "Unlimited access to Vaultmark VPN and premium features across all Vaultmark apps.",
            true,
            99900000L
        )
    )

    val lifetime = VpnProduct(
        ProductCatalog.createProduct(
            "keepsafe.browser.complete.g0.sub.lifetime",
            "$399.00",
            "USD",
            "Vaultmark Complete Lifetime VPN",
            "Lifetime unlimited Vaultmark VPN and premium features in all Vaultmark apps",
            false,
            399000000L
        )
    )
}
