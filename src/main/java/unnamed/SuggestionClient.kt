/*
 * Fetches search-query suggestions over HTTP with Retrofit and turns the response body into a list
 * of strings with its own converter. fetchSuggestions runs the request on the IO scheduler,
 * delivers the result on the main thread, and turns both a missing body and a failure into an
 * empty list. As a result, the returned Single never signals an error.
 */
package unnamed

import android.util.JsonReader
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.StringReader
import java.lang.reflect.Type

object SuggestionClient {
    /**
     * Built once, when the object is first used; changing suggest.url after that has no effect.
     */
    private val api: GoogleApi = Retrofit.Builder()
            // The setting suggest.url points the client at another server, such as a stand-in.
            .baseUrl(System.getProperty("suggest.url", "https://suggestqueries.google.com/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(SuggestionConverterFactory)
            .build()
            .create(GoogleApi::class.java)

    interface GoogleApi {
        // The client parameter defaults to a fixed value, so callers pass only the query.
        @GET("complete/search")
        fun getSuggestions(@Query("q") query: String, @Query("client") client: String = "firefox"): Observable<Response<List<String>>>
    }

    fun fetchSuggestions(query: String): Single<List<String>> {
        return Single.create { emitter ->
            emitter.setDisposable(api.getSuggestions(query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        val responseList = response.body()
                        // Retrofit's body() is null for a response that is not successful, and
                        // that case is logged and given as an empty list.
                        if (responseList != null) {
                            emitter.onSuccess(responseList)
                        } else {
                            if (Logger.treeCount() > 0) {
                                Logger.error(null, "Error getting suggestions")
                            }
                            emitter.onSuccess(emptyList())
                        }
                    }, {
                        if (Logger.treeCount() > 0) {
                            Logger.error(it, "Error getting suggestions")
                        }
                        emitter.onSuccess(emptyList())
                    }))
        }
    }

    object SuggestionConverterFactory : Converter.Factory() {
        /**
         * Returns the suggestion converter for every requested type, so every response body of
         * this API goes through it.
         */
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
            return SuggestionConverter
        }
    }

    object SuggestionConverter : Converter<ResponseBody, List<String>> {
        // Response body is a JSON array: [query, [suggestion, ...], ...]
        override fun convert(value: ResponseBody?): List<String> {
            if (value == null) {
                return emptyList()
            }

            val suggestions = mutableListOf<String>()

            value.charStream().run {
                // Reads the whole body into memory before parsing.
                val jsonReader = JsonReader(StringReader(readText()))
                jsonReader.beginArray()
                // Skips the first element, the echoed query, so only the second array is
                // collected.
                jsonReader.nextString()
                jsonReader.beginArray()

                // Each element of the inner array must be a string, because nextString fails on
                // anything else; that failure reaches fetchSuggestions' error handler, which
                // returns an empty list.
                while (jsonReader.hasNext()) {
                    suggestions.add(jsonReader.nextString())
                }

                jsonReader.endArray()
                jsonReader.endArray()
                jsonReader.close()
            }
            return suggestions
        }
    }
}
