/*
 * Fans each event and user property out to every collector given at construction, in order. The
 * call is logged first only when Logger.level() is above zero.
 */
package unnamed

class Analytics constructor(private vararg val collectors: EventCollector) {
	fun trackEvent(eventName: String, vararg props: Pair<String, Any?>) {
		// No pairs means null properties rather than an empty map. With duplicate keys, mapOf
		// keeps the last pair.
		val eventProps = if (props.isEmpty()) {
			null
		} else {
			mapOf(*props)
		}

		trackEvent(eventName, eventProps)
	}

	fun trackEvent(eventName: String, map: Map<String, Any?>?) {
		if (Logger.level() > 0) {
			Logger.log(null, "Tracked event: $eventName with properties $map")
		}

		collectors.forEach { it.trackEvent(eventName, map) }
	}

	fun setUserProperty(key: String, value: Any) {
		if (Logger.level() > 0) {
			Logger.log(null, "add user property: key=$key value=$value")
		}

		collectors.forEach { it.setUserProperty(key, value) }
	}
}
