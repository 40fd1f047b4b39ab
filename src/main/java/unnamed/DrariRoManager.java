/*
 * Exposes a single VPN-control entry point that forwards connect, disconnect, pause and running
 * checks to a VpnController and registers state listeners on a StateDispatcher. Instances are
 * created only through the nested Builder, which builds a DependencyContainer once and pulls every
 * collaborator from it. The volatile static instance is shared process-wide, so every successful
 * build returns the same manager and later builders' settings are ignored. The current public
 * state is read from the StateTracker, which is fed by network callbacks and VPN snapshots.
 */
package unnamed;

import android.app.Application;

import com.drariro.sdk.InternalState;
import com.drariro.sdk.api.NetworkChangeBroadcastReceiver;
import com.drariro.sdk.api.DrariRoConfiguration;
import com.drariro.sdk.proxy.TorrentingStatusListener;

import de.blinkt.openvpn.OpenVpnService;

public class DrariRoManager {

    /**
     * Volatile so the double-checked locking in build() never hands out a partly constructed
     * manager to another thread.
     */
    private volatile static DrariRoManager instance;

    private StateTracker stateTracker;
    private StateDispatcher stateNotifier;
    private VpnController vpnController;
    private ApiClient apiClient;
    private PreferencesStore preferences;
    private NetworkChangeBroadcastReceiver networkReceiver;
    private DrariRoConfiguration configuration;

    private TelemetrySink telemetry;

    DrariRoManager(StateTracker stateTracker,
                    StateDispatcher stateNotifier,
                    VpnController vpnController,
                    ApiClient apiClient,
                    PreferencesStore preferences,
                    NetworkChangeBroadcastReceiver networkReceiver,
                    DrariRoConfiguration configuration,
                    TelemetrySink telemetry ){
        this.stateTracker=stateTracker;
        this.stateNotifier=stateNotifier;
        this.vpnController=vpnController;
        this.apiClient=apiClient;
        this.preferences=preferences;
        this.networkReceiver=networkReceiver;
        this.configuration=configuration;
        this.telemetry=telemetry;
    }


    /**
     * A listener that the dispatcher accepts gets the last known state at once, so it does not
     * have to wait for the next change; before the tracker has computed any state, nothing is
     * delivered.
     */
    public void addStateListener(StateListener stateListener){
        // The immediate callback runs only when addListener returns true, so a rejected listener
        // receives nothing here.
        if(stateNotifier.addListener(stateListener)){
            // deliver the current state right away if one is known
            if(stateTracker.state!=null) {
                stateListener.onStateChanged(stateTracker.state);
            }
        };

    }

    public void connect(){
        vpnController.startVpn(InternalState.InitiationSources.UI);
    }

    public void disconnect(){
        vpnController.disconnect();
    }

    /**
     * Delegates to the controller's reconnect rather than a dedicated pause call.
     */
    public void pause(){
        vpnController.reconnect();
    }

    /**
     * Reports whether the controller considers the VPN prepared, not whether a tunnel is currently
     * connected.
     */
    public boolean isRunning(){
        return vpnController.isVpnPrepared();
    }

    public DrariRoConfiguration user(){
        return this.configuration;
    }

    public NetworkChangeBroadcastReceiver network(){
        return this.networkReceiver;
    }

    /**
     * Collects settings for the dependency graph; they take effect only on the first build() in
     * the process.
     */
    public static class Builder {

        private final Application application;
        private LaunchOptions launchOptions;
        private String appKey;
        /**
         * Default key name passed into the DependencyContainer when nothing else is set.
         */
        private String rootKeyName = "root.key";
        private byte[] rootKeyBytes;
        private boolean staging = false;
        private boolean telemetryEnabled = false;
        private boolean useStagingApi = false;

        /**
         * No-op default so the container always receives a non-null torrenting listener.
         */
        private TorrentingStatusListener torrentingListener = new TorrentingStatusListener() {
            @Override
            public void onTorrentingStatusChanged(boolean isTorrenting) {

            }
        };


        /**
         * @param application {@link Application}
         * @param appKey     {@link String}
         */
        @Deprecated
        public Builder(final Application application, final String appKey) {
            // Only application is checked; appKey may be null here.
            if (application == null) {
                throw new IllegalArgumentException("Application must not be null");
            }
            this.application = application;
            this.appKey = appKey;
        }


        /**
         * Stores the LaunchOptions handed to the DependencyContainer; null is accepted and passed
         * through as is.
         */
        public Builder setStateStorage(LaunchOptions launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        /**
         * @return the single {@link DrariRoManager} instance, created on first call
         */
        public DrariRoManager build() {

            // First check skips locking once the instance exists; the second check inside the lock
            // stops two threads that both saw null from each building a container.
            if (instance == null) {
                synchronized (DrariRoManager.class) {
                    if (instance == null) {

                        // Every builder field is read here, so changes made after the first build
                        // have no effect.
                        DependencyContainer container = new DependencyContainer(application, appKey, rootKeyName, staging, launchOptions, telemetryEnabled, useStagingApi, rootKeyBytes, torrentingListener);
                        ApiClient apiClient = container.getApiClient();
                        StateTracker stateTracker = container.getStateTracker();
                        VpnController vpnController = container.getVpnController();
                        DrariRoConfiguration configuration = container.getDrariRoConfiguration();
                        // Installs the container's file-descriptor transformer on OpenVpnService
                        // as a static, process-wide setting before the manager is published.
                        OpenVpnService.setFdTransformer(container.getFdTransformer());

                        // Analytics come from DependencyContainer.getInstance() rather than from
                        // the container created just above.
                        TelemetrySink analytics = DependencyContainer.getInstance().getAnalytics();

                        StateDispatcher stateNotifier = container.getStateDispatcher();

                        PreferencesStore preferences = container.getPreferences();
                        NetworkChangeBroadcastReceiver networkReceiver = container.getNetworkChangeReceiver();

                        instance = new DrariRoManager(stateTracker, stateNotifier, vpnController, apiClient, preferences, networkReceiver, configuration, analytics);


                    }
                }
            }

            return instance;
        }

    }
}
