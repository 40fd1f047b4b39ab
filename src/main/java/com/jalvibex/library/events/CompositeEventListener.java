/*
 * Fans each event out to a list of listeners, copied at construction, in list order; the
 * no-argument form holds none, so its events go nowhere.
 */
package com.jalvibex.library.events;

import java.util.ArrayList;
import java.util.List;

public class CompositeEventListener implements EventListener {

    private final List<EventListener> listeners = new ArrayList<>();

    public CompositeEventListener() {}

    public CompositeEventListener(List<EventListener> listeners) {
        this.listeners.addAll(listeners);
    }

    @Override
    public void onEvent(String timelineName, Object value) {
        for (EventListener listener : listeners) {
            listener.onEvent(timelineName, value);
        }
    }
}
