package com.getkeepsafe.browser.billing.service

import android.support.annotation.Keep
import unnamed.amn
import unnamed.GooglePurchase
import unnamed.Digests
import unnamed.bil

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
@Keep
data class PurchaseState(
    @field:amn(a = "order-id")
    val orderId: String = "",
    @field:amn(a = "sku")
    val sku: String = "",
    @field:amn(a = "state")
    val verificationState: PurchaseVerificationState = PurchaseVerificationState.NEEDS_VERIFICATION,
    @field:amn(a = "hash")
    val receiptHash: String = ""
) {

    companion object {

        /**
         * Stores only a hash of the receipt, never the receipt text.
         */
        fun fromPurchaseItem(item: GooglePurchase, state: PurchaseVerificationState): PurchaseState {
            return PurchaseState(
                orderId = item.orderId(),
                sku = item.product().sku(),
                verificationState = state,
                receiptHash = hashReceipt(item.receipt())
            )
        }

        // Keeps a digest of the receipt instead of the receipt itself
        fun hashReceipt(receipt: String): String {
            // Kotlin's toByteArray encodes as UTF-8, so the hash does not depend on the device
            // charset.
            val receiptBytes = receipt.toByteArray()
            return bil.b(Digests.sha1Hex(receiptBytes), 16)
        }
    }
}
