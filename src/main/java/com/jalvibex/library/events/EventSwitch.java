package com.jalvibex.library.events;

/**
 * Turns lifecycle event recording off and back on.
 */
public interface EventSwitch {
	void disableEvents();
	void enableEvents();
}
