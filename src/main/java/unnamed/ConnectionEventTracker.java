/*
 * Turns VPN state snapshots into connection telemetry. onStateChanged routes each snapshot to a
 * handler that starts a new ConnectionEvent, marks the current one, or reports it through the
 * telemetry sink. Partial failures are copied into lastEvent and reported at once, except
 * reconnects, which like successes are reported only after a ping to the server returns a latency
 * or an error. Fail and cancel outcomes are reported on disconnect. Handlers that only update the
 * current attempt ignore snapshots while none is tracked.
 */
package unnamed;

import com.drariro.sdk.InternalState;
import com.drariro.sdk.api.GeoLocations;
import com.drariro.sdk.api.DrariRoConfiguration;

public class ConnectionEventTracker {
    private TelemetrySink analytics;
    private DrariRoConfiguration configuration;
    private ServerPinger serverPinger;

    /**
     * Snapshot of the most recent partial failure, so its report is unaffected by later marks on
     * currentEvent.
     */
    protected ConnectionEvent lastEvent;

    /**
     * The attempt being tracked; it is null before the first start and after a pause.
     */
    protected ConnectionEvent currentEvent;

    private final PreferencesStore settings;

    public ConnectionEventTracker(TelemetrySink analytics, DrariRoConfiguration configuration, ServerPinger serverPinger, PreferencesStore settings) {
        this.analytics = analytics;
        this.configuration = configuration;
        this.serverPinger = serverPinger;
        this.settings = settings;
    }

    /**
     * Snapshots with other states, and connecting or error sub-states not listed below, are
     * ignored.
     */
    public void onStateChanged(InternalState.StateSnapshot stateSnapshot) {
        if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_CONNECTING) {
            switch (stateSnapshot.connectingState) {
                case DISCOVERY_STARTED:
                    onDiscoveryStarted(stateSnapshot.initiationSource, getRegionCode());
                    break;
                case DISCOVERY_SUCCESS:
                    onDiscoverySucceeded();
                    break;
                case WAITING_FOR_SERVER_REPLY:
                    onServerReply(stateSnapshot.detail);
                    break;
                case RECONNECTING:
                    // Reconnect messages containing "init_instance" are skipped. A
                    // "connection-reset" message opens a fresh attempt instead of counting a
                    // partial failure on the current one.
                    if (stateSnapshot.message != null && stateSnapshot.message.contains("init_instance")) {
                        break;
                    }
                    if (stateSnapshot.message != null && stateSnapshot.message.contains("connection-reset")) {
                        onConnectionReset();
                    } else {
                        onReconnecting(stateSnapshot.message);
                    }
                    break;
            }
        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_CONNECTED) {
            onConnected();
        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_ERROR) {
            switch (stateSnapshot.error) {
                case DISCOVERY_FAILED:
                    onDiscoveryFailed(stateSnapshot.errorCode);
                    break;
                case AUTH_FAILED:
                    onAuthFailed();
                    break;
                case OPENVPN_CONFIG_FAILED:
                    onConfigFailed();
                    break;
            }
        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_DISCONNECTED) {
            onDisconnected(stateSnapshot.message);
        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_PREPARE_CANCELLED) {
            onPrepareFailed();

        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_RESUMING) {
            onNetworkResumed(getRegionCode());
        } else if (stateSnapshot.vpnState == InternalState.VpnStates.VPN_PAUSED) {
            onPaused();
        }
    }

    /**
     * The "auto" selection is reported as "optimized"; any other code passes through.
     */
    private String getRegionCode() {
        return configuration.getSelectedRegionCC().equals("auto") ? "optimized" : configuration.getSelectedRegionCC();
    }

    /**
     * The permissions partial failure is reported first. onDisconnected then marks the same event
     * "fail" and reports it again, so the final event carries partial_connection_failures of 1.
     */
    private void onPrepareFailed() {
        Logger.debug("Vpn Prepare failed");
        currentEvent = new ConnectionEvent(settings.nextTelemetryConnectionAttemptId());
        currentEvent.markPrepareFailed();
        lastEvent = currentEvent.copy();
        reportEvent(lastEvent);
        onDisconnected(null);
    }

    private void onDiscoveryStarted(InternalState.InitiationSources initiationSource, String regionCC) {
        Logger.debug("New connection attempt! Gathering info, Discovery started");
        // Each discovery start takes a new attempt id from settings and replaces any previous
        // event.
        currentEvent = new ConnectionEvent(settings.nextTelemetryConnectionAttemptId());
        currentEvent.markStarted(initiationSource, regionCC);
    }

    private void onDiscoverySucceeded() {
        Logger.debug("Discovery succeeded");
        if (currentEvent == null) {
            return;
        }

        currentEvent.markDiscoveryDone();
    }

    private void onDiscoveryFailed(int errorCode) {
        Logger.debug("Discovery failed");
        if (currentEvent == null) {
            return;
        }
        currentEvent.markDiscoveryFailed(errorCode);
        lastEvent = currentEvent.copy();
        reportEvent(lastEvent);
    }

    private void onConfigFailed() {
        Logger.debug("OpenVPN config failed");
        if (currentEvent == null) {
            return;
        }
        currentEvent.markConfigFailed();
        lastEvent = currentEvent.copy();
        reportEvent(lastEvent);
    }

    private void onServerReply(ServerInfo serverInfo) {
        Logger.debug("Got connecting server info: %s", serverInfo);
        if (currentEvent == null) {
            return;
        }
        String serverLocation = null;
        GeoLocations.GeoLocation serverGeo = configuration.getLastDiscovery().getLocationForIp(serverInfo.ip);
        if (serverGeo != null) {
            serverLocation = serverGeo.getCountryCode();
        }

        currentEvent.setServer(serverInfo, serverLocation);
    }

    private void onReconnecting(String message) {
        Logger.debug("Reconnecting: %s", message);
        if (currentEvent == null) {
            return;
        }
        currentEvent.markReconnecting(message);
        lastEvent = currentEvent.copy();
        // The ping runs against a second copy, so the serverPing set by the callback does not
        // touch lastEvent. The reconnect partial failure is reported only when the ping finishes.
        serverPinger.pingHost(lastEvent.serverIp, createCallback(lastEvent.copy()));
    }

    private void onAuthFailed() {
        Logger.debug("Auth failed");
        if (currentEvent == null) {
            return;
        }
        currentEvent.markAuthFailed();
        lastEvent = currentEvent.copy();
        reportEvent(lastEvent);
    }

    private void onConnected() {
        Logger.debug("Connection success! Reporting to Telemetry");
        if (currentEvent == null) {
            Logger.info("onVpnConnected: Connection Event is null! Not firing event.");
            return;
        }
        currentEvent.markSuccess();
        // The success event is reported from the ping callback, with server_ping set when the ping
        // succeeds.
        serverPinger.pingHost(currentEvent.serverIp, createCallback(currentEvent.copy()));
    }

    private void onDisconnected(String message) {
        Logger.debug("VPN disconnected!");
        if (currentEvent == null) {
            return;
        }
        // After a success the attempt stays in currentEvent; without this check, a later
        // disconnect would report the connected attempt as failed.
        if ("success".equals(currentEvent.result)) {
            Logger.debug("Ignoring disconnect event after success");
            return;
        }
        // Only the exact "user_cancelled" message turns the outcome into a cancel.
        if (message != null && "user_cancelled".equals(message)) {
            Logger.debug("User cancelled connection");
            currentEvent.markCancelled();
        } else {
            currentEvent.markFailed();
        }
        reportEvent(currentEvent);
    }

    private void onConnectionReset() {
        Logger.debug("Connection reset");
        currentEvent = new ConnectionEvent(settings.nextTelemetryConnectionAttemptId());
        currentEvent.markConnectionReset();
    }

    /**
     * Dropping the event makes later handlers ignore snapshots until discovery, a connection reset
     * or a network resume starts a new attempt.
     */
    private void onPaused() {
        Logger.debug("Vpn Paused, discarding tracking event: %s", currentEvent);
        currentEvent = null;
    }

    private void onNetworkResumed(String region) {
        Logger.debug("Network resumed");
        currentEvent = new ConnectionEvent(settings.nextTelemetryConnectionAttemptId());
        currentEvent.markNetworkChange(region);
    }


    //Reporting code
    private void reportEvent(ConnectionEvent event) {
        Logger.debug("Reporting event: %s", event);
        analytics.track(event.getEventName(), "connectivity", event.toMap());
    }

    /**
     * Both outcomes report the event, but only success adds the measured ping. On error serverPing
     * keeps its copied value, which stays -1 because the tracker never sets it on currentEvent.
     */
    private TrackingCallback createCallback(final ConnectionEvent lastEvent) {
        return new TrackingCallback(lastEvent) {
            @Override public void onSuccess(Long result) {
                event.serverPing = result;
                reportEvent(event);
            }

            @Override public void onError(ErrorStatus status) {
                reportEvent(event);
            }
        };
    }

    /**
     * Holds the event snapshot that the anonymous callbacks fill in and report.
     */
    public static abstract class TrackingCallback implements ResultCallback<Long> {
        protected ConnectionEvent event;
        TrackingCallback(ConnectionEvent event) {
            this.event = event;
        }
    }
}
