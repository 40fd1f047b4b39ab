package com.jalvibex.library.events;

/**
 * Told of trace changes by the event logger, as a component name and its new value.
 */
public interface EventListener {
    void onEvent(String name, Object value);
}
