/*
 * Describes one stream entry of a manifest: a name, a type string, a file name and optional video,
 * log or screenshot attributes. toJsonObject writes only the non-null parts. fromJsonObject reads
 * each key when present and hands nested objects to the matching attrs class.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class Stream implements JsonConvertible {

    private static final String sLogTag = Stream.class.getSimpleName();

    /**
     * Maps each kind to its wire string, which toString returns; for example, InternalLog gives
     * "internal.log" and CustomAttachment gives "attachment".
     */
    public enum Type {
        Video("video"),
        Touch("touch"),
        Events("events"),
        Traces("traces"),
        Log("log"),
        InternalLog("internal.log"),
        Crash("crash"),
        Network("network"),
        Screenshot("screenshot"),
        CustomAttachment("attachment");

        private String mStringValue;
        private Type (String stringValue) { mStringValue = stringValue; }

        @Override
        public String toString() { return mStringValue; }
    }

    public String name;
    /**
     * Stored as a plain String, so a parsed value outside the Type set is kept as it is rather
     * than rejected.
     */
    public String type;
    public String filename;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
    /**
     * Screenshot attributes travel under the generic key "attrs".
     */
    public ScreenshotAttrs attrs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("name", this.name);
            result.putOpt("type", this.type);
            result.putOpt("filename", this.filename);

            if (this.video_attrs != null) {
                result.put("video_attrs", this.video_attrs.toJsonObject());
            }
            if (this.log_attrs != null) {
                result.put("log_attrs", this.log_attrs.toJsonObject());
            }

            if (this.attrs != null) {
                result.put("attrs", this.attrs.toJsonObject());
            }
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static Stream fromJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        try {
            Stream obj = new Stream();
            if (jsonObj.has("name")) {
                obj.name = jsonObj.getString("name");
            }
            if (jsonObj.has("type")) {
                obj.type = jsonObj.getString("type");
            }
            if (jsonObj.has("filename")) {
                obj.filename = jsonObj.getString("filename");
            }
            if (jsonObj.has("video_attrs")) {
                obj.video_attrs = VideoAttrs.fromJsonObject(jsonObj.getJSONObject("video_attrs"));
            }
            if (jsonObj.has("log_attrs")) {
                // LogAttrs and ScreenshotAttrs catch their own read errors and return null, which
                // leaves that field null. A value that is not an object fails getJSONObject
                // instead, and then the whole Stream becomes null.
                obj.log_attrs = LogAttrs.fromJsonObject(jsonObj.getJSONObject("log_attrs"));
            }
            if (jsonObj.has("attrs")) {
                obj.attrs = ScreenshotAttrs.fromJsonObject(jsonObj.getJSONObject("attrs"));
            }
            return obj;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
        }
        return null;
    }
}
