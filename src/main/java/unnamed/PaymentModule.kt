package unnamed

import com.getkeepsafe.cashier.Cashier
import com.google.gson.Gson

/**
 * The app-store billing client and the Gson that stores purchase states.
 */
class PaymentModule(appModule: AppModule) {
    val cashier: Cashier = Cashier(DefaultSubscriptions.monthly.product, DefaultSubscriptions.yearly.product,
            DefaultSubscriptions.lifetime.product)
    val gson: Gson = Gson()
}
