package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * What the app may do in its current context.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    /**
     * True before the user unlocks the device (direct boot): credential storage, external storage
     * and some device data are not available then.
     */
    public static boolean hasLimitedAccess(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && !userManager.isUserUnlocked();
    }

    public static boolean isInstantApp(Context context) {
        return context != null && Build.VERSION.SDK_INT >= 26 && context.getPackageManager().isInstantApp();
    }

    /**
     * True when the context may not be used for device queries (none, or the device is still
     * locked), so callers register receivers and read storage only when false.
     */
    public static boolean isUnusable(Context context) {
        return context == null || hasLimitedAccess(context);
    }
}
