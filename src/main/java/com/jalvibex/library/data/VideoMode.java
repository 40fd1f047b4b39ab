package com.jalvibex.library.data;

/**
 * Declaration order runs from None up to V3.
 */
public enum VideoMode {
    /**
     * No video recording.
     */
    None,

    /**
     * Level 1 video recording.
     */
    V1,

    /**
     * Level 2 video recording.
     */
    V2,

    /**
     * Level 3 video recording.
     */
    V3
}
