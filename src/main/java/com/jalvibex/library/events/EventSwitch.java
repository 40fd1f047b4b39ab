/*
 * Switches event recording off with pause and back on with resume.
 */
package com.jalvibex.library.events;

public interface EventSwitch {
	void pause();
	void resume();
}
