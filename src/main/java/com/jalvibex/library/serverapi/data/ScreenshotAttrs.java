/*
 * Records a screenshot's width, height, padding and whether it is annotated, and converts those
 * five values to and from JSON. An instance is built either from a Bitmap, copying its pixel size,
 * or empty for parsing.
 */
package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class ScreenshotAttrs implements JsonConvertible, java.io.Serializable {

    private static final String sLogTag = ScreenshotAttrs.class.getSimpleName();

    public boolean annotated;
    public int width;
    public int height;
    /**
     * The padding starts at 0 and is not set by either constructor, so callers assign it
     * afterwards.
     */
    public int vpadding = 0;
    public int hpadding = 0;

    /**
     * The bitmap must be non-null; its size is copied once, so later changes to the bitmap are not
     * reflected.
     */
    public ScreenshotAttrs(Bitmap bitmap, boolean annotated) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.annotated = annotated;
    }

    public ScreenshotAttrs() {}

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // All five fields are primitives, so every key is always written.
            result.put("annotated", this.annotated);
            result.put("width", this.width);
            result.put("height", this.height);
            result.put("vpadding", this.vpadding);
            result.put("hpadding", this.hpadding);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static ScreenshotAttrs fromJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        try {
            ScreenshotAttrs obj = new ScreenshotAttrs();
            if (jsonObj.has("annotated")) {
                obj.annotated = jsonObj.getBoolean("annotated");
            }
            if (jsonObj.has("width")) {
                obj.width = jsonObj.getInt("width");
            }
            if (jsonObj.has("height")) {
                obj.height = jsonObj.getInt("height");
            }
            // A missing key keeps the current value: 0 for padding, width and height, and false
            // for annotated.
            if (jsonObj.has("vpadding")) {
                obj.vpadding = jsonObj.getInt("vpadding");
            }
            if (jsonObj.has("hpadding")) {
                obj.hpadding = jsonObj.getInt("hpadding");
            }
            return obj;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
        }
        return null;
    }
}
