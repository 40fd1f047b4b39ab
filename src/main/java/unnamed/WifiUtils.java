/*
 * Reads the saved configuration of the current Wi-Fi network to report its SSID and whether it is
 * open, and checks whether the active connection is Wi-Fi. The current configuration is found by
 * matching the connection's network id against the configured networks. With no match the SSID is
 * null and the network counts as not open. The open check also logs the encryption type along the
 * way.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.BitSet;
import java.util.List;

public class WifiUtils {
    static boolean isOpenNetwork(BitSet allowedKeyManagement) {
        // A network counts as open when NONE is among its allowed key management schemes, even if
        // other schemes are set too.
        return allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
    }

    private static WifiConfiguration getCurrentWifiConfig(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return null;

        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int currentNetworkId = wifiInfo.getNetworkId();

        // With no configured list available, no configuration is reported.
        if (wifiConfigList == null)
            return null;

        // find the configuration of the current network
        for (WifiConfiguration wifiConfig : wifiConfigList) {
            // When not connected the network id is -1, so no saved entry matches and null is
            // returned.
            if (wifiConfig.networkId == currentNetworkId)
                return wifiConfig;
        }

        return null;
    }

    private static boolean isCurrentNetworkOpen(Context context) {
        WifiConfiguration wifiConfig = getCurrentWifiConfig(context);
        boolean openNetwork = false;

        if (wifiConfig == null) {
            Logger.warning("Error : WiFI network not found in WiFiConfigurationsList");
        } else {
            logEncryption(wifiConfig.allowedKeyManagement);
            openNetwork = isOpenNetwork(wifiConfig.allowedKeyManagement);
        }

        return openNetwork;
    }

    private static void logEncryption(BitSet keyManagement) {
        int type;
        // Checks run from WPA_PSK down to NONE, so with several bits set only the first found is
        // logged, and that index picks its name from KeyMgmt.strings.
        if (keyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            type = WifiConfiguration.KeyMgmt.WPA_PSK;
        } else if (keyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            type = WifiConfiguration.KeyMgmt.WPA_EAP;
        } else if (keyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            type = WifiConfiguration.KeyMgmt.IEEE8021X;
        } else if (keyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            type = WifiConfiguration.KeyMgmt.NONE;
        } else {
            Logger.debug("SSID Encryption: UNKNOWN");
            return;
        }

        Logger.debug("SSID Encryption: " + WifiConfiguration.KeyMgmt.strings[type]);
    }

    public static String getCurrentSsid(Context context) {
        WifiConfiguration wifiConfig = getCurrentWifiConfig(context);
        if (wifiConfig == null) {
            return null;
        }

        String ssid = null;
        if (wifiConfig.SSID != null) {
            // Android wraps SSIDs in double quotes; every quote character is removed, so "Home"
            // becomes Home.
            ssid = wifiConfig.SSID.replace("\"", "");
        }

        return ssid;
    }

    public static boolean handleUnsecureWifi(Context context) {
        // This message is logged before the check, whatever it finds.
        Logger.debug("Connected to unsecure wifi");
        // True only when the current network's configuration was found and is open.
        return isCurrentNetworkOpen(context);
    }

    public static boolean isConnectedToWifi(Context context) {
        boolean connectedToWifi = false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network leaves the result false.
        if (networkInfo != null) {
            // Any other active type, such as mobile, also gives false.
            connectedToWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }

        Logger.debug("Connected to wifi: " + connectedToWifi);
        return connectedToWifi;
    }
}
