package unnamed

import com.getkeepsafe.browser.common.network.ApiException
import io.reactivex.functions.Function
import retrofit2.Response

object ResponseTransformers {
    /**
     * Passes a successful (2xx) response on and throws [ApiException] with its status for any
     * other.
     */
    fun <T> successChecker(): Function<Response<T>, Response<T>> = Function { response ->
        if (!response.isSuccessful) {
            throw ApiException(response.code(), response.message())
        }
        response
    }
}
