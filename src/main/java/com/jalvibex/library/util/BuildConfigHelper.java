/*
 * Reads the DEBUG, BUILD_TYPE and FLAVOR constants from the host app's generated BuildConfig class
 * by reflection, and serves them through three getters. Each getter first calls ensureLoaded. That
 * method does the lookup under a class lock, then marks the cache loaded whether or not the lookup
 * succeeded, so the lookup is never retried.
 */
package com.jalvibex.library.util;

import android.content.Context;

public class BuildConfigHelper {
    private static final String TAG = "a";

    private static volatile boolean initialized = false;
    /**
     * Boxed so that null can mean the value was never found; getDebug returns null when the app
     * has no BuildConfig class.
     */
    private static volatile Boolean debug = null;
    private static volatile String buildType;
    private static volatile String flavor;

    public static Boolean getDebug(Context context) {
        ensureLoaded(context);
        return debug;
    }

    public static String getBuildType(Context context) {
        ensureLoaded(context);
        return buildType;
    }

    public static String getFlavor(Context context) {
        ensureLoaded(context);
        return flavor;
    }

    private static void ensureLoaded(Context context) {
        synchronized (BuildConfigHelper.class) {
            if (!initialized) {
                String packageName = context.getApplicationContext().getPackageName();

                try {
                    Class<?> buildConfigClass = Class.forName(packageName + ".BuildConfig");
                    // The fields are static, so the object passed to get is ignored. A missing
                    // field jumps to the generic catch and leaves this field and the ones after it
                    // null.
                    debug = ((Boolean)buildConfigClass.getField("DEBUG").get(buildConfigClass)).booleanValue();
                    buildType = (String)buildConfigClass.getField("BUILD_TYPE").get(buildConfigClass);
                    flavor = (String)buildConfigClass.getField("FLAVOR").get(buildConfigClass);
                } catch (ClassNotFoundException e) {
                    // The application has no BuildConfig class
                } catch (Exception e) {
                    Logger.logError(TAG, "AppBuildConfigHelper.debug() method failed", e);
                }

                initialized = true;
            }
        }

    }

    private BuildConfigHelper() {}
}
