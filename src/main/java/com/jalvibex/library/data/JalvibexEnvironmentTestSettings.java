package com.jalvibex.library.data;

/**
 * Values that tests set in place of the measured environment.
 */
public class JalvibexEnvironmentTestSettings {
    public DiskMemoryLevel DiskMemoryLevel;
}
