/*
 * Turns a byte array into an OkHttp request body whose media type is application/octet-stream.
 */
package unnamed

import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

object ByteArrayRequestBodyConverter : Converter<ByteArray, RequestBody> {
    override fun convert(value: ByteArray)
            = toRequestBody(value)

    fun toRequestBody(bytes: ByteArray)
            = RequestBody.create(MediaType.parse("application/octet-stream"), bytes)
}
