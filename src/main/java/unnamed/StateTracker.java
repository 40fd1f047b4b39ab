/*
 * Derives one public DrariRoState from the latest network condition and the latest VPN snapshot,
 * and dispatches it to a StateDispatcher whenever a recomputation produces a new object. Network
 * callbacks registered in the constructor and setVpnState calls both end in updateState. VPN
 * snapshots only shape the result while the network is CONNECTED; DISCONNECTED and HOTSPOT
 * override them.
 */
package unnamed;

import com.drariro.sdk.InternalState;
import com.drariro.sdk.DrariRoState;
import com.drariro.sdk.api.NetworkChangeBroadcastReceiver;

/**
 * Combines the latest network state and VPN snapshot into one public DrariRoState, and pushes it
 * to the notifier when it changes.
 */
public class StateTracker {
    /**
     * Stays null until the first recomputation that matches a branch; addStateListener in the
     * manager relies on that null check.
     */
    DrariRoState state;
    /**
     * Starts as a VPN_DISCONNECTED snapshot, so the first CONNECTED network update yields
     * VPN_DISCONNECTED.
     */
    public InternalState.StateSnapshot vpnState = InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_DISCONNECTED);
    /**
     * Null until the first network callback, so any setVpnState before then computes nothing and
     * dispatches nothing.
     */
    private InternalState.NetworkState networkState;
    private StateDispatcher stateNotifier;

    /**
     * Each callback maps to a network state and triggers a recomputation.
     */
    private final VpnStateListener networkCallback = new VpnStateListener() {
        @Override
        public void onConnecting() {
            Logger.debug("Network state update: Up");
            setNetworkState(InternalState.NetworkState.CONNECTED);
        }

        @Override
        public void onDisconnected() {
            Logger.debug("Network state update: Down");
            setNetworkState(InternalState.NetworkState.DISCONNECTED);
        }

        @Override
        public void onConnected() {
            Logger.debug("Network state update: Hotspot detected");
            setNetworkState(InternalState.NetworkState.HOTSPOT);
        }
    };

    /**
     * Starting tethering sets TETHERING, which has no branch in updateState, so the previous
     * public state is kept.
     */
    private final TetheringListener tetheringCallback = new TetheringListener() {
        @Override
        public void onStarted() {
            Logger.debug("Tethering state update: Up");
            setNetworkState(InternalState.NetworkState.TETHERING);
        }

        // Leaves the network state unchanged, so it stays TETHERING until another network callback
        // arrives.
        @Override
        public void onStopped() {
            Logger.debug("Tethering state update: Down");
        }
    };


    /**
     * Registers both callbacks during construction, so the receiver must exist before the tracker.
     */
    StateTracker(NetworkChangeBroadcastReceiver networkReceiver, StateDispatcher stateNotifier){
        this.stateNotifier=stateNotifier;
        networkReceiver.addListener(networkCallback);
        networkReceiver.addTetheringListener(tetheringCallback);
    }

    /**
     * Example: network CONNECTED and snapshot VPN_ERROR gives a VPN_ERROR state carrying the
     * snapshot's error, which is then dispatched.
     */
    void updateState(){
        DrariRoState oldState = this.state;
        // Network conditions are checked first; NO_INTERNET and HOTSPOT win regardless of the VPN
        // snapshot.
        if(networkState==InternalState.NetworkState.DISCONNECTED){
            state= new DrariRoState(DrariRoState.State.NO_INTERNET, "reason");
        } else if(networkState== InternalState.NetworkState.HOTSPOT){
            state = new DrariRoState(DrariRoState.State.HOTSPOT);
        } else if(networkState==InternalState.NetworkState.CONNECTED){
            // A VPN state outside this list leaves the previous state in place.
            if(this.vpnState.vpnState== InternalState.VpnStates.VPN_PREPARE_CANCELLED){
                state= new DrariRoState(DrariRoState.State.VPN_PREPARE_CANCELLED);
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_PREPARE_SUCCESS) {
                state= new DrariRoState(DrariRoState.State.VPN_PREPARE_SUCCESS);
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_ERROR) {
                state= new DrariRoState(DrariRoState.State.VPN_ERROR, this.vpnState.error);
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_CONNECTING) {
                state= new DrariRoState(DrariRoState.State.VPN_CONNECTING);
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_CONNECTED) {
                state= new DrariRoState(DrariRoState.State.VPN_CONNECTED);
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_PAUSED) {
                state= new DrariRoState(DrariRoState.State.VPN_PAUSED, "reason for pausing");
            } else if(this.vpnState.vpnState== InternalState.VpnStates.VPN_DISCONNECTED) {
                state= new DrariRoState(DrariRoState.State.VPN_DISCONNECTED, "reason for disconnection");
            }
        }
        // Reference comparison: a dispatch happens when a branch assigned a new object, and is
        // skipped when no branch matched.
        if(oldState!=state){
            stateNotifier.dispatchState(state);
        }
    }

    /**
     * Replaces the whole snapshot, then recomputes using the current network state.
     */
    public void setVpnState(InternalState.StateSnapshot state){
        vpnState = state;
        updateState();
    }

    public void setNetworkState(InternalState.NetworkState state){
        networkState = state;
        updateState();
    }

}
