package com.drariro.sdk.api;

/**
 * The subscriber's own VPN user name and password, which VpnController puts into the profile.
 */
public class SubscriberInfo {

    private final String vpnUser;
    private final String vpnPassword;

    public SubscriberInfo(String vpnUser, String vpnPassword) {
        this.vpnUser = vpnUser;
        this.vpnPassword = vpnPassword;
    }

    /**
     * @return user name and password, in that order
     */
    public String[] getVpnCredentials() {
        return new String[]{vpnUser, vpnPassword};
    }
}
