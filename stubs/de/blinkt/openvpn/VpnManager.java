// Stand-in for the OpenVPN for Android client's "stop the running VPN" call (no Maven artifact).
// Stops the stand-in OpenVpnService.
package de.blinkt.openvpn;

public class VpnManager {

    public static void stop() {
        OpenVpnService.setKeepRunning(false);
    }
}
