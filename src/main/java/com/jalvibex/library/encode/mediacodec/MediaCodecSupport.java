package com.jalvibex.library.encode.mediacodec;

import android.content.Context;

/**
 * Loads the native video and NDK crash libraries. They ship in separate modules that this build
 * does not contain, so loading fails and both flags stay false (video off, reason
 * UnsupportedDevice).
 */
public final class MediaCodecSupport {
    public static volatile boolean nativeLibrariesLoaded;
    public static volatile boolean ndkLibraryLoaded;

    private MediaCodecSupport() {
    }

    public static void loadLibraries(Context context, boolean ndk) {
        nativeLibrariesLoaded = load("jalvibex-android");
        if (ndk) {
            ndkLibraryLoaded = load("jalvibex-android-ndk");
        }
    }

    private static boolean load(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
