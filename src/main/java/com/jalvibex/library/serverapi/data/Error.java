/*
 * Carries an error message and a numeric code and converts them to and from JSON. Conversion to
 * JSON never returns null; parsing returns null on null input or when a value has the wrong type.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * Inside this package, the simple name Error refers to this class rather than java.lang.Error.
 */
public class Error implements JsonConvertible {

    private static final String sLogTag = Error.class.getSimpleName();

    public String message;
    /**
     * The code is a primitive: it is always written, and it is 0 when the key is missing on read.
     */
    public int code;

    public Error() {
    }

    @Override
    public String toString() {
        // Used for debugging output only; the JSON form comes from toJsonObject.
        return "Error{" +
                "message='" + message + '\'' +
                ", code=" + code +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("message", message);
            result.put("code", code);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static Error fromJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        try {
            Error error = new Error();
            if (jsonObj.has("message")) {
                error.message = jsonObj.getString("message");
            }
            if (jsonObj.has("code")) {
                error.code = jsonObj.getInt("code");
            }

            return error;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
        }
        return null;
    }
}
