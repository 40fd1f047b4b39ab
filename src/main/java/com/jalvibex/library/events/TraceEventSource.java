/*
 * A source of keyed trace events that can also be paused and resumed.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface TraceEventSource extends EventSwitch {
	HashMap<String, TraceEvent> getTraceEvents();
}
