package com.jalvibex.library;

/**
 * Throws an uncaught exception on purpose, so a wrapper can check its crash reporting.
 */
public final class DebugCrasher {
    private DebugCrasher() {
    }

    public static void crash() {
        throw new RuntimeException("Jalvibex test crash");
    }
}
