/*
 * A reply that carries only an ok flag and an optional Error. FROM_JSON_CREATOR exposes
 * fromJsonObject through the JsonObjectCreator interface, so generic code can build this type from
 * a parsed JSONObject. Like fromJsonObject, it yields null for null input or when parsing fails.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class EmptyResponse implements JsonConvertible {
    private static final String sLogTag = EmptyResponse.class.getSimpleName();

    public boolean ok;
    public Error error;

    public static final JsonObjectCreator<EmptyResponse> FROM_JSON_CREATOR = new JsonObjectCreator<EmptyResponse>() {
        @Override
        public EmptyResponse create(JSONObject object) {
            return EmptyResponse.fromJsonObject(object);
        }
    };

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            // ok is always written, so a default instance serializes to {"ok":false}.
            obj.put("ok", ok);
            if (null != error) {
                obj.put("error", error.toJsonObject());
            }
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return obj;
    }

    public static EmptyResponse fromJsonObject(JSONObject obj) {
        if (null == obj) return null;

        try {
            EmptyResponse response = new EmptyResponse();

            // A JSON null error fails getJSONObject, which makes the method log and return null.
            if (obj.has("error")) response.error = Error.fromJsonObject(obj.getJSONObject("error"));
            // A body without ok leaves it false, so the reply reads as a failure.
            if (obj.has("ok")) response.ok = obj.getBoolean("ok");

            return response;

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
            return null;
        }
    }
}
