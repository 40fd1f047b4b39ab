/*
 * Contract for sending a Google purchase off for verification.
 */
package unnamed

import com.getkeepsafe.cashier.GooglePurchase
import io.reactivex.Observable
import retrofit2.Response

interface PaymentService {
    fun verifyPayment(purchase: GooglePurchase): Observable<Response<Void>>
}
