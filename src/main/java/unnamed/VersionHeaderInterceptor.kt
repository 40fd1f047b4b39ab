/*
 * Stamps each request with an x-ks-version header, leaving a request that already has one
 * untouched.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

class VersionHeaderInterceptor(private val version: String) : Interceptor {
    constructor(platform: String, packageName: String, buildVersion: Int)
            : this(formatVersion(platform, packageName, buildVersion))

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        return if ("x-ks-version" in original.headers().names()) {
            chain.proceed(original)
        } else {
            val request = original.newBuilder()
                    .header("x-ks-version", version)
                    .build()
            chain.proceed(request)
        }
    }

    companion object {
        /**
         * Joins the parts with slashes. For example, "android", "pkg" and 7 give android/pkg/7.
         */
        fun formatVersion(platform: String, packageName: String, buildVersion: Int) =
                "$platform/$packageName/$buildVersion"
    }
}
