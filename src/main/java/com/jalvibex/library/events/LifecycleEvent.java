/*
 * Names lifecycle and app-state events, and builds GeneralEvent records that carry that name, a
 * timestamp and parameters.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum LifecycleEvent {
	ActivityCreated,
	ActivityStarted,
	ActivityResumed,
	ActivityPaused,
	ActivityStopped,
	ActivityDestroyed,
	ActivitySaveInstanceState,
	UIApplicationDidEnterBackgroundNotification,
	UIApplicationDidBecomeActiveNotification,
	UIApplicationStatusBarOrientationUserInfoKey,
	UIApplicationDidReceiveMemoryWarningNotification,
	UIApplicationSignificantTimeChangeNotification;


	/**
	 * The event name is the constant's name; params holds the activity's local class name under
	 * "name".
	 */
	public GeneralEvent createEvent(String localClassName, long currentTimeMillis) {
		GeneralEvent event = new GeneralEvent(currentTimeMillis).withName(this.toString());
		event.params = new HashMap<>();
		event.params.put("name", localClassName);
		return event;
	}

	/**
	 * Stores both orientations' numeric codes under "prev" and "current"; a null orientation
	 * throws NullPointerException.
	 */
	public GeneralEvent createOrientationEvent(DeviceOrientation prev, DeviceOrientation current, long currentTimeMillis) {
		GeneralEvent event = new GeneralEvent(currentTimeMillis).withName(this.toString());
		event.params = new HashMap<>(2);
		event.params.put("prev", prev.getValue());
		event.params.put("current", current.getValue());
		return event;
	}
}
