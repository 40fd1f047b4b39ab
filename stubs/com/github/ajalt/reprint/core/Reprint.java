// Stand-in for the fingerprint library (com.github.ajalt.reprint, not served on Maven Central). It
// stands for the device's fingerprint sensor: this host has none, so no hardware is present, no
// fingerprint is registered, and authenticate() fails at once with NO_HARDWARE (fatal).
package com.github.ajalt.reprint.core;

import android.content.Context;

public final class Reprint {
    private static Context context;

    private Reprint() {}

    public static void initialize(Context context) {
        Reprint.context = context.getApplicationContext();
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint hardware", 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
