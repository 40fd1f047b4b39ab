/*
 * Keeps at most one PacketProxyServer, which runs on its own thread over a VPN file descriptor,
 * together with a list of blocked package names. Package names are mapped to app UIDs through the
 * PackageManager when the proxy starts and whenever the list changes. The constructor asks the API
 * client for a torrent client list; when that succeeds, the list replaces the blocked apps and is
 * pushed to any running proxy.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import com.drariro.sdk.proxy.PacketProxyServer;
import com.drariro.sdk.proxy.TorrentingStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to control the proxy server and app visibility.  Allows setting of blocked application list
 * and starting and stopping the proxy server.
 */
public class VpnProxyController {

    private PacketProxyServer proxyServer;

    private TorrentingStatusListener listener;

    private Context context;

    private List<String> blockedApps;

    private ApiClient apiClient;

    public VpnProxyController(Context context, TorrentingStatusListener listener, List<String> blockedApps, ApiClient apiClient) {
        this.context = context;
        this.blockedApps = blockedApps;
        this.listener = listener;
        this.apiClient = apiClient;

        subscribeToBlockedApps();
    }

    public void setBlockedApps(List<String> apps) {
        this.blockedApps = apps;

        // Without a running proxy the list is only stored, and the next startProxy applies it.
        if (this.proxyServer != null) {
            proxyServer.setBlockedUids(toUidArray(apps));
        }
    }

    /**
     * Convert a list of package names to a list of application UIDs
     *
     * @param apps The applications to map to UIDs
     * @return The list of UIDs
     */
    private int[] toUidArray(List<String> apps) {
        // A null list gives a null array rather than an empty one.
        if (apps == null)
            return null;

        List<Integer> uids = new ArrayList<Integer>();
        for (String app : apps) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(app, 0);
                // Packages that are not installed are skipped, so the array can be shorter than
                // the list: three names with one unknown give two UIDs.
                uids.add(info.uid);
            } catch (PackageManager.NameNotFoundException e) {
                // invalid package name
            }
        }

        int[] result = new int[uids.size()];
        for (int i = 0; i < uids.size(); i++)
            result[i] = uids.get(i);

        return result;
    }

    public ParcelFileDescriptor startProxy(ParcelFileDescriptor vpn) {
        // Any earlier proxy is stopped first, so only one server is kept for the descriptor.
        stopProxy();
        int[] blockedUids = toUidArray(blockedApps);
        proxyServer = new PacketProxyServer(vpn, listener, blockedUids);

        // The server runs on its own thread, so startProxy returns the proxy descriptor right
        // away.
        Thread t = new Thread(proxyServer, "ProxyServer");
        t.start();

        return proxyServer.getProxyFd();
    }

    private void subscribeToBlockedApps() {
        apiClient.requestTorrentClientList(new EventListener() {
            @Override
            public void onEvent(ApiResult result) {
                if (result.isSuccess()) {
                    // A successful result of this request is taken to be an AppListResponse.
                    AppListResponse list = (AppListResponse) result;
                    setBlockedApps(list.getPackageNames());
                }
            }
        });
    }

    public void stopProxy() {
        if (proxyServer == null)
            return;

        proxyServer.stop();
        proxyServer = null;
    }
}
