package com.jalvibex.library.data;

/**
 * Theme attributes of an activity that decide whether its screen can be captured.
 */
public class ActivityThemeInfo {
    public final boolean translucent;
    public final boolean floating;

    public ActivityThemeInfo(boolean translucent, boolean floating) {
        this.translucent = translucent;
        this.floating = floating;
    }
}
