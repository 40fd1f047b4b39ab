/*
 * Forwards analytics events and user properties to an AmplitudeClient, turning them into JSON
 * first. A conversion failure is logged and swallowed rather than passed to the caller.
 */
package unnamed

import com.amplitude.api.AmplitudeClient
import org.json.JSONException
import org.json.JSONObject

class AmplitudeCollector constructor(private val client: AmplitudeClient) : EventCollector {
	override fun trackEvent(eventName: String, map: Map<String, Any?>?) {
		val eventProps = try {
			// A null or empty map sends the event with null properties, so trackEvent("X",
			// emptyMap()) logs X with no properties.
			if (map != null && !map.isEmpty()) {
				JSONObject(map)
			} else {
				null
			}
		} catch (e: RuntimeException) {
			if (Logger.level() > 0) {
				Logger.warn(e, "Could not convert properties to JSON: props=$map")
			}
			// The event is still logged, just without properties.
			null
		}

		client.logEvent(eventName, eventProps)
	}

	override fun setUserProperty(key: String, value: Any) {
		// Each call wraps a single key-value pair in its own object. A JSONException from put
		// skips the setUserProperties call entirely.
		val userProperty = JSONObject()
		try {
			userProperty.put(key, value)
			client.setUserProperties(userProperty)
		} catch (e: JSONException) {
			if (Logger.level() > 0) {
				Logger.warn(e, "Could not convert the user property to json: prop=$key, value=$value")
			}
		}
	}

	companion object
}
