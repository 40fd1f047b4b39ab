package com.drariro.sdk.enums;

/**
 * The kind of network a policy rule applies to. The cellular kinds all count as cellular.
 */
public enum NetworkType {
    CONNECTION_WIFI, CONNECTION_CELLULAR, CONNECTION_2G, CONNECTION_3G, CONNECTION_4G, CONNECTION_UNKNOWN;

    public boolean isPartOfCellularNetwork() {
        return this == CONNECTION_CELLULAR || this == CONNECTION_2G || this == CONNECTION_3G || this == CONNECTION_4G;
    }
}
