/*
 * Holds application-wide services and two private preference files, all created once from the
 * Application when the module is constructed.
 */
package unnamed

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import com.amplitude.api.DeviceInfo
import java.util.UUID

class AppModule(val application: Application) {
    val resources: Resources = application.resources
	val downloadManager: DownloadManager = application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val preferences: SharedPreferences = application
            .getSharedPreferences("com.getkeepsafe.browser_preferences", Context.MODE_PRIVATE)
    val purchasePreferences: SharedPreferences = application
            .getSharedPreferences("com.getkeepsafe.browser.purchase_states", Context.MODE_PRIVATE)

	/**
	 * On the first run a random UUID is generated and saved under "device_id". Every later
	 * construction reads that same value back, so the id stays the same across launches.
	 */
	val deviceId: String = if (preferences.contains("device_id")) {
		preferences.getString("device_id", "") as String
	} else {
		val freshId = UUID.randomUUID().toString()
		preferences.putValue("device_id", freshId)
		freshId
	}

	val deviceInfo: DeviceInfo = DeviceInfo(application)
}
