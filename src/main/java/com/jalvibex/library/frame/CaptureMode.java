/*
 * Names the two capture kinds, single frame and video, with no behavior attached.
 */
package com.jalvibex.library.frame;

public enum CaptureMode {
    SingleFrame,
    Video
}
