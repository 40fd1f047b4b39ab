/*
 * Sends a purchase's SKU and receipt through PaymentApi. Each response passes through
 * ResponseTransformers.successChecker() before it is emitted.
 */
package unnamed

import com.getkeepsafe.cashier.GooglePurchase
import io.reactivex.Observable
import retrofit2.Response

class PaymentServiceImpl constructor(
    private val paymentApi: PaymentApi
): PaymentService {

    override fun verifyPayment(item: GooglePurchase): Observable<Response<Void>> {
        return paymentApi.verifyPayment(
            productId = item.product().sku(),
            body = item.receipt())
            .map(ResponseTransformers.successChecker())
    }

}
