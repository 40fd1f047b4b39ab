package unnamed

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One HTTP client for the app's own APIs, sending the app's version header, and the Retrofit
 * services of the accounts API (the same host as the account sync). The system property
 * accounts.url (e.g. http://127.0.0.1:8080) points the accounts API, the sync and its websocket at
 * another server.
 */
class NetworkModule(appModule: AppModule) {
    private val application = appModule.application

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(VersionHeaderInterceptor("android", application.packageName,
                    application.packageManager.getPackageInfo(application.packageName, 0).versionCode))
            .build()

    private val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("accounts.url", "https://accounts.example") + "/")
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
    val paymentApi: PaymentApi = retrofit.create(PaymentApi::class.java)
}
