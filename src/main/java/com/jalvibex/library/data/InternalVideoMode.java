/*
 * Internal video capture modes, each tied to a public VideoMode except UnityOpenGl, which has
 * none. merge picks one mode from an activity setting and an app setting by ordinal, with two
 * modes taking precedence over V1 and V2.
 */
package com.jalvibex.library.data;

import android.os.Build;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.util.DeviceInfoProvider;

public enum InternalVideoMode {
    None(VideoMode.None),
    V1(VideoMode.V1),
    V2(VideoMode.V2),
    UnityOpenGl(null),
    V3(VideoMode.V3);

    private final VideoMode mPublicMode;

    InternalVideoMode(VideoMode publicMode) {
        mPublicMode = publicMode;
    }

    private static final InternalVideoMode sPixelCopyReplacement = V1;

    /**
     * Ordinals are None 0, V1 1, V2 2, UnityOpenGl 3, V3 4. The lower ordinal wins unless it is V1
     * or V2 and the higher is UnityOpenGl or V3. Examples: (V1, V2) gives V1, (V2, V3) gives V3,
     * (None, V3) gives None, (UnityOpenGl, V3) gives UnityOpenGl.
     */
    public static InternalVideoMode merge(InternalVideoMode activityVideoMode, InternalVideoMode appVideoMode) {

        if (Build.VERSION.SDK_INT < JalvibexManager.defaultLimit || DeviceInfoProvider.isSamsung()) { // Pixel Copy (V3) is replaced here
            // V3 becomes V1 on SDK levels below JalvibexManager.defaultLimit or when
            // DeviceInfoProvider.isSamsung is true, before the comparison runs.
            activityVideoMode = activityVideoMode == V3 ? sPixelCopyReplacement : activityVideoMode;
            appVideoMode = appVideoMode == V3 ? sPixelCopyReplacement : appVideoMode;
        }

        int rightMax = Math.max(activityVideoMode.ordinal(), appVideoMode.ordinal());
        int leftMin = Math.min(activityVideoMode.ordinal(), appVideoMode.ordinal());

        if ((leftMin == V2.ordinal() || leftMin == V1.ordinal()) &&
            (rightMax == UnityOpenGl.ordinal() || rightMax == V3.ordinal()))
        {
            // UnityOpenGl and V3 take precedence over V1 and V2
            leftMin = rightMax;
        }

        return values()[leftMin];
    }

    /**
     * Returns the first constant whose public mode matches by reference; passing null returns
     * UnityOpenGl, and an unmatched mode returns null.
     */
    public static InternalVideoMode getByVideoMode(VideoMode videoMode) {
        for (InternalVideoMode internalVideoMode : values()) {
            if (internalVideoMode.mPublicMode == videoMode) {
                return internalVideoMode;
            }
        }

        return null;
    }

    public boolean hasVideo() {
        return this != None;
    }

    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }
}
