package unnamed

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One HTTP client for the app's own APIs, sending the app's version header, and the Retrofit
 * services of the accounts API (the same host as the account sync).
 */
class NetworkModule(appModule: AppModule) {
    private val application = appModule.application

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(VersionHeaderInterceptor("android", application.packageName,
                    application.packageManager.getPackageInfo(application.packageName, 0).versionCode))
            .build()

    private val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("https://accounts.example/")
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
    val paymentApi: PaymentApi = retrofit.create(PaymentApi::class.java)
}
