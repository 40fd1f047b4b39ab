/*
 * Builds one telemetry record by collecting app, device, network and configuration details when it
 * is created, then stamping the event name, a random message id, the current time and the caller's
 * properties. Gson serializes the fields under their SerializedName keys. category is transient,
 * so it stays in memory for the caller through getCategory and is never sent. If the package
 * lookup fails, the app fields stay null and age stays 0. With no connected network, networkType
 * stays null.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.drariro.sdk.api.DrariRoConfiguration;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One telemetry record; SerializedName gives each field's key. category is transient and has no
 * SerializedName.
 */
class TelemetryEvent {

    @com.google.gson.annotations.SerializedName( "app_name")
    private String appName;
    @com.google.gson.annotations.SerializedName( "app_version")
    private String appVersion;
    @com.google.gson.annotations.SerializedName( "age")
    private int age;
    @com.google.gson.annotations.SerializedName( "account_state")
    private String accountState;
    @com.google.gson.annotations.SerializedName( "account_type")
    private String accountType;
    @com.google.gson.annotations.SerializedName( "user_location")
    private String userLocation;
    @com.google.gson.annotations.SerializedName( "network_type")
    private String networkType;
    @com.google.gson.annotations.SerializedName( "device_manufacturer")
    private String deviceManufacturer;
    @com.google.gson.annotations.SerializedName( "device_model")
    private String deviceModel;
    @com.google.gson.annotations.SerializedName( "platform")
    private String platform;
    @com.google.gson.annotations.SerializedName( "os_version")
    private String osVersion;
    @com.google.gson.annotations.SerializedName( "locale")
    private String locale;
    @com.google.gson.annotations.SerializedName( "language")
    private String language;
    @com.google.gson.annotations.SerializedName( "machine_id")
    private String machineId;
    @com.google.gson.annotations.SerializedName( "library_name")
    private String libraryName;
    @com.google.gson.annotations.SerializedName( "library_version")
    private String libraryVersion;

    /**
     * Transient keeps this out of the serialized JSON while still letting the tracker read it.
     */
    private transient String category;
    @com.google.gson.annotations.SerializedName( "message_id")
    private String messageId;
    @com.google.gson.annotations.SerializedName( "timestamp")
    private String timestamp;
    @com.google.gson.annotations.SerializedName( "product_code")
    private String productCode;
    @com.google.gson.annotations.SerializedName( "sku")
    private String sku;
    @com.google.gson.annotations.SerializedName( "event")
    private String event;
    @com.google.gson.annotations.SerializedName( "properties")
    private Map<String, Object> properties;


    static TelemetryEvent create(PreferencesStore storage, DrariRoConfiguration config, String event, String category, Map<String, Object> properties) {
        // The Android context comes from the shared DependencyContainer rather than from a
        // parameter.
        Context context = DependencyContainer.getInstance().getContext();
        TelemetryEvent instance = new TelemetryEvent();
        instance.category = category;
        // Sets machineId from the stored installation id; setMachineId can later override it.
        instance.applyAppInfo(storage, context);
        instance.applyDeviceInfo();
        instance.applyNetworkInfo(context);
        instance.applyConfiguration(config);

        instance.event = event;
        // Every event gets its own random UUID, so two events with identical content still differ.
        instance.messageId = UUID.randomUUID().toString();
        instance.timestamp = DateFormatter.format(new Date());
        instance.properties = properties;
        return instance;
    }

    private void applyAppInfo(PreferencesStore storage, Context context) {
        // Null here means the package lookup failed; the fields it would fill are left at their
        // defaults.
        AppInfo info = readAppInfo(storage, context);
        if (info != null) {
            age = info.age;
            appName = info.appName;
            appVersion = info.appVersion;
            machineId = info.machineId;
        }
        // The library fields are set whether or not the package lookup succeeded.
        libraryName = "android-sdk";
        libraryVersion = "5.2.1";
    }

    private AppInfo readAppInfo(PreferencesStore storage, Context context) {
        try {
            AppInfo info = new AppInfo();
            // Flag 0 requests no optional package data; the code needs only the install time,
            // version name and application info.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            info.age = DateUtils.daysUntil(new Date(firstInstallTime));
            info.machineId = storage.getInstallationId();
            info.appVersion = packageInfo.versionName;
            // loadLabel returns the user-visible app label, which is converted to a plain String.
            info.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();

            return info;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(e, "Failed to find package");
        }
        return null;
    }

    void applyDeviceInfo() {
        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        platform = "Android";
        osVersion = Build.VERSION.RELEASE;

        // For example, English with country US gives "en-US"; with no country set, getCountry is
        // empty and the result is "en-".
        locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        // Three-letter code such as "eng"; Java throws MissingResourceException when the locale
        // has no such code.
        language = Locale.getDefault().getISO3Language();
    }

    void applyConfiguration(DrariRoConfiguration configuration) {
        // Null usage data leaves both account fields null; otherwise isFree picks between "Free"
        // and "Paid".
        UsageData usageData = configuration.getUsageData();
        if (usageData != null) {
            accountState = usageData.getAccountState();
            accountType = usageData.isFree() ? "Free" : "Paid";
        }
        if (configuration.getUserLocation() != null) {
            userLocation = configuration.getUserLocation();
        }
        // Set regardless of the configuration contents.
        productCode = ApiClient.getClientType();
    }

    /**
     * getSystemService may return null, and only a connected network is considered. Network types
     * other than Bluetooth, mobile and Wi-Fi leave networkType null.
     */
    void applyNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        networkType = "Bluetooth";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        networkType = "Cellular";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "Wifi";
                        break;
                }
            }
        }
    }

    /**
     * Replaces the installation id that applyAppInfo stored.
     */
    void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Temporary holder that lets readAppInfo return all package-derived values together, or null
     * on failure.
     */
    static class AppInfo {
        String appName;
        String appVersion;
        int age;
        String machineId;
    }
}
