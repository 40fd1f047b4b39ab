/*
 * Keeps a CompositeVideoInfo in step with AppSettings by writing the whole object back after every
 * change. The constructor loads any saved info, and each overridden mutator first changes the
 * in-memory state through the parent class and then stores the result with setVideoInfo.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.AppSettings;

import java.util.Map;

public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private AppSettings mPreferences;

    /**
     * Loading goes through the super setters, so the overrides below do not write the settings
     * again for each restored entry.
     */
    public PersistentCompositeVideoInfo(AppSettings prefs) {
        mPreferences = prefs;
        CompositeVideoInfo info = mPreferences.getVideoInfo();
        if (info != null) {
            super.setBundleId(info.getBundleId());
            super.setScreenDensity(info.getScreenDensity());
            super.setPixelStride(info.getPixelStride());
            for (Map.Entry<String, VideoInfoItem> itemEntry : info.getEntries()) {
                super.put(itemEntry.getKey(), itemEntry.getValue());
            }
        }
    }

    @Override
    protected synchronized void setBundleId(String bundleId) {
        // The parent is updated first so that the saved copy already holds the new value.
        super.setBundleId(bundleId);
        mPreferences.setVideoInfo(this);
    }

    @Override
    public synchronized void setPixelStride(int pixelStride) {
        super.setPixelStride(pixelStride);
        mPreferences.setVideoInfo(this);
    }

    @Override
    public synchronized void put(String key, VideoInfoItem value) {
        super.put(key, value);
        mPreferences.setVideoInfo(this);
    }

    @Override
    public synchronized void remove(String key) {
        super.remove(key);
        mPreferences.setVideoInfo(this);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        mPreferences.setVideoInfo(this);
    }

    @Override
    public void setScreenDensity(Float screenDensity) {
        super.setScreenDensity(screenDensity);
        mPreferences.setVideoInfo(this);
    }
}
