package unnamed;

import android.util.Log;

import java.util.Map;

/**
 * Swallows telemetry events when telemetry is disabled
 */
public class NoOpTelemetrySink implements TelemetrySink{
    @Override
    public void track(String event, String category, Map<String, Object> properties) {
        //intentionally blank
    }

    /**
     * The warning is logged once when the sink is created, not for each dropped event.
     */
    public NoOpTelemetrySink() {
        Log.w("DrariRoTelemetry","Telemetry is disabled, to enable: please initialize DrariRoSdk with enableTelemetry set to true");
    }
}
