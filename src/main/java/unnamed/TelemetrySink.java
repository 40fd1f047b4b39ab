package unnamed;

import java.util.Map;

/**
 * A minimal interface for dispatching telemetry events
 */
public interface TelemetrySink {
    /**
     * Track an event in telemetry.
     */
    void track(String event, String category, Map<String, Object> properties);
}
