package com.jalvibex.library.obfuscation;

/**
 * Whether the library's own classes were renamed by a shrinker in this build, in which case crash
 * traces need the build's mapping file.
 */
public final class ObfuscationDetector {
    private ObfuscationDetector() {
    }

    public static boolean isObfuscated() {
        return !ObfuscationDetector.class.getName().endsWith(".ObfuscationDetector");
    }
}
