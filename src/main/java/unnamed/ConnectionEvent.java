/*
 * Records one VPN connection attempt for telemetry: timestamps from the monotonic elapsed-realtime
 * clock, the chosen server, the regions and the failure details. The mark methods are called as
 * the attempt moves through discovery, server reply, setbacks and its outcome, and each records at
 * least one timestamp that later feeds the durations. A result of "partial_failure" marks a
 * setback inside a running attempt, while "success", "fail" and "cancel" are outcomes. toMap and
 * getEventName both read result to shape the telemetry, and copy takes a snapshot so that later
 * marks do not alter an event already handed off.
 */
package unnamed;

import android.os.SystemClock;

import com.drariro.sdk.InternalState;

import java.util.HashMap;
import java.util.Locale;

class ConnectionEvent {
    InternalState.InitiationSources initiationSource;
    String serverIp;
    String serverProtocol;
    String result;
    String selectedRegion;
    String discoveryRegion;
    String failureReason;

    int errorCode;
    int serverPort;
    int partialFailures;
    int connectionAttemptId;

    /**
     * -1 means no ping was measured, and toMap then leaves server_ping out.
     */
    long serverPing = -1;
    long startTime;
    long endTime;
    long lastStepTime;
    long failTime;
    long discoveryEndTime;

    public ConnectionEvent(int connectionAttemptId) {
        this.connectionAttemptId = connectionAttemptId;
    }


    /**
     * Used when VPN preparation was cancelled before any attempt started, so it also fills in the
     * start fields that markStarted would otherwise set, and it counts the first partial failure.
     */
    void markPrepareFailed() {
        initiationSource = InternalState.InitiationSources.UI;
        startTime = SystemClock.elapsedRealtime();
        result = "partial_failure";
        failureReason = "permissions_error";
        partialFailures += 1;
        lastStepTime = SystemClock.elapsedRealtime();
        failTime = SystemClock.elapsedRealtime();
    }

    void markStarted(InternalState.InitiationSources initiationSource, String selectedRegion) {
        this.initiationSource = initiationSource;
        this.selectedRegion = selectedRegion;
        startTime = SystemClock.elapsedRealtime();
        lastStepTime = SystemClock.elapsedRealtime();
    }

    void markDiscoveryDone() {
        discoveryEndTime = SystemClock.elapsedRealtime();
    }

    /**
     * A non-zero errorCode is later sent as error_code. Setting discoveryEndTime here as well lets
     * discovery_time be reported for a failed discovery.
     */
    void markDiscoveryFailed(int errorCode) {
        result = "partial_failure";
        failureReason = "discovery_fail";
        partialFailures += 1;
        this.errorCode = errorCode;
        discoveryEndTime = SystemClock.elapsedRealtime();
        failTime = SystemClock.elapsedRealtime();
    }

    void markConfigFailed() {
        result = "partial_failure";
        failureReason = "openvpn_configuration_fail";
        partialFailures += 1;
        failTime = SystemClock.elapsedRealtime();
    }

    void setServer(ServerInfo serverInfo, String serverLocation) {
        serverIp = serverInfo.ip;
        serverPort = serverInfo.port;
        serverProtocol = serverInfo.protocol;
        discoveryRegion = serverLocation;
        lastStepTime = SystemClock.elapsedRealtime();
    }

    void markAuthFailed() {
        result = "partial_failure";
        failureReason = "auth_fail";
        partialFailures += 1;
        failTime = SystemClock.elapsedRealtime();
    }
    /**
     * A null message leaves any earlier failureReason in place. Known timeout and unreachable
     * markers map to short reasons, and any other text is kept verbatim; for example, a message
     * containing "server_poll" gives "timeout".
     */
    void markReconnecting(String message) {
        result = "partial_failure";
        if (message != null) {
            if (message.contains("ping-restart") || message.contains("server_poll")) { //Timeout
                failureReason = "timeout";
            } else if (message.contains("network-unreachable")) {
                failureReason = "network_unreachable";
            } else {
                failureReason = message;
            }
        }
        partialFailures += 1;
        failTime = SystemClock.elapsedRealtime();
    }

    void markSuccess() {
        result = "success";
        endTime = SystemClock.elapsedRealtime();
    }

    void markFailed() {
        result = "fail";
        endTime = SystemClock.elapsedRealtime();
    }

    void markCancelled() {
        result = "cancel";
        endTime = SystemClock.elapsedRealtime();
    }

    public void markConnectionReset() {
        initiationSource = InternalState.InitiationSources.CONNECTION_RESET;
        startTime = SystemClock.elapsedRealtime();
        lastStepTime = SystemClock.elapsedRealtime();
    }

    public void markNetworkChange(String selectedRegion) {
        initiationSource = InternalState.InitiationSources.NETWORK_CHANGE;
        this.selectedRegion = selectedRegion;
        startTime = SystemClock.elapsedRealtime();
        lastStepTime = SystemClock.elapsedRealtime();
    }

    public String getEventName() {
        return "partial_failure".equals(result) ?
                "partial_connection_fail"
                : "connection_attempt";
    }

    /**
     * Partial failures omit result, because getEventName already sets them apart, and carry
     * failure_reason plus error_code when it is non-zero. Other results carry result and the
     * running partial_connection_failures count instead.
     */
    HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        if (!"partial_failure".equals(result)) {
            map.put("result", result);
        }
        map.put("connection_attempt_id", connectionAttemptId);

        if (initiationSource != null) {
            map.put("initiation_source", initiationSource.name().toLowerCase(Locale.ROOT));
        }
        // Server details are left out of a final failure event.
        if (!"fail".equals(result)) {
            if (serverIp != null && serverPort != -1 && serverProtocol != null){
                map.put("server_ip", serverIp);
                map.put("server_port", serverPort);
                map.put("server_protocol", serverProtocol);
            }
        }
        if (serverPing != -1) {
            map.put("server_ping", serverPing);
        }
        map.put("time_to_event", getTimeToEvent());

        if (selectedRegion != null) {
            map.put("selected_region", selectedRegion);
        }

        if (discoveryRegion != null) {
            map.put("discovery_region", discoveryRegion);
        }

        // discoveryEndTime stays 0 when discovery never finished, which makes the difference
        // negative so the key is skipped. For example, a start at 5000 and a discovery end at 5600
        // give 600.
        if (getDiscoveryTime() > 0) {
            map.put("discovery_time", getDiscoveryTime());
        }

        if ("partial_failure".equals(result)) {
            map.put("failure_reason", failureReason);
            if (errorCode != 0) {
                map.put("error_code", errorCode);
            }
        } else {
            map.put("partial_connection_failures", partialFailures);
        }

        return map;
    }

    private long getDiscoveryTime() {
        return discoveryEndTime - startTime;
    }

    /**
     * For a partial failure it measures from the last step to the failure: a server set at 1000
     * and an auth failure at 1800 give 800. For outcomes it spans start to end.
     */
    private long getTimeToEvent() {
        if ("partial_failure".equals(result)) {
            return failTime - lastStepTime;
        }
        return endTime - startTime;
    }

    /**
     * Every field is carried over, so the copy can be reported or given a ping result while the
     * tracker keeps marking the original.
     */
    protected ConnectionEvent copy() {
        ConnectionEvent copy = new ConnectionEvent(connectionAttemptId);
        copy.result = result;
        copy.initiationSource = initiationSource;
        copy.serverIp = serverIp;
        copy.serverPort = serverPort;
        copy.serverProtocol = serverProtocol;
        copy.serverPing = serverPing;
        copy.selectedRegion = selectedRegion;
        copy.discoveryRegion = discoveryRegion;
        copy.partialFailures = partialFailures;
        copy.startTime = startTime;
        copy.endTime = endTime;
        copy.lastStepTime = lastStepTime;
        copy.failTime = failTime;
        copy.discoveryEndTime = discoveryEndTime;
        copy.failureReason = failureReason;
        copy.errorCode = errorCode;
        return copy;
    }

    @Override
    public String toString() {
        return this.toMap().toString();
    }
}
