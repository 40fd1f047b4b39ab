/*
 * Static helpers for VPN shutdown: shutdownVpn clears the stored connected flag and the stop
 * request, stops the VPN manager, then turns off connect permission and service keep-running.
 */
package unnamed;

import de.blinkt.openvpn.OpenVPN;
import de.blinkt.openvpn.OpenVpnService;
import de.blinkt.openvpn.VpnManager;

/**
 * Simple helper class to be used for VPN calls
 */
public class VpnStateController {

    private static boolean requestedStop = false;

    public static void resetState() {
        DependencyContainer.getInstance().getPreferences().setConnected(false);
        setStopRequested(false);
    }

    /**
     * Stops the VPN services
     */
    private static void stopVpnServices() {
        // With connects disallowed and keep-running off, the service is not kept up after the
        // manager stops.
        OpenVPN.setConnectAllowed(false);
        OpenVpnService.setKeepRunning(false);
        ApiClient.requestUnblocking();
    }

    public static void shutdownVpn() {
        resetState();
        VpnManager.stop();
        stopVpnServices();
    }

    public static void setStopRequested(boolean requestedStop) {
        VpnStateController.requestedStop = requestedStop;
    }
}
