/*
 * Server reply to adding a message, made of an ok flag, an optional error and the stored message,
 * read and written as JSON under "ok", "error" and "result". The FROM_JSON_CREATOR constant wraps
 * fromJsonObject so generic JSON helpers can build this type.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class AddMessageResponse implements JsonConvertible {
    private static final String sLogTag = AddMessageResponse.class.getSimpleName();

    public boolean ok;

    public Error error;

    public ReceivedMessage result;

    public AddMessageResponse() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            if (this.result != null) {
                JSONObject message = result.toJsonObject();
                if (message != null)
                    obj.putOpt("result", message);
            }

            // ok is always written, unlike the optional result and error.
            obj.put("ok", ok);

            if (this.error != null) {
                obj.put("error", this.error.toJsonObject());
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static AddMessageResponse fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            AddMessageResponse result = new AddMessageResponse();

            if (obj.has("result")) {
                // A "result" or "error" that is not a JSON object throws, and the whole response
                // then parses to null.
                result.result = ReceivedMessage.fromJsonObject(obj.getJSONObject("result"));
            }

            if (obj.has("error")) {
                result.error = Error.fromJsonObject(obj.getJSONObject("error"));
            }

            // A reply without "ok" parses as false, so callers cannot tell a missing flag from an
            // explicit false.
            if (obj.has("ok")) {
                result.ok = obj.getBoolean("ok");
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }

    /**
     * Delegates straight to fromJsonObject and passes through its null result on null or bad
     * input.
     */
    public static final JsonObjectCreator<AddMessageResponse> FROM_JSON_CREATOR = new JsonObjectCreator<AddMessageResponse>() {
        @Override
        public AddMessageResponse create(JSONObject jsonObject) {
            return AddMessageResponse.fromJsonObject(jsonObject);
        }
    };

}
