package unnamed

import io.reactivex.Flowable
import retrofit2.Response

class PaymentServiceImpl constructor(
    private val paymentApi: PaymentApi
): PaymentService {

    /**
     * Sends the SKU with the receipt, and passes every response through successChecker before the
     * caller sees it.
     */
    override fun verifyPayment(item: GooglePurchase): Flowable<Response<Void>> {
        return paymentApi.verifyPayment(
            productId = item.product.sku(),
            data = item.receipt())
            .map(ResponseTransformers.successChecker())
    }

}
