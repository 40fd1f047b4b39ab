/*
 * Holds the SDK's shared services for one application and builds each one only when its getter is
 * first called, keeping it in a field so later calls reuse it. The constructor only records the
 * settings it is given and registers the container as the static instance that getInstance
 * returns. Getters call one another to assemble their inputs. The VPN controller pulls in the
 * state tracker, API client, configuration, preferences and connection event tracker. The API
 * client and telemetry in turn read the SDK config, which comes either from manifest meta-data or
 * from an encrypted key. Every component is built from the one application context held
 * statically.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.drariro.sdk.Config;
import com.drariro.sdk.api.NetworkChangeBroadcastReceiver;
import com.drariro.sdk.api.DrariRoConfiguration;
import com.drariro.sdk.proxy.TorrentingStatusListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DependencyContainer {

    /**
     * Assigned by the constructor, so whichever container was built last is the one getInstance
     * hands out.
     */
    @SuppressLint("StaticFieldLeak")
    private static DependencyContainer instance;

    /**
     * Static, so building a second container replaces the context seen by every existing one as
     * well.
     */
    private static Context appContext;

    private DrariRoConfiguration configuration;
    private PreferencesStore preferences;
    private ApiClient apiClient;
    private StateTracker stateTracker;
    private VpnController vpnController;
    private TelemetryTracker analytics;
    private FdTransformer fdTransformer;
    private CertificateStore certificateStore;

    private final String appKey;
    private final String rootKeyName;
    private final boolean staging;
    private final boolean telemetryEnabled;
    private final boolean useStagingApi;
    /**
     * When null, getSdkConfig builds the config from manifest meta-data and the app key; otherwise
     * it loads the config from these bytes.
     */
    private byte[] key;
    private LaunchOptions launchOptions;

    private StateDispatcher stateDispatcher;

    private ConnectionEventTracker eventTracker;

    private Config sdkConfig;
    private TorrentingStatusListener torrentingListener;


    /**
     * Creates no components; each is built lazily by its getter, and the container becomes the
     * global instance as soon as it is constructed.
     */
    DependencyContainer(Application context,
                        String appKey,
                        String rootKeyName,
                        boolean staging,
                        LaunchOptions launchOptions,
                        boolean telemetryEnabled,
                        boolean useStagingApi,
                        byte[] key,
                        TorrentingStatusListener listener) {

        appContext = context.getApplicationContext();

        this.appKey = appKey;
        this.rootKeyName = rootKeyName;
        this.staging = staging;
        this.launchOptions = launchOptions;
        this.telemetryEnabled = telemetryEnabled;
        this.useStagingApi  = useStagingApi;
        this.key = key;
        this.torrentingListener = listener;

        DependencyContainer.instance = this;
    }

    /**
     * Returns the container registered by the most recent constructor call, or throws
     * IllegalStateException if none has been constructed in this process.
     */
    public static DependencyContainer getInstance() {

        if (instance == null) {
            synchronized (DependencyContainer.class) {
                if (instance == null) {
                    throw new IllegalStateException(
                            "Internal dependencies are not initialized. Have you called DrariRoSdk#build() yet?"
                    );
                }
            }
        }
        return instance;
    }

    public NetworkChangeBroadcastReceiver getNetworkChangeReceiver(){

        // Not cached here; each call asks NetworkChangeBroadcastReceiver.getInstance for the
        // receiver.
        return NetworkChangeBroadcastReceiver.getInstance(appContext);
    }

    public DrariRoConfiguration getDrariRoConfiguration(){

        if (configuration == null) {
            configuration = DrariRoConfiguration.getInstance(appContext);
        }
        return configuration;
    }

    public PreferencesStore getPreferences(){

        // PreferencesStore reports a missing installation id as an empty string, so the first time
        // preferences are built on a fresh install a random UUID is stored, and later runs keep
        // it.
        if (preferences == null) {
            preferences = new PreferencesStore(appContext);

            // Generate a new installation id if we do not have one saved yet
            if (preferences.getInstallationId().equals("")) {
                preferences.setInstallationId(UUID.randomUUID().toString());
            }
        }
        return preferences;
    }

    public ApiClient getApiClient(){

        if (apiClient == null) {
            // The static initialize call receives the product id and code from the SDK config plus
            // the root key name and staging flag before the client is constructed. The null check
            // limits it to once per container. Reading the SDK config here can throw
            // IllegalStateException when manifest meta-data is missing.
            ApiClient.initialize(appContext,
                    getSdkConfig().getProduct().productId,
                    getSdkConfig().getProduct().code,
                    this.rootKeyName,
                    this.staging
            );
            apiClient = new ApiClient(appContext);
        }
        return  apiClient;
    }

    StateDispatcher getStateDispatcher(){

        if (stateDispatcher == null) {
            stateDispatcher = new StateDispatcher();
        }
        return stateDispatcher;
    }

    public StateTracker getStateTracker(){

        if (stateTracker == null) {
            // Shares the same dispatcher returned by getStateDispatcher, so listeners added there
            // receive the states this tracker reports.
            stateTracker = new StateTracker(
                    this.getNetworkChangeReceiver(),
                    this.getStateDispatcher()
            );
        }
        return stateTracker;
    }

    public VpnController getVpnController(){

        if (vpnController == null) {
            // Constructing the controller forces every listed dependency into existence, including
            // the connection event tracker and therefore the telemetry sink.
            vpnController = new VpnController(
                    appContext,
                    this.getStateTracker(),
                    this.launchOptions,
                    this.getApiClient(),
                    this.getDrariRoConfiguration(),
                    this.getPreferences(),
                    this.getNetworkChangeReceiver(),
                    this.getConnectionEventTracker()
            );
        }
        return vpnController;
    }

    public TelemetrySink getAnalytics(){

        // Only a real tracker is cached; with telemetry off the field stays null and every call
        // returns a fresh no-op sink.
        if (analytics != null) {
            return analytics;
        }
        if(this.telemetryEnabled) {
            Config.TelemetryConfig telemetryConfig = getSdkConfig().getTelemetry();

            // With the staging API flag set, a fixed staging host and trust name are used;
            // otherwise both come from the telemetry section of the SDK config.
            ApiHost host = useStagingApi
                    ? new ApiHost("api-staging.telemetry.example", null, "comodo")
                    : new ApiHost(telemetryConfig.domain, null, telemetryConfig.trust);

            ClientConfig config = new ClientConfig(host, telemetryConfig.auth);

            // Telemetry is queued under the app's internal files directory.
            QueueLocation location = new QueueLocation(appContext.getFilesDir().toString());

            SslConfig sslConfig = new SslConfig(config.getEndpoint(), this.getCertificateStore());
            // The cipher comes from an AES provider built on the preferences store and is handed
            // to the tracker along with the SSL settings.
            Cipher cipher = this.createCryptoProvider().getCipher();
            config.setSslConfig(sslConfig);
            analytics = new TelemetryTracker(
                    config,
                    location,
                    this.getDrariRoConfiguration(),
                    this.getPreferences(),
                    cipher
            );
            return analytics;
        } else {
            return new NoOpTelemetrySink();
        }
    }

    public FdTransformer getFdTransformer(){

        if (this.fdTransformer == null) {

            // Uses the torrent package list from the server response when the configuration holds
            // one, and otherwise falls back to the bundled string array. The choice is made only
            // on the first call, so a list that arrives later does not change the cached
            // transformer.
            DrariRoConfiguration conf = this.getDrariRoConfiguration();
            List<String> torrentApps;
            if (conf.getTorrentListResponse() == null) {
                String[] torrentAppArray = appContext.getResources()
                        .getStringArray(ResourceIds.ArrayRes.torrent_app_list);
                torrentApps = Arrays.asList(torrentAppArray);
            } else {
                torrentApps = conf.getTorrentListResponse().getPackageNames();
            }

            final VpnProxyController proxyController = new VpnProxyController(
                    appContext,
                    this.torrentingListener,
                    torrentApps,
                    this.getApiClient()
                    );

            // transform passes the descriptor to the proxy and returns whatever the proxy yields.
            // release stops the proxy and, if a listener was supplied, reports torrenting as off.
            this.fdTransformer = new FdTransformer() {
                @Override
                public ParcelFileDescriptor transform(ParcelFileDescriptor in) {

                    return proxyController.startProxy(in);
                }

                @Override
                public void release() {
                    proxyController.stopProxy();
                    if (torrentingListener != null) {
                        torrentingListener.onTorrentingStatusChanged(false);
                    }
                }
            };
        }
        return this.fdTransformer;
    }

    public CertificateStore getCertificateStore(){

        if (certificateStore == null) {
            certificateStore = new CertificateStore(getContext());
        }

        return certificateStore;
    }

    private AesCryptoProvider createCryptoProvider(){
        return new AesCryptoProvider(this.preferences);
    }

    /**
     * A new pinger per call, but it is only requested when the event tracker is first created.
     */
    private ServerPinger createServerPinger(){
        return new ServerPinger();
    }

    private ConnectionEventTracker getConnectionEventTracker() {

        // Takes its sink from getAnalytics, so it gets the real tracker or a no-op sink depending
        // on the telemetry flag.
        if (eventTracker == null) {
            eventTracker = new ConnectionEventTracker(this.getAnalytics(),
                    this.getDrariRoConfiguration(),
                    this.createServerPinger(),
                    this.getPreferences());
        }
        return eventTracker;
    }

    public Resources getResources(){
        return appContext.getResources();
    }

    public Context getContext(){
        return appContext;
    }

    private Config getSdkConfig() {

        // Built once and cached: from manifest defaults plus the app key when no key was passed
        // in, or decrypted from the key bytes otherwise.
        if (this.sdkConfig == null) {
            if (this.key == null) {
                sdkConfig = Config.fromDefaults(this.readManifestConfig(), appKey);
            } else {
                sdkConfig = Config.load(createCryptoProvider(), this.key);
            }
        }
        return sdkConfig;
    }

    private ApiKeyProvider readManifestConfig() {

        // Any failure here is rethrown as IllegalStateException with the cause attached. This
        // covers missing meta-data, where metaData is null; an absent entry, where getInt yields 0
        // and getIntArray rejects it; and a provider that cannot be built.
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(
                    getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            int id;
            // The staging flag picks which meta-data entry to read; its value is a resource id
            // naming an int array.
            if (this.staging) {
                id = bundle.getInt("com.drariro.sdk.id_s");
            } else {
                id = bundle.getInt("com.drariro.sdk.id");
            }

            int[] parts = getContext().getResources().getIntArray(id);

            // Each int is narrowed to a byte, which keeps only its low 8 bits: 255 becomes -1, 256
            // becomes 0 and 130 becomes -126.
            byte[] bytes = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {

                bytes[i] = (byte) parts[i];
            }

            return new ApiKeyProvider(createCryptoProvider().createDnsCipher(), bytes);
        } catch (Exception e) {

            throw new IllegalStateException("Unable to find com.drariro.sdk.id. " +
                    "Please define these in your AndroidManifest.xml", e);
        }
    }
}
