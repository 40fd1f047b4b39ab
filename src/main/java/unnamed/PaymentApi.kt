/*
 * Retrofit endpoint that PUTs a purchase payload for server verification, passing product and
 * provider as query parameters.
 */
package unnamed

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Query

interface PaymentApi {

    @PUT("/v1/payments/")
    fun verifyPayment(
        @Query("product_id") productId: String,
        @Body body: String,
        @Query("provider") provider: String = "google"
    ): Observable<Response<Void>>

}
