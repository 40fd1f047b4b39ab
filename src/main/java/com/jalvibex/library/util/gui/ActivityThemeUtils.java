/*
 * Reports whether an activity runs without history and reads the translucent and floating window
 * flags from a theme. The no-history check looks at the launching intent's flags before the
 * manifest entry. Both theme readers pass a TypedArray, filled for the attributes in themeAttrs,
 * to readThemeInfo, which resolves each value and recycles the array.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.data.ActivityThemeInfo;

public class ActivityThemeUtils {

    /**
     * True if the intent has FLAG_ACTIVITY_NO_HISTORY or the activity info has FLAG_NO_HISTORY.
     * A null activity or an unknown component gives false.
     */
    public static boolean isNoHistoryActivity(Activity activity) {
        boolean noHistory = false;

        if (activity == null) {
            return false;
        }

        // The intent flag is checked first, so a match returns without asking the package manager.
        if (activity.getIntent() != null && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            return true;
        }

        try {
            // The manifest entry is looked up by the activity's own component name; a lookup
            // failure is swallowed and leaves the result false.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (info != null) {
                noHistory = noHistory || (info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return noHistory;
    }

    public static ActivityThemeInfo getActivityThemeInfo(Activity activity) {
        ActivityThemeInfo result;
        try {
            // The activity's manifest theme resource id is read here, so a theme applied later in
            // code is not seen.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            result = readThemeInfo(activity.obtainStyledAttributes(activityInfo.theme, themeAttrs), activity);
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager cannot resolve counts as neither translucent nor
            // floating.
            result = new ActivityThemeInfo(false, false);
        }

        return result;
    }

    public static ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        // The application from JalvibexManager supplies the resources used to resolve attributes
        // that point at boolean resources.
        return readThemeInfo(theme.obtainStyledAttributes(themeAttrs), JalvibexManager.getInstance().getApplication());
    }

    private static ActivityThemeInfo readThemeInfo(TypedArray themeAttributes, Context context) {
        // Indices 0 and 1 follow the order of themeAttrs; reordering that array swaps the two
        // results.
        boolean isTranslucent = TypedArrayUtils.getBoolean(context, themeAttributes, 0, false);
        boolean isFloating = TypedArrayUtils.getBoolean(context, themeAttributes, 1, false);
        // The array is recycled here, so callers must not touch it after this method returns.
        themeAttributes.recycle();
        return new ActivityThemeInfo(isTranslucent, isFloating);
    }

    private static final int[] themeAttrs = new int[]{
            android.R.attr.windowIsTranslucent,
            android.R.attr.windowIsFloating
    };

}
