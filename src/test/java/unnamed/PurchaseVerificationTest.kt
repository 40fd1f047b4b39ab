/*
 * Tests how `PurchaseManager.verifyPurchase` turns the server's HTTP status into a
 * `PurchaseVerificationState`, and which results it stores. The `PaymentApi` here answers with the
 * current `status` and counts its calls, so the test can set the next answer and see whether the
 * server was asked. It checks that 400 gives `INVALID`, 409 and 422 give `MALFORMED`, 500 gives
 * `NEEDS_VERIFICATION`, and that none of these is stored. Only `VALID` from 200 is saved in
 * preferences under the product's sku. Once the account record holds an extra value, the stored
 * `VALID` is returned without a call, while a new receipt is still checked.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState.INVALID
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState.MALFORMED
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState.NEEDS_VERIFICATION
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState.VALID
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.GooglePurchase
import com.google.gson.Gson
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseVerificationTest {
    /**
     * The HTTP status for the next verification; 200 means success, and any other value becomes an
     * error response.
     */
    private var status = 200
    /**
     * Counts requests, to show whether a result came from storage or from the server.
     */
    private var calls = 0
    private val api = object : PaymentApi {
        override fun verifyPayment(productId: String, body: String, provider: String): Observable<Response<Void>> {
            calls++
            return Observable.just(if (status == 200) Response.success(null)
                else Response.error(status, ResponseBody.create(MediaType.parse("text/plain"), "")))
        }
    }

    @Test
    fun serverStatusGivesTheStateAndOnlyValidIsKept() {
        val app = RuntimeEnvironment.getApplication()
        // The same preferences object is handed to the manager and inspected by the assertions.
        val prefs = app.getSharedPreferences("com.getkeepsafe.browser.purchase_states", Context.MODE_PRIVATE)
        val manifests = VpnAccountManager(ManifestProviderImpl(app, OkHttpClient(), "d"), OkHttpClient())
        val product = DefaultSubscriptions.monthly.product
        val manager = PurchaseManager(prefs, Cashier(product), PaymentServiceImpl(api), manifests, Gson(), Analytics())
        val purchase = GooglePurchase(product, "order-1", "receipt-1")

        // Sets the server's answer, then blocks until the manager reports the state.
        fun verify(answer: Int): PurchaseVerificationState {
            status = answer
            return manager.verifyPurchase(purchase).blockingGet()
        }
        assertEquals(INVALID, verify(400))
        assertEquals(MALFORMED, verify(409))
        assertEquals(MALFORMED, verify(422))
        assertEquals(NEEDS_VERIFICATION, verify(500))
        // After four answers that were not 200, nothing has been stored.
        assertTrue(prefs.all.isEmpty())
        assertEquals(VALID, verify(200))
        // The stored entry is keyed by sku, and its text includes the order id.
        assertTrue(prefs.getString(product.sku(), "")!!.contains("order-1"))

        // a known expiration lets the stored VALID stand without asking the server
        manifests.accountManifest().accountRecord.applyValues(mapOf(22L to 4_000_000_000L))
        // Resets the counter so the next checks count only new requests.
        calls = 0
        // The server would answer 400, yet the stored `VALID` is returned and no request is made.
        assertEquals(VALID, verify(400))
        assertEquals(0, calls)
        // another receipt is checked again
        assertEquals(INVALID, manager.verifyPurchase(GooglePurchase(product, "order-2", "receipt-2")).blockingGet())
        // Exactly one request was made, for the new receipt that had no stored result.
        assertEquals(1, calls)
    }
}
