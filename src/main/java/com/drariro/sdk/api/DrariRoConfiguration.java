/*
 * Holds the SDK's device credentials, subscriber ids and region choice in one process-wide
 * instance. They are loaded from private shared preferences when the instance is first built and
 * are written back only by saveData(), so the setters change memory alone until then. Discovery
 * replies, the torrent app list, subscriber info, usage data and location live only in fields and
 * are gone when the process ends. isLoggedIn ties the stored values together by comparing the
 * current subscriber with the last one recorded for this device.
 */
package com.drariro.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import unnamed.DeviceCredentialsResult;
import unnamed.AppListResponse;
import unnamed.DiscoveryResponse;
import unnamed.UsageData;

/**
 * The SDK's account and connection settings, one per process. The device credentials, the
 * subscriber and the regions are kept in shared preferences by saveData(); discovery replies and
 * the torrent app list are kept for the life of the process.
 */
public class DrariRoConfiguration {

    /**
     * Name of the private preferences file that the constructor reads and saveData() writes.
     */
    private static final String PREFS = "com.drariro.sdk.configuration";
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot build two
     * instances.
     */
    private static DrariRoConfiguration instance;
    private static String activeEmail;

    private final SharedPreferences prefs;
    private String deviceId;
    private String devicePassword;
    private String subscriberId;
    /**
     * The subscriber for whom this device was last registered; isLoggedIn compares it with
     * subscriberId.
     */
    private String lastSubscriberId;
    private String sourceRegion;
    /**
     * Country code of the chosen region, "auto" when nothing was saved; it is also the key under
     * which updateCachedDiscovery files replies.
     */
    private String selectedRegionCC;
    private DiscoveryResponse lastDiscovery;
    /**
     * Discovery replies per region code, kept in memory only; the map is not synchronized and
     * getCachedDiscovery() hands out the map itself.
     */
    private final Map<String, DiscoveryResponse> cachedDiscovery = new HashMap<>();
    private AppListResponse torrentListResponse;
    private SubscriberInfo subscriberInfo;
    private UsageData usageData;
    private String userLocation;

    /**
     * Every saved value is read once here; a missing key gives null, except the region, which
     * falls back to "auto".
     */
    private DrariRoConfiguration(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        devicePassword = prefs.getString("device_password", null);
        subscriberId = prefs.getString("subscriber_id", null);
        lastSubscriberId = prefs.getString("last_subscriber_id", null);
        sourceRegion = prefs.getString("source_region", null);
        selectedRegionCC = prefs.getString("selected_region", "auto");
    }

    public static synchronized DrariRoConfiguration getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity; once the
            // instance exists, any context passed later is ignored.
            instance = new DrariRoConfiguration(context.getApplicationContext());
        }
        return instance;
    }

    public static void setActiveEmail(String email) {
        activeEmail = email;
    }

    /**
     * No advertising-id client is bundled, so there is none to send.
     */
    public static String getAdvertisingID() {
        return null;
    }

    public void saveData() {
        // All six values go in one edit, and apply() writes in the background. putString with null
        // removes the key, so a cleared field reads back as null on the next load, or as "auto"
        // for the region.
        prefs.edit()
                .putString("device_id", deviceId)
                .putString("device_password", devicePassword)
                .putString("subscriber_id", subscriberId)
                .putString("last_subscriber_id", lastSubscriberId)
                .putString("source_region", sourceRegion)
                .putString("selected_region", selectedRegionCC)
                .apply();
    }

    // Device

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The device id as the API knows it; it is also the VPN user name.
     */
    public String getDeviceIdHash() {
        // Returns the same value as getDeviceId().
        return deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public boolean hasDeviceId() {
        return deviceId != null;
    }

    public boolean hasDeviceCredentials() {
        // Needs both the id and the password, whereas hasDeviceId checks only the id.
        return deviceId != null && devicePassword != null;
    }

    public void setDeviceCredentials(DeviceCredentialsResult result) {
        // Only the fields change here; call saveData() to keep them across restarts.
        deviceId = result.getDeviceId();
        devicePassword = result.getDevicePassword();
    }

    // Subscriber

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setLastSubscriberId(String lastSubscriberId) {
        this.lastSubscriberId = lastSubscriberId;
    }

    /**
     * Logged in once this device was registered for the current subscriber.
     */
    public boolean isLoggedIn() {
        // Example: with credentials, subscriberId "A" and lastSubscriberId "A" this is true. After
        // setSubscriberId("B") it is false until setLastSubscriberId("B") is called, and a null
        // subscriberId is always false.
        return hasDeviceCredentials() && subscriberId != null && subscriberId.equals(lastSubscriberId);
    }

    public SubscriberInfo getSubscriberInfo() {
        return subscriberInfo;
    }

    public UsageData getUsageData() {
        return usageData;
    }

    public String getUserLocation() {
        return userLocation;
    }

    // Regions and discovery

    public String getSelectedRegionCC() {
        return selectedRegionCC;
    }

    public String getSourceRegion() {
        return sourceRegion;
    }

    public void setSourceRegion(String sourceRegion) {
        this.sourceRegion = sourceRegion;
    }

    public DiscoveryResponse getLastDiscovery() {
        return lastDiscovery;
    }

    public void setLastDiscovery(DiscoveryResponse lastDiscovery) {
        this.lastDiscovery = lastDiscovery;
    }

    /**
     * Keeps the reply under the region it was asked for.
     */
    public void updateCachedDiscovery(DiscoveryResponse response) {
        // The key is whatever region is selected at the time of the call. With "auto" selected,
        // for example, the reply is stored under "auto", so this must run before the selection
        // changes.
        cachedDiscovery.put(selectedRegionCC, response);
    }

    public Map<String, DiscoveryResponse> getCachedDiscovery() {
        // Returns the live map, so a caller's changes alter the cache itself.
        return cachedDiscovery;
    }

    public DiscoveryResponse getCachedDiscovery(String regionCC) {
        // Null when no reply is cached for that code.
        return cachedDiscovery.get(regionCC);
    }

    // Torrent app list

    public AppListResponse getTorrentListResponse() {
        return torrentListResponse;
    }

    public void setTorrentListResponse(AppListResponse torrentListResponse) {
        this.torrentListResponse = torrentListResponse;
    }
}
