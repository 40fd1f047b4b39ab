/*
 * Lists the outcomes of verifying a purchase, each with a fixed integer code.
 */
package com.getkeepsafe.browser.billing.service

import android.support.annotation.Keep

@Keep
enum class PurchaseVerificationState(val code: Int) {
    NEEDS_VERIFICATION(0),
    INVALID(1),
    VALID(2),
    MALFORMED(3)
}
