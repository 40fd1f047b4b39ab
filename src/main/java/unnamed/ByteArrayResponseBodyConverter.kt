/*
 * Reads an entire OkHttp response body into memory as a byte array.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Converter

object ByteArrayResponseBodyConverter : Converter<ResponseBody,ByteArray> {
    override fun convert(value: ResponseBody) = toBytes(value)

    fun toBytes(body: ResponseBody) = body.bytes()
}
