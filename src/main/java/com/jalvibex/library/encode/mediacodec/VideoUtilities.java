package com.jalvibex.library.encode.mediacodec;

/**
 * Values read from the native video library.
 */
public final class VideoUtilities {
    private VideoUtilities() {
    }

    /**
     * Clock ticks per second (sysconf(_SC_CLK_TCK)), or null when the native library is absent.
     */
    public static Long getTicksPerSecond() {
        if (!MediaCodecSupport.nativeLibrariesLoaded) {
            return null;
        }
        try {
            return nativeGetTicksPerSecond();
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    private static native long nativeGetTicksPerSecond();
}
