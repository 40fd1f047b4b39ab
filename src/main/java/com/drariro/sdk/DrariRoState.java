package com.drariro.sdk;

/**
 * The public state the SDK hands to its StateListeners: a State, and for VPN_ERROR the Errors
 * value behind it. errorDesc is the reason given, or the error's name when none was given.
 */
public class DrariRoState {

    public enum State {
        VPN_PREPARE_SUCCESS, VPN_PREPARE_CANCELLED,
        VPN_CONNECTING, VPN_CONNECTED, VPN_ERROR, VPN_PAUSED, VPN_DISCONNECTED,
        NO_INTERNET, HOTSPOT
    }

    public enum Errors {
        DISCOVERY_FAILED, AUTH_FAILED, OPENVPN_CONFIG_FAILED
    }

    private final State type;
    private final Errors errorCode;
    private final String errorDesc;

    public DrariRoState(State type) {
        this(type, null, null);
    }

    public DrariRoState(State type, String reason) {
        this(type, null, reason);
    }

    public DrariRoState(State type, Errors errorCode) {
        this(type, errorCode, null);
    }

    private DrariRoState(State type, Errors errorCode, String reason) {
        this.type = type;
        this.errorCode = errorCode;
        this.errorDesc = reason != null ? reason : (errorCode != null ? errorCode.name() : null);
    }

    public State getType() {
        return type;
    }

    public Errors getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    @Override
    public String toString() {
        return "DrariRoState{" + type + (errorDesc != null ? ", " + errorDesc : "") + '}';
    }
}
