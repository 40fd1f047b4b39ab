package unnamed

import io.reactivex.Flowable
import retrofit2.Response

/**
 * Returns the raw HTTP response so callers can branch on its status code.
 */
interface PaymentService {
    fun verifyPayment(purchase: GooglePurchase): Flowable<Response<Void>>
}
