/*
 * Groups the enums that describe VPN, network, connection-progress and initiation-source states,
 * together with a snapshot type that pairs a VPN state with optional details. InternalState is
 * abstract and serves only as a namespace. StateSnapshot's constructor is package-private, so code
 * outside the package builds snapshots through the of factory overloads. Each overload fills the
 * parameters it takes and leaves the rest null.
 */
package com.drariro.sdk;

import unnamed.ServerInfo;

/*
 Enum containing possible states in VPN
 */
public abstract class InternalState {

    public enum VpnStates {
        VPN_PREPARE_SUCCESS, VPN_PREPARE_CANCELLED,
        VPN_CONNECTING, VPN_CONNECTED, VPN_ERROR, VPN_PAUSED,
        VPN_RESUMING, VPN_DISCONNECTED
    }

    public enum NetworkState {
        DISCONNECTED, CONNECTED, TETHERING, HOTSPOT
    }

    public enum ConnectingStates {
        DISCOVERY_STARTED, DISCOVERY_SUCCESS, WAITING_FOR_SERVER_REPLY, RECEIVED_SERVER_REPLY, RECONNECTING
    }

    public enum InitiationSources {
        NOT_SET, UI, NETWORK_CHANGE, APP_UPDATE, FIRST_INSTALL, ON_BOOT, RECONNECTION_JOB, CONNECTION_RESET
    }

    /**
     * vpnState through connectingState are final and set once by the constructor. initiationSource
     * and errorCode stay mutable; each is set only by its own dedicated factory and otherwise
     * keeps its default of NOT_SET or 0.
     */
    public static class StateSnapshot {

        public final VpnStates vpnState;
        public final DrariRoState.Errors error;
        public final String message;
        public final ServerInfo detail;
        public final ConnectingStates connectingState;
        public InitiationSources initiationSource = InitiationSources.NOT_SET;

        public int errorCode;

        StateSnapshot(VpnStates vpnState, DrariRoState.Errors error, String message, ServerInfo detail, ConnectingStates connectingState) {
            this.vpnState = vpnState;
            this.error = error;
            this.message = message;
            this.detail = detail;
            this.connectingState = connectingState;
        }

        public static StateSnapshot of(VpnStates vpnState) {
            return new StateSnapshot(vpnState, null, null, null, null);
        }

        public static StateSnapshot of(VpnStates vpnState, ConnectingStates connectingState) {
            return new StateSnapshot(vpnState, null, null, null, connectingState);
        }

        /**
         * This is the only factory that sets initiationSource; snapshots from every other overload
         * report NOT_SET.
         */
        public static StateSnapshot of(VpnStates vpnState, ConnectingStates connectingState, InitiationSources initiationSources) {
            StateSnapshot stateSnapshot = new StateSnapshot(vpnState, null, null, null, connectingState);
            stateSnapshot.initiationSource = initiationSources;
            return stateSnapshot;
        }

        public static StateSnapshot of(VpnStates vpnState, ConnectingStates connectingState, ServerInfo detail) {
            return new StateSnapshot(vpnState, null, null, detail, connectingState);
        }

        /**
         * In this overload the message comes before connectingState, while detail comes last, as
         * it does in the three-argument detail overload.
         */
        public static StateSnapshot of(VpnStates vpnState, String msg, ConnectingStates connectingState, ServerInfo detail) {
            return new StateSnapshot(vpnState, null, msg, detail, connectingState);
        }

        /**
         * This overload and the one below differ only in the type of the second parameter (String
         * versus DrariRoState.Errors). A bare null there does not compile, so cast it to choose
         * one.
         */
        public static StateSnapshot of(VpnStates vpnState, String msg) {
            return new StateSnapshot(vpnState, null, msg, null, null);
        }

        public static StateSnapshot of(VpnStates vpnState, DrariRoState.Errors error) {
            return new StateSnapshot(vpnState, error, null, null, null);
        }

        /**
         * This is the only factory that sets errorCode. Snapshots from any other overload carry 0,
         * so a zero code cannot tell you whether a code was supplied.
         */
        public static StateSnapshot of(VpnStates vpnState, DrariRoState.Errors error, int errorCode) {
            StateSnapshot stateSnapshot = new StateSnapshot(vpnState, error, null, null, null);
            stateSnapshot.errorCode = errorCode;
            return stateSnapshot;
        }
    }
}
