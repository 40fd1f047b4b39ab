/*
 * Describes a set of uploaded streams together with a version, an id, timestamps, a no-video
 * reason and free-form attrs. It converts the set to JSON and back from raw JSON text. Each Stream
 * and the TimeStamps delegate to their own converters. Reading returns null for null text, text
 * that fails to parse, or any type mismatch. Writing returns whatever keys were written before an
 * error.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manifest implements JsonConvertible {

    private static final String sLogTag = Manifest.class.getSimpleName();

    public int version;
    public ArrayList<Stream> files;
    public JSONObject attrs;
    public String id;
    public TimeStamps time;
    public String no_video_reason;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // The version is a primitive: it is always written, and it is 0 when unset.
            result.put("version", this.version);

            // Null entries in files are skipped, so the written array can be shorter than the
            // list.
            if (this.files != null) {
                JSONArray array = new JSONArray();
                for (Stream file : this.files) {
                    if (file != null) {
                        array.put(file.toJsonObject());
                    }
                }
                result.put("files", array);
            }

            if (this.attrs != null) {
                // attrs is kept as a JSONObject and passed through without interpretation, in
                // either direction.
                result.put("attrs", this.attrs);
            }

            if (this.time != null) {
                result.put("time", this.time.toJsonObject());
            }

            result.putOpt("id", this.id);
            result.putOpt("no_video_reason", this.no_video_reason);

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static Manifest fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Manifest obj = new Manifest();
            if (jsonObj.has("version")) {
                obj.version = jsonObj.getInt("version");
            }

            if (jsonObj.has("files")) {
                // A "files" value that is not an array fails this cast; the exception is caught
                // below and the whole manifest becomes null.
                JSONArray array = (JSONArray) jsonObj.get("files");
                obj.files = new ArrayList<Stream>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Stream.fromJsonObject returns null for an element it cannot read, and that
                    // null is still added, so files may contain null entries, which toJsonObject
                    // later skips.
                    obj.files.add(Stream.fromJsonObject(item));
                }
            }

            if (jsonObj.has("attrs")) {
                obj.attrs = jsonObj.getJSONObject("attrs");
            }

            if (jsonObj.has("time")) {
                obj.time = TimeStamps.fromJsonObject(jsonObj.getJSONObject("time"));
            }

            if (jsonObj.has("id")) {
                obj.id = jsonObj.getString("id");
            }

            if (jsonObj.has("no_video_reason")) {
                obj.no_video_reason = jsonObj.getString("no_video_reason");
            }
            return obj;
        } catch (Exception e) {
            // Logs the raw input string, because parsing that string may be the step that failed.
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }
        return null;
    }
}
