package unnamed

/**
 * map is null when an event carries no properties.
 */
interface EventCollector {
	/**
	 * Track a barebones event
	 */
	fun trackEvent(eventName: String, map: Map<String, Any?>?)

	/**
	 * Set a particular user property
	 */
	fun setUserProperty(key: String, value: Any)
}
