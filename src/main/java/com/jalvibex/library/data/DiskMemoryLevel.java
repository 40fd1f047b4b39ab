package com.jalvibex.library.data;

/**
 * Free disk space classes. Below Normal, video and screenshots are turned off.
 */
public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    private static final long LOW_BYTES = 200L * 1024 * 1024;
    private static final long CRITICAL_BYTES = 50L * 1024 * 1024;

    public static DiskMemoryLevel getByFreeDiskMemorySize(long freeBytes) {
        if (freeBytes < CRITICAL_BYTES) {
            return Critical;
        }
        if (freeBytes < LOW_BYTES) {
            return Low;
        }
        return Normal;
    }

    /**
     * A null level counts as Normal (not measured yet).
     */
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == null || level == Normal;
    }
}
