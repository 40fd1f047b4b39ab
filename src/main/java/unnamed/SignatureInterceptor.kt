/*
 * OkHttp interceptor that signs each request with the RequestSigner and sets a Date header
 * formatted from the same timestamp. Requests that already have a Signature or Authorization
 * header are sent unchanged.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

class SignatureInterceptor(
        private val signer: RequestSigner,
        private val signatureOnly: Boolean = false) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Requests that already carry credentials are passed through unchanged
        if (original.header("Signature") != null || original.header("Authorization") != null) {
            return chain.proceed(original)
        }

        val path = original.url().encodedPath()
        // This is lazy, so the token provider is called only when signatureOnly is false.
        val authToken by lazy(LazyThreadSafetyMode.NONE) { signer.authTokenProvider() }
        val time = System.currentTimeMillis()
        val signature = signer.buildSignature(original.method(), time, path, !signatureOnly)

        val requestBuilder = original.newBuilder()
                .header("Date", RequestSigner.formatHttpDate(time))

        // A non-empty token gives an Authorization header of token, colon, signature. Otherwise
        // the signature goes in a Signature header. In signatureOnly mode the token is left out of
        // the signed string; a null or empty token signs an empty line either way.
        if (!signatureOnly) {
            if (!authToken.isNullOrEmpty()) {
                requestBuilder.header("Authorization", "$authToken:$signature")
            } else {
                requestBuilder.header("Signature", signature)
            }
        } else {
            requestBuilder.header("Signature", signature)
        }

        return chain.proceed(requestBuilder.build())
    }
}
