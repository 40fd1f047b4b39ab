/*
 * Caches two reflective Field handles, each made accessible on first use: mGlobal on
 * android.view.WindowManagerImpl, and mViews on whatever object getViews first receives. Callers
 * read mGlobal from a window manager, then pass that value to getViews to get the views list.
 */
package com.jalvibex.library.events.window;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reaches the views of all the app's windows through WindowManagerImpl.mGlobal (a
 * WindowManagerGlobal) and its mViews list.
 */
public final class WindowManagerReflection {
    private static Field globalField;
    private static Field viewsField;

    private WindowManagerReflection() {
    }

    public static Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (globalField == null) {
            Field field = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
            field.setAccessible(true);
            globalField = field;
        }
        return globalField;
    }

    public static List getViews(Object windowManagerGlobal) throws NoSuchFieldException, IllegalAccessException {
        if (viewsField == null) {
            // Resolved from the first argument's runtime class, then reused for every later
            // argument.
            Field field = windowManagerGlobal.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            viewsField = field;
        }
        return (List) viewsField.get(windowManagerGlobal);
    }
}
