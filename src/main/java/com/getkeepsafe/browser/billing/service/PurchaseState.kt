/*
 * Holds the order id, SKU, verification state and a short receipt digest for one purchase, as a
 * value Gson can write and read under the JSON names set by the SerializedName annotations.
 * fromPurchaseItem builds one from a GooglePurchase plus a state the caller chooses, and
 * hashReceipt supplies the digest so the receipt itself is not kept. Every parameter has a
 * default, so Kotlin also generates a no-argument constructor on the JVM.
 */
package com.getkeepsafe.browser.billing.service

import android.support.annotation.Keep
import com.getkeepsafe.cashier.GooglePurchase
import com.google.gson.annotations.SerializedName
import org.apache.commons.codec.digest.DigestUtils

@Keep
data class PurchaseState(
    @field:SerializedName("order-id")
    val orderId: String = "",
    @field:SerializedName("sku")
    val sku: String = "",
    @field:SerializedName("state")
    val verificationState: PurchaseVerificationState = PurchaseVerificationState.NEEDS_VERIFICATION,
    @field:SerializedName("hash")
    val receiptHash: String = ""
) {

    companion object {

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
            val receiptBytes = receipt.toByteArray()
            // Kotlin's toByteArray encodes as UTF-8, and only the first 16 of the 40 SHA-1 hex
            // characters are kept, which is 64 bits.
            return DigestUtils.sha1Hex(receiptBytes).take(16)
        }
    }
}
