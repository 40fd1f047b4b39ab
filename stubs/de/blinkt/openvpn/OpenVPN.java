// Stand-in for the status hub of the OpenVPN for Android client library (de.blinkt.openvpn,
// GPL, source only, no Maven artifact): holds the connection level and tells the listeners each
// change. Written from what the SDK calls; no OpenVPN code.
package de.blinkt.openvpn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Logger;
import unnamed.ServerInfo;

public class OpenVPN {

    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, LEVEL_RESUMING, LEVEL_HOTSPOT,
        LEVEL_DISCOVERY_FAILED
    }

    /** State listener: state name, log message, localized message id, level, server. */
    public interface StatusListener {
        void onStatusChanged(String state, String logmessage, int localizedResId, ConnectionStatus level, ServerInfo server);
    }

    private static final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static volatile boolean connectAllowed = true;
    private static volatile boolean failed = false;

    public static void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    /** Current level; LEVEL_NOTCONNECTED until a tunnel is started. */
    public static ConnectionStatus getConnectionStatus() {
        return level;
    }

    /** true before a reconnect, false on shutdown. */
    public static void setConnectAllowed(boolean allowConnect) {
        connectAllowed = allowConnect;
    }

    public static boolean isConnectAllowed() {
        return connectAllowed;
    }

    /** Whether the OpenVPN engine failed (it cannot be started here, so never). */
    public static boolean hasFailed() {
        return failed;
    }

    public static void logError(int resId, Object... args) {
        Logger.error("OpenVPN error %d", resId);
    }

    /** Sets the level and tells every listener. */
    public static void publish(String state, String logmessage, int resId, ConnectionStatus newLevel, ServerInfo server) {
        level = newLevel;
        for (StatusListener listener : listeners) {
            listener.onStatusChanged(state, logmessage, resId, newLevel, server);
        }
    }
}
