package com.drariro.sdk;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's tethering service: Robolectric has none, and the framework call waits for it
 * forever. Here no interface is tethered.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class NoTetheringShadow {

    @Implementation
    protected String[] getTetheredIfaces() {
        return new String[0];
    }
}
