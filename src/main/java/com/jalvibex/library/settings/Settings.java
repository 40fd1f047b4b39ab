/*
 * Wraps one JSONObject; toJsonObject returns that same instance, so later changes made to values
 * show through it.
 */
package com.jalvibex.library.settings;

import com.jalvibex.library.serialization.JsonConvertible;

import org.json.JSONObject;

/**
 * Settings kept as one JSON object (AppSettings.setSettings).
 */
public class Settings implements JsonConvertible {
    public final JSONObject values = new JSONObject();

    @Override
    public JSONObject toJsonObject() {
        return values;
    }
}
