/*
 * Declares the Retrofit account endpoints for sign-up and email login. Every argument is sent as a
 * URL query parameter. Each call returns an RxJava Observable that wraps the raw Retrofit
 * Response, so checking the HTTP status is left to the caller.
 */
package unnamed

import com.getkeepsafe.browser.account.network.LoginResponse
import com.getkeepsafe.browser.account.network.SignupResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface AccountApi {
	/**
	 * Sign up
	 */
	@POST("/v1/signup/")
	fun signup(@Query("app") app: String,
			   @Query("key") publicKey: String,
			   @Query("device") deviceId: String,
			   @Query("email") email: String,
			   @Query("bundle") bundleId: String,
			   @Query("description") description: String,
			   @Query("lang") lang: String,
			   @Query("force") force: Boolean?,
			   @Query("countryCode") countryCode: String,
			   @Query("os") os: String,
			   @Query("app_type") apptype: Int): Observable<Response<SignupResponse>>

	/**
	 * The body type is Void, so only the response status carries meaning here. The PUT to the same
	 * path below sends the code and gets back a LoginResponse, whose token the service stores.
	 */
	@POST("/v1/login/")
	fun requestAccess(@Query("app") applicationId: String,
					  @Query("key") publicKey: String,
					  @Query("device") deviceId: String,
					  @Query("email") email: String,
					  @Query("bundle") bundleId: String,
					  @Query("description") description: String,
					  @Query("lang") deviceLanguage: String,
					  @Query("os") os: String,
					  @Query("app_type") apptype: Int): Observable<Response<Void>>

	@PUT("/v1/login/")
	fun login(@Query("app") applicationId: String,
			  @Query("code") code: String,
			  @Query("app_type") apptype: Int): Observable<Response<LoginResponse>>
}
