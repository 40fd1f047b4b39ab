/*
 * Static hooks that let test code reach JalvibexManager, Jalvibex and Logger; each method forwards
 * its arguments to one call and keeps no state of its own.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

/**
 * Static pass-throughs that let tests inject device info, a ready callback and test settings into
 * JalvibexManager. The private constructor blocks instantiation.
 */
public class SyntheticTestsAdapter {

    public static void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider) {
        JalvibexManager.getInstance().setDeviceInfo(deviceInfoProvider);
    }

    public static void setJalvibexEnvironmentListener(JalvibexManager.ReadyCallback readyCallback){
        JalvibexManager.getInstance().setReadyCallback(readyCallback);
    }

    public static void logWarn(String tag, String warn){
        Logger.logWarning(tag, warn);
    }

    /**
     * Forwards to Jalvibex.finishSending with false and a null second argument.
     */
    public static void removeCurrentGeneration() {
        Jalvibex.finishSending(false, null);
    }

    public static void setJalvibexEnvironmentTestSettings(JalvibexEnvironmentTestSettings testSettings){
        JalvibexManager.getInstance().setTestSettings(testSettings);
    }

    private SyntheticTestsAdapter(){
    }
}
