/*
 * Retrofit converter factory that returns the byte-array converters for every request body and
 * response, whatever type is declared. Any service built with it sends and receives raw bytes.
 */
package unnamed

import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class ByteArrayConverterFactory : Converter.Factory() {
    /**
     * The type and annotations are not inspected, so this converter is used for every return type,
     * and the request converter for every body parameter.
     */
    override fun responseBodyConverter(type: Type,
                                       annotations: Array<Annotation>,
                                       retrofit: Retrofit)
                                       = ByteArrayResponseBodyConverter

    override fun requestBodyConverter(type: Type,
                                      parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>,
                                      retrofit: Retrofit)
                                      = ByteArrayRequestBodyConverter
}
