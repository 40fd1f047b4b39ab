package unnamed;

/**
 * Listens to VPN state changes
 */
public interface VpnStateListener {

    /**
     * Each implementer receives the connecting, connected and disconnected transitions.
     */
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
