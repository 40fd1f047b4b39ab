/*
 * Formats a store Product's price as a currency string in the device's default locale, both in
 * full and as one twelfth of it. Each getter builds a new NumberFormat on every read, set to the
 * product's currency and that currency's usual number of decimal places, and cuts off extra digits
 * instead of rounding them.
 */
package com.getkeepsafe.browser.billing.service

import android.support.annotation.Keep
import com.getkeepsafe.cashier.Product
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency

@Keep
data class VpnProduct(
    val product: Product
) {
    val price: String
        get() {
            val format = NumberFormat.getCurrencyInstance()
            val currency = Currency.getInstance(product.currencyCode())
            format.currency = currency
            format.maximumFractionDigits = currency.defaultFractionDigits
            format.roundingMode = RoundingMode.DOWN
            // microsPrice counts millionths of the currency unit, so 59990000 is shown as 59.99.
            return format.format(product.microsPrice() / 1000000.0)
        }

    val monthlyPrice: String
        get() {
            val format = NumberFormat.getCurrencyInstance()
            val currency = Currency.getInstance(product.currencyCode())
            format.currency = currency
            format.maximumFractionDigits = currency.defaultFractionDigits
            // With micros 59990000, integer division by 12 gives 4999166, which is 4.999166;
            // rounding DOWN to two digits shows 4.99.
            format.roundingMode = RoundingMode.DOWN
            // One twelfth of the price, divided in whole micros
            return format.format((product.microsPrice() / 12) / 1000000.0)
        }

}
