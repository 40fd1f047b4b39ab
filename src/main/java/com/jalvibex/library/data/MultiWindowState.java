/*
 * Works out which half of a split screen a window occupies, from its on-screen rectangle, the
 * device orientation and the display size. The one-argument get reads the metrics and orientation
 * from the manager's device info and passes them to the three-argument get. In landscape the
 * screen is split into Left and Right, and in portrait into Top and Bottom.
 */
package com.jalvibex.library.data;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.util.DeviceInfoProvider;

public enum MultiWindowState {
    // Horizontal division
    Left, Right,
    // Vertical division
    Top, Bottom;

    /**
     * Fraction of the display width or height within which a window edge still counts as the first
     * half.
     */
    private final static double sTolerance = 0.15;

    public static MultiWindowState get(Rect screenRectPixels) {
        DeviceInfoProvider deviceInfoProvider = JalvibexManager.getInstance().getDeviceInfo();
        DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(JalvibexManager.getInstance().getApplication());
        int orientation = deviceInfoProvider.getOrientation(JalvibexManager.getInstance().getApplication());

        return MultiWindowState.get(screenRectPixels, orientation, metrics);
    }

    public static MultiWindowState get(Rect screenRectPixels, int orientation, DisplayMetrics metrics) {
        if (screenRectPixels == null) {
            return null;
        }

        MultiWindowState multiWindowState = null;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // For example, with widthPixels 1080 the limit is 1080 × 0.15 = 162, so left 0
                // gives Left and left 540 gives Right.
                boolean isLeft = screenRectPixels.left < (metrics.widthPixels * sTolerance);
                multiWindowState = isLeft ? Left : Right;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                boolean isTop = screenRectPixels.top < (metrics.heightPixels * sTolerance);
                multiWindowState = isTop ? Top : Bottom;
                break;
            // Any other orientation, such as undefined, leaves the result null, just as a null
            // rectangle does.
            default:
                // No multi window state
                break;
        }

        return multiWindowState;
    }
}
