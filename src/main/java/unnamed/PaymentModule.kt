package unnamed

import com.google.gson.Gson

/**
 * The app-store billing client and the Gson that stores purchase states.
 */
class PaymentModule(appModule: AppModule) {
    val cashier: Cashier = Cashier.forVendor(appModule.application)
    val gson: Gson = Gson()
}
