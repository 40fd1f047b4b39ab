package com.jalvibex.library.network.data;

import java.util.Iterator;
import java.util.Map;

/**
 * A value with the time it was stored, so stale entries of a map can be dropped.
 */
public class ObjectWithTimestamp<T> {
    public final long timestamp;
    public final T value;

    public ObjectWithTimestamp(long timestamp, T value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    /**
     * Removes the entries older than maxAgeMs.
     */
    public static <K, V> void removeOldValuesFromMap(Map<K, ObjectWithTimestamp<V>> map, long maxAgeMs) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<K, ObjectWithTimestamp<V>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().timestamp > maxAgeMs) {
                it.remove();
            }
        }
    }
}
