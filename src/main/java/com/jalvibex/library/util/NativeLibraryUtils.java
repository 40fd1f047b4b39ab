package com.jalvibex.library.util;

/**
 * Reads the native library state kept by JalvibexManager (null until launch, then whether the
 * libraries loaded).
 */
public final class NativeLibraryUtils {
    private NativeLibraryUtils() {
    }

    public static boolean isUnavailable(Object state) {
        return !Boolean.TRUE.equals(state);
    }
}
