// Stand-in for the OpenVPN for Android client's OpenVpnService (no Maven artifact; the OpenVPN
// engine is native and cannot run here). It walks the connection levels the SDK expects for the
// saved profile (waiting for the server, server replied, tun up, connected) without any server,
// opens a tun with the client address only (no routes, so no traffic is taken), hands it to the
// FdTransformer, and on stop releases it and reports LEVEL_NOTCONNECTED. Under Robolectric
// establish() gives null, so the fd steps are skipped.
package de.blinkt.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.FdTransformer;
import unnamed.LaunchOptions;
import unnamed.Logger;
import unnamed.ProfileStore;
import unnamed.ResourceIds;
import unnamed.ServerInfo;

public class OpenVpnService extends VpnService {

    private static OpenVpnService instance;
    private static LaunchOptions launchOptions;
    private static FdTransformer transformer;
    private ParcelFileDescriptor tun;

    /** Notification settings. */
    public static void setLaunchOptions(LaunchOptions options) {
        launchOptions = options;
    }

    public static void setFdTransformer(FdTransformer fdTransformer) {
        transformer = fdTransformer;
    }

    /** false: stop the service and do not keep it alive. */
    public static void setKeepRunning(boolean keepRunning) {
        if (!keepRunning && instance != null) {
            instance.stopTunnel();
        }
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileStore.getLastProfile();
        if (profile == null || profile.remotes.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String[] remote = profile.remotes.get(0);
        ServerInfo server = new ServerInfo(remote[0], Integer.parseInt(remote[1]), remote[2]);
        OpenVPN.publish("WAIT", "", ResourceIds.StringRes.state_wait,
                OpenVPN.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, server);
        OpenVPN.publish("AUTH", "", ResourceIds.StringRes.state_auth,
                OpenVPN.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, server);
        try {
            tun = new Builder().setSession(profile.mName == null ? "vpn" : profile.mName)
                    .addAddress(InetAddress.getByName("10.8.0.2"), 24).establish();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        if (tun != null && transformer != null) {
            tun = transformer.transform(tun);
        }
        OpenVPN.publish("CONNECTED", "", ResourceIds.StringRes.state_connected,
                OpenVPN.ConnectionStatus.LEVEL_CONNECTED, server);
        return START_NOT_STICKY;
    }

    private void stopTunnel() {
        if (transformer != null) {
            transformer.release();
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Logger.warn(e, "Failed to close tun");
            }
            tun = null;
        }
        instance = null;
        OpenVPN.publish("NOPROCESS", "", ResourceIds.StringRes.state_noprocess,
                OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED, null);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
