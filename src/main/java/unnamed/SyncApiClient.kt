/*
 * Wraps a Retrofit service for uploading user logs. It copies the given OkHttp client, adds the
 * version-header and signing interceptors, and uses the byte-array converters so bodies and
 * responses travel as raw bytes.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

open class SyncApiClient(client: OkHttpClient, signer: RequestSigner, baseSyncIrl: String) {
    /**
     * newBuilder leaves the caller's client unchanged while keeping its settings. Interceptors run
     * in the order added: the version header is set first, then the request is signed.
     */
    private val endpoints: Endpoints = client
            .newBuilder()
            .addInterceptor(VersionHeaderInterceptor("android", "com.getkeepsafe.browser", 10403))
            .addInterceptor(SignatureInterceptor(signer))
            .build()
            .let {
                Retrofit
                        .Builder()
                        .baseUrl(baseSyncIrl)
                        .client(it)
                        .addConverterFactory(ByteArrayConverterFactory())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()
            }
            .create(Endpoints::class.java)

    /**
     * The manifest version goes in the X-Manifest-Version header. Wrapping the result in Response
     * lets callers read status codes instead of getting an error for non-2xx replies.
     */
    fun sendUserLog(body: ByteArray, manifestVersion: Long): Observable<Response<ByteArray>> {
        return endpoints.postUserLog(body, manifestVersion)
    }

    private interface Endpoints {
        /**
         * The leading slash makes the path resolve from the host root, ignoring any path in the
         * base URL.
         */
        @POST("/userlog/")
        fun postUserLog(@Body body: ByteArray,
                        @Header("X-Manifest-Version") manifestVersion: Long): Observable<Response<ByteArray>>
    }
}
