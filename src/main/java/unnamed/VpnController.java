/*
 * Starts and stops the VPN and feeds every state change into both the state holder and the
 * connection event tracker. startVpn checks preconditions, publishes the discovery-started state
 * and requests server discovery. The discovery listener then builds a profile from the returned
 * entries, or from a cached discovery when the request failed, and hands it to the VPN starter.
 * From then on, the OpenVPN status listener registered in the constructor maps library status
 * levels to state snapshots. disconnect sets the userCancelled flag that both listeners read, so
 * results arriving after a user stop are dropped or reported as a cancel.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.drariro.sdk.InternalState;
import com.drariro.sdk.DrariRoState;
import com.drariro.sdk.api.NetworkChangeBroadcastReceiver;
import com.drariro.sdk.api.SubscriberInfo;
import com.drariro.sdk.api.DrariRoConfiguration;
import com.drariro.sdk.vpn.HiddenVpnPrepareActivity;

import de.blinkt.openvpn.ConfigParser;
import de.blinkt.openvpn.OpenVPN;
import de.blinkt.openvpn.OpenVpnService;
import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public class VpnController {
    private final ConnectionEventTracker eventTracker;
    private Context context;
    private StateTracker stateHolder;
    private ApiClient discoveryClient;
    private DrariRoConfiguration configuration;
    private PreferencesStore vpnSettings;
    private NetworkChangeBroadcastReceiver networkReceiver;
    /**
     * Set by disconnect and cleared by startVpn; read by the discovery listener and by the
     * not-connected status case.
     */
    private boolean userCancelled = false;

    public VpnController(Context context,
                         StateTracker stateHolder,
                         LaunchOptions launchOptions,
                         ApiClient discoveryClient,
                         DrariRoConfiguration configuration,
                         PreferencesStore vpnSettings,
                         NetworkChangeBroadcastReceiver networkReceiver,
                         ConnectionEventTracker eventTracker) {
        this.context = context;
        this.stateHolder = stateHolder;
        this.discoveryClient = discoveryClient;
        this.configuration = configuration;
        this.vpnSettings = vpnSettings;
        this.networkReceiver = networkReceiver;
        this.eventTracker = eventTracker;
        // Both calls are static, so they set options and listeners on the OpenVPN classes rather
        // than on this instance.
        OpenVpnService.setLaunchOptions(launchOptions);
        OpenVPN.addStatusListener(vpnStatusListener);
    }

    private EventListener discoveryListener = new EventListener() {
        @Override
        public void onEvent(ApiResult result) {
            DiscoveryResponse response = (DiscoveryResponse) result;
            // A discovery answer that arrives after the user stopped is dropped without any state
            // change.
            if (userCancelled) {
                return;
            }
            // Losing the network while discovery ran ends the attempt as a plain disconnect, which
            // the tracker records as a failure.
            if (!networkReceiver.isConnectedNow()) {
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED));
                return;
            }
            int error = 0;
            // The live error code is kept even when the cached discovery is used, but it is sent
            // only if the cache is empty too.
            if (!response.isSuccess()) {
                ErrorStatus status = response.getStatus().get(0);
                error = status.errorCode;
                Logger.warn("Discovery failed: %d, %s", status.errorCode, status.getLocalizedMessage());
                Logger.debug("Trying cached discovery");
                response = configuration.getCachedDiscovery(configuration.getSelectedRegionCC());
            }
            // Order matters: the error snapshot makes the tracker report a discovery partial
            // failure, and the disconnect snapshot then marks the attempt failed and reports it.
            if (response == null || response.getEntries() == null || response.getEntries().isEmpty()) {
                Logger.warn("No cached region available");
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_ERROR,
                        DrariRoState.Errors.DISCOVERY_FAILED,
                        error));
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED));
            } else {
                // Published before the profile is built, so discovery_time is recorded even if the
                // configuration then fails.
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTING,
                        InternalState.ConnectingStates.DISCOVERY_SUCCESS));
                VpnProfile profile = null;
                try {
                    profile = buildProfile(response);
                } catch (IOException | ConfigParser.ConfigParseError configParseError) {
                    // A parse failure leaves profile null, so after this partial failure the
                    // branch below also dispatches a disconnect, which closes the attempt as
                    // failed.
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_ERROR,
                            DrariRoState.Errors.OPENVPN_CONFIG_FAILED));
                }

                if (profile != null) {
                    vpnSettings.setConnected(true);
                    VpnStarter.start(profile, context);
                } else {
                    Logger.debug("Not connecting, cancel connection: %b");
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED));
                }
            }
        }
    };

    private final OpenVPN.StatusListener vpnStatusListener = new OpenVPN.StatusListener() {
        @Override
        public void onStatusChanged(String state, String logmessage, int localizedResId, OpenVPN.ConnectionStatus status, ServerInfo vpnInfo) {
            Logger.debug("VPN state update: %s, logmessage: %s, state: %s, vpnInfo: %s", status.toString(), logmessage, state, vpnInfo);
            // Status updates are ignored while no state holder is set.
            if (stateHolder == null) {
                return;
            }
            switch (status) {
                case LEVEL_AUTH_FAILED:
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_ERROR, DrariRoState.Errors.AUTH_FAILED));
                    break;
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    // The RECONNECTING snapshot carries the log message, because the tracker
                    // inspects it for reset, timeout and unreachable markers.
                    if (state.equals("RECONNECTING")) {
                        dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTING, logmessage, InternalState.ConnectingStates.RECONNECTING, vpnInfo));
                    } else {
                        dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTING, InternalState.ConnectingStates.WAITING_FOR_SERVER_REPLY, vpnInfo));
                    }
                    break;
                case LEVEL_CONNECTING_SERVER_REPLIED:
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTING, InternalState.ConnectingStates.RECEIVED_SERVER_REPLY, vpnInfo));
                    break;
                case LEVEL_CONNECTED:
                    // A successful connection clears the API client's host-failed flag.
                    ApiClient.resetHostFailed();
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTED));
                    break;
                case LEVEL_NONETWORK:
                    // Losing the network pauses the VPN, which makes the tracker drop its current
                    // attempt.
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_PAUSED));
                    break;
                case LEVEL_NOTCONNECTED:
                    // Skips a repeated disconnect, for example one that disconnect already
                    // published.
                    if (stateHolder.vpnState.vpnState == InternalState.VpnStates.VPN_DISCONNECTED) {
                        break;
                    }
                    // Application/UI wants to disconnect
                    if (userCancelled) {
                        dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED, "user_cancelled"));
                        break;
                    }
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED));
                    break;
                case LEVEL_RESUMING:
                    // Resuming makes the tracker open a new attempt tagged as a network change.
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_RESUMING));
                    break;
                case LEVEL_HOTSPOT:
                    // Hotspot only updates the network state and does not go through
                    // dispatchState, so the tracker never sees it.
                    stateHolder.setNetworkState(InternalState.NetworkState.HOTSPOT);
                    break;
                case LEVEL_DISCOVERY_FAILED:
                    dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_ERROR, DrariRoState.Errors.DISCOVERY_FAILED));
                    break;
            }
        }
    };

    /**
     * Android's VpnService.prepare returns null once the app holds VPN permission. A
     * NullPointerException from it is logged and treated as not prepared.
     */
    public boolean isVpnPrepared() {
        Intent intent = null;
        try {
            intent = VpnService.prepare(context);
        } catch (NullPointerException e) {
            Logger.error(e, "Error : Cannot connect to VPN due to an internal Error : VpnService.prepare() cause NullPointerException");
            return false;
        }

        return intent == null;
    }

    private void startPrepareActivity() {
        HiddenVpnPrepareActivity.start(context, true);
    }

    public void startVpn(InternalState.InitiationSources source) {
        // Clearing the flag first lets the listeners act on results for this new attempt. Each
        // early return below leaves the state untouched.
        userCancelled = false;

        if (OpenVPN.hasFailed() || !networkReceiver.isConnectedNow()) {
            Logger.warn("Cannot start VPN. OpenVPN is failed or network is not connected");
            return;
        }
        if (stateHolder.vpnState.vpnState == InternalState.VpnStates.VPN_CONNECTING || stateHolder.vpnState.vpnState == InternalState.VpnStates.VPN_CONNECTED) {
            return;
        }
        if (configuration.getDeviceIdHash() == null) {
            Logger.warn("Cannot start VPN. Device ID is Null");
            return;
        }
        if (vpnSettings.isVpnDisabled()) {
            Logger.debug("Not starting, VPN is disabled");
            return;
        }
        if (isVpnPrepared()) {
            // The DISCOVERY_STARTED snapshot carries the source and makes the tracker open a new
            // attempt before the discovery request is sent.
            dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_CONNECTING, InternalState.ConnectingStates.DISCOVERY_STARTED, source));
            discoveryClient.requestDiscovery(discoveryListener);
        } else {
            Logger.warn("Vpn not prepared, preparing");
            // Without VPN permission, only the prepare activity is launched and no discovery is
            // requested.
            startPrepareActivity();
        }
    }

    public void disconnect() {
        // While the library reports not connected, the disconnect is published here directly. Only
        // a stop during discovery is tagged "user_cancelled", so the tracker records a cancel
        // rather than a failure.
        if (OpenVPN.getConnectionStatus() == OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (stateHolder.vpnState.vpnState == InternalState.VpnStates.VPN_CONNECTING && stateHolder.vpnState.connectingState == InternalState.ConnectingStates.DISCOVERY_STARTED) {
                //Cancelled before discovery completed, track as cancel
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED, "user_cancelled"));
            } else {
                dispatchState(InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED));
            }
        }
        // Set after the dispatch above, so discovery results and the not-connected status from the
        // shutdown are treated as a user stop.
        userCancelled = true;
        Logger.debug("Disconnecting VPN");
        OpenVpnService.setKeepRunning(false);

        vpnSettings.setConnected(false);
        VpnStateController.shutdownVpn();
        ApiClient.cancelAllRequests();
    }

    /**
     * disconnect leaves userCancelled true, and startVpn clears it again before its checks.
     */
    public void reconnect() {
        disconnect();
        OpenVPN.setConnectAllowed(true);
        ApiClient.resetHostFailed();
        startVpn(InternalState.InitiationSources.UI);
    }

    /**
     * Builds the configuration from all entries but names the profile after the first one. get(0)
     * needs a non-empty list, which the discovery listener checks before calling.
     */
    private VpnProfile buildProfile(DiscoveryResponse response) throws IOException, ConfigParser.ConfigParseError {
        List<DiscoveryResponse.DiscoveryEntry> entries = response.getEntries();
        DiscoveryResponse.DiscoveryEntry entry = entries.get(0);
        OvpnConfigBuilder builder = OvpnConfigBuilder.create(context.getAssets(), configuration, entries);
        ConfigParser cp = new ConfigParser();
        cp.setAllowInline(true);
        cp.parseConfig(new StringReader(builder.toOvpnString(context.getResources())));
        VpnProfile vp = cp.getProfile();
        SubscriberInfo subscriberInfo = DependencyContainer.getInstance().getDrariRoConfiguration().getSubscriberInfo();
        if (subscriberInfo != null) {
            vp.setCredentials(subscriberInfo.getVpnCredentials());
        }
        vp.mConnectRetry = "-1";
        // A failed profile check is only logged; the profile is still saved and returned.
        if (vp.checkProfile() != ResourceIds.StringRes.no_error_found) {
            Logger.error(context.getString(vp.checkProfile()));
        }
        vp.mName = entry.name.toString();
        ProfileStore.save(vp);
        return vp;
    }

    /**
     * Every snapshot reaches the state holder before the tracker, so both see the same sequence.
     */
    public void dispatchState(InternalState.StateSnapshot stateSnapshot) {
        stateHolder.setVpnState(stateSnapshot);
        eventTracker.onStateChanged(stateSnapshot);
    }
}
