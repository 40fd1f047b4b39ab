/*
 * Sorts an activity's window state on API 24 and later, checking picture-in-picture before
 * multi-window.
 */
package com.jalvibex.library.data;

import android.app.Activity;
import android.os.Build;

/**
 * Whether the activity shares the screen with another one.
 */
public enum MultiWindowMode {
    No,
    MultiWindow,
    PictureInPicture;

    public static MultiWindowMode get(Activity activity) {
        // A null activity, or an API level below 24 where these queries do not exist, gives No.
        if (activity == null || Build.VERSION.SDK_INT < 24) {
            return No;
        }
        // Checked first because an activity in picture-in-picture may also report that it is in
        // multi-window mode.
        if (activity.isInPictureInPictureMode()) {
            return PictureInPicture;
        }
        return activity.isInMultiWindowMode() ? MultiWindow : No;
    }
}
