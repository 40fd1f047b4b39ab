package unnamed

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

val Application.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
