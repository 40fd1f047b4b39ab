/*
 * Keeps video info items keyed by fragment name, plus a bundle id, a screen density and a pixel
 * stride, and converts them to and from JSON. The map is a ConcurrentHashMap and the scalar fields
 * are volatile, so a single read or write is seen across threads, but a sequence of calls is not
 * atomic. clear empties the map and starts a new bundle id taken from the clock. toJsonObject and
 * fromJsonObject exchange the map, the bundle id and the density. Pixel stride is not written, so
 * a parsed instance has the default of 4.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CompositeVideoInfo implements JsonConvertible, Serializable {
    private static final String sLogTag = CompositeVideoInfo.class.getSimpleName();

    /**
     * Video info items keyed by fragment name.
     */
    private final ConcurrentHashMap<String, VideoInfoItem> mFragmentNameToStartTimestampMap = new ConcurrentHashMap<>();

    /**
     * Bundle id.
     */
    private volatile String mBundleId;

    /**
     * Screen density.
     */
    private volatile Float mScreenDensity;

    /**
     * Pixel stride.
     */
    private volatile int mPixelStride = 4;

    public CompositeVideoInfo() {
    }

    /**
     * The map entries are copied into this instance's own map, so later puts or removes on either
     * instance don't affect the other. The VideoInfoItem values themselves are shared by
     * reference.
     */
    public CompositeVideoInfo(CompositeVideoInfo videoInfoToCopy) {
        mFragmentNameToStartTimestampMap.putAll(videoInfoToCopy.mFragmentNameToStartTimestampMap);
        mBundleId = videoInfoToCopy.getBundleId();
        mScreenDensity = videoInfoToCopy.getScreenDensity();
        mPixelStride = videoInfoToCopy.getPixelStride();
    }

    public ArrayList<String> getKeys() {
        // Collections.list copies the keys into a new ArrayList, so the result is a snapshot that
        // later map changes don't alter.
        return Collections.list(mFragmentNameToStartTimestampMap.keys());
    }

    public Float getScreenDensity() {
        return mScreenDensity;
    }

    public void setScreenDensity(Float screenDensity) {
        this.mScreenDensity = screenDensity;
    }

    public int getPixelStride() {
        return mPixelStride;
    }

    public void setPixelStride(int pixelStride) {
        this.mPixelStride = pixelStride;
    }

    public void put(String key, VideoInfoItem value) {
        mFragmentNameToStartTimestampMap.put(key, value);
    }

    public boolean containsKey(String key) {
        return mFragmentNameToStartTimestampMap.containsKey(key);
    }

    public VideoInfoItem get(String key) {
        return mFragmentNameToStartTimestampMap.get(key);
    }

    public void remove(String key) {
        mFragmentNameToStartTimestampMap.remove(key);
    }
    public void clear() {
        mFragmentNameToStartTimestampMap.clear();
        // The new bundle id is the current time in milliseconds as a decimal string, so each clear
        // marks a new bundle.
        mBundleId = String.valueOf(System.currentTimeMillis());
    }

    public String getBundleId() {
        return mBundleId;
    }

    protected void setBundleId(String bundleId) {
        mBundleId = bundleId;
    }

    public Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        // Returns a live view, not a copy: removing through it changes this instance. Iterating it
        // while other threads write does not throw, and may or may not show those writes.
        return mFragmentNameToStartTimestampMap.entrySet();
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            JSONObject mFragmentNameToStartTimestampMapData = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> item : mFragmentNameToStartTimestampMap.entrySet()) {
                // Each value is written by its own toJsonObject. A null value cannot occur here,
                // because ConcurrentHashMap rejects null values.
                mFragmentNameToStartTimestampMapData.put(item.getKey(), item.getValue().toJsonObject());
            }
            result.put("mFragmentNameToStartTimestampMap", mFragmentNameToStartTimestampMapData);
            // putOpt omits the key when bundle id or density is null, and fromJsonObject then
            // leaves that field null.
            result.putOpt("mBundleId", mBundleId);
            result.putOpt("mScreenDensity", mScreenDensity);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static CompositeVideoInfo fromJsonString(final String jsonString) {
        // A null string returns null. A string that fails to parse is logged and also gives null.
        if (jsonString == null) {
            return null;
        }

        try {
            return fromJsonObject(new JSONObject(jsonString));
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CompositeVideoInfo fromJsonObject(final JSONObject sendJsonObject) {
        if (sendJsonObject == null) {
            return null;
        }

        try {
            CompositeVideoInfo result = new CompositeVideoInfo();
            if (sendJsonObject.has("mFragmentNameToStartTimestampMap")) {
                JSONObject mFragmentNameToStartTimestampMapData = sendJsonObject.getJSONObject("mFragmentNameToStartTimestampMap");
                Iterator<String> keys = mFragmentNameToStartTimestampMapData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    VideoInfoItem videoInfoItem = VideoInfoItem.fromJsonObject(mFragmentNameToStartTimestampMapData.getJSONObject(key));
                    // Items whose own parse returns null are skipped rather than stored, since the
                    // map refuses null values.
                    if (videoInfoItem != null) {
                        result.mFragmentNameToStartTimestampMap.put(key, videoInfoItem);
                    }
                }
            }
            if (sendJsonObject.has("mBundleId")) {
                result.mBundleId = sendJsonObject.getString("mBundleId");
            }
            if (sendJsonObject.has("mScreenDensity")) {
                // JSON carries the density as a double, which is narrowed to float here.
                result.mScreenDensity = (float) sendJsonObject.getDouble("mScreenDensity");
            }
            return result;
        } catch (Exception e) {
            // Any failure while reading discards the partly built result and returns null.
            Logger.logError(sLogTag, "Failed to parse json for: " + sendJsonObject.toString(), e);
            return null;
        }
    }

}
