/*
 * Holds the optional detail section of a network event (headers, the body or why it is missing,
 * and an error value) and converts it to and from org.json objects. The event adapter creates it
 * lazily, and setError ignores a repeat of the same error text.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkEventGeneralCustom implements JsonConvertible, Serializable {

    private static final String sLogTag = NetworkEventGeneralCustom.class.getSimpleName();

    public Map<String, Object> headers;
    public String body;
    public String no_body_reason;
    private Object error; //custom error object, which can be converted to json

    public NetworkEventGeneralCustom() {}

    public NetworkEventGeneralCustom(NetworkEventGeneralCustom customToClone) {

        if (customToClone == null) {
            return;
        }

        // The headers map is copied so later puts on either instance stay separate, but the header
        // values and the error object are shared with the source.
        this.headers = customToClone.headers == null ? null : new HashMap<>(customToClone.headers);
        this.body = customToClone.body;
        this.no_body_reason = customToClone.no_body_reason;
        this.error = customToClone.error;
    }

    public NetworkEventGeneralCustom(Map<String, ?> headers) {
        if (headers != null) {
            this.headers = new HashMap<>(headers);
        }
    }

    public void setBodyInfo(BodyInfo bodyInfo) {
        this.body = bodyInfo.Body;
        // The reason is stored as its string value so it serializes as text; a null reason clears
        // any earlier one.
        this.no_body_reason = bodyInfo.NoBodyReason == null ? null : bodyInfo.NoBodyReason.getValue();
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        // Example: with "Timeout" stored, setError("Timeout") is ignored, while a different
        // string, a non-string value or null replaces it. The check uses the stored error's
        // toString, so a stored object whose text equals the new string is also kept.
        if (error != null && this.error != null &&
            error instanceof String && this.error.toString().equals(error)) {
            // if the same error is set again, keep the one that was set first
            return;
        }

        this.error = error;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {

            if (headers != null) {
                jsonObject.put("headers", JsonUtils.toJson(headers));
            }

            jsonObject.putOpt("body", body);
            jsonObject.putOpt("no_body_reason", no_body_reason);
            jsonObject.putOpt("error", error);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static NetworkEventGeneralCustom fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            NetworkEventGeneralCustom networkEventCustom = new NetworkEventGeneralCustom();

            // headers must be a JSON object here; any other type throws, and the whole parse
            // returns null.
            if (jsonObject.has("headers")) networkEventCustom.headers =
                    JsonUtils.toMap(jsonObject.getJSONObject("headers"));

            if (jsonObject.has("body")) networkEventCustom.body = jsonObject.getString("body");
            if (jsonObject.has("no_body_reason")) networkEventCustom.no_body_reason = jsonObject.getString("no_body_reason");
            // error is read raw, so it may come back as a JSONObject, number or string rather than
            // the type that was first set.
            if (jsonObject.has("error")) networkEventCustom.error = jsonObject.get("error");

            return networkEventCustom;
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
