package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Gives the current value of every system trace, keyed by trace name.
 */
public interface TraceEventsProvider {
    HashMap<String, TraceEvent> collectTraceEvents();
}
