/*
 * Maps screen size and rotation in degrees to an orientation with a numeric code, which
 * orientation events send as parameters.
 */
package com.jalvibex.library.events;

enum DeviceOrientation {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    private final int value;

    DeviceOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeviceOrientation fromRotation(int screenWidth, int screenHeight, int rotation) {
        // Landscape means width over height. Rotations 0 and 90 give LandscapeLeft or Portrait,
        // and 180 and 270 give LandscapeRight or PortraitUpsideDown; e.g. 1920x1080 at 0 gives
        // LandscapeLeft. Any other angle gives Unknown.
        final boolean landscape = screenWidth > screenHeight;
        if (rotation == 0) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (rotation == 90) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (rotation == 180) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        } else if (rotation == 270) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        }

        return UIDeviceOrientationUnknown;
    }
}
