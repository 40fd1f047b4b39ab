/*
 * Builds the Analytics instance from one AmplitudeCollector whose client is initialized with the
 * application, with foreground tracking enabled and client logging turned off.
 */
package unnamed

import android.util.Log
import com.amplitude.api.AmplitudeClient

class AnalyticsModule constructor(appModule: AppModule) {
	val analytics: Analytics = Analytics(
			AmplitudeCollector(
					AmplitudeClient()
							.initialize(appModule.application, "YOUR_AMPLITUDE_API_KEY")
							.enableForegroundTracking(appModule.application)
							.enableLogging(false)
							.setLogLevel(Log.INFO)
			)
	)
}
