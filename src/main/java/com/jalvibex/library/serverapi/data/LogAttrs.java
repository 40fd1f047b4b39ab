/*
 * Holds one optional format string for a log stream and maps it to and from a JSON object with a
 * single "format" key.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class LogAttrs implements JsonConvertible {

    private static final String sLogTag = LogAttrs.class.getSimpleName();

    public String format;

    /**
     * Builder-style setter that returns this for chaining, as in new LogAttrs().withFormat(f).
     */
    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // A null format is skipped, which gives {}.
            result.putOpt("format", this.format);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static LogAttrs fromJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        try {
            LogAttrs obj = new LogAttrs();
            // A missing key leaves format null; only a failed read of the value makes the whole
            // result null.
            if (jsonObj.has("format")) {
                obj.format = jsonObj.getString("format");
            }
            return obj;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
        }
        return null;
    }
}
