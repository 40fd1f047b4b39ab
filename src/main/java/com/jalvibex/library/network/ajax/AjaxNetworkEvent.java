/*
 * Models one network event received as JSON, converting it to and from org.json objects and
 * exposing the raw response-header block as a name-to-value map. fromJsonString parses text and
 * delegates to fromJsonObject, which fills only the keys present and returns null on any failure.
 * toJsonObject writes the same keys back and skips null strings. The response headers stay as one
 * raw string until the first getResponseHeaders call, which parses them once into a cached map.
 */
package com.jalvibex.library.network.ajax;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AjaxNetworkEvent implements JsonConvertible {

    private static final String sLogTag = AjaxNetworkEvent.class.getSimpleName();

    public String uuid;
    public String type;
    public String statusText;
    public int status;
    public String method;
    public String error;
    public String url;
    public Map<String, Object> requestHeaders;
    public boolean isLargeRequest;
    public String requestData;
    public boolean isLargeResponse;
    public String responseData;
    /**
     * Raw header block with one header per CRLF-separated line; being private, it is only assigned
     * by fromJsonObject and read through getResponseHeaders or toJsonObject.
     */
    private String responseHeaders;

    /**
     * Cache filled by the first getResponseHeaders call; because responseHeaders is only assigned
     * while parsing, the cache cannot drift from it afterwards.
     */
    private transient Map<String, Object> mResponseHeadersParsed;

    //parses "responseHeaders" to return more user-friendly object
    public Map<String, Object> getResponseHeaders() {

        // Parses only once, and returns null when there is no raw block. Example: in
        // "Content-Type: text/html" the colon is at 12 and a space is at 13, giving name
        // "Content-Type" and value "text/html". Lines like ":x" (colon at 0) or "X:" (colon last)
        // are skipped, and a repeated name keeps its last value.
        if (mResponseHeadersParsed == null && this.responseHeaders != null) {
            mResponseHeadersParsed = new HashMap<>();

            final String[] headers = this.responseHeaders.split("\r\n");

            for (String header : headers) {
                int firstColonIndex = header.indexOf(':');

                if (firstColonIndex > 0 && firstColonIndex < header.length() - 1) {
                    String name = header.substring(0, firstColonIndex);
                    // At most one space after the colon is dropped; extra leading whitespace and
                    // any trailing spaces stay in the value.
                    String value = header.charAt(firstColonIndex + 1) == ' '
                                    ? header.substring(firstColonIndex + 2)
                                    : header.substring(firstColonIndex + 1);

                    mResponseHeadersParsed.put(name, value);
                }
            }
        }

        return mResponseHeadersParsed;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("uuid", uuid);
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("statusText", statusText);
            // status and both flags are always written, as 0 or false when never set, while putOpt
            // leaves out null strings.
            jsonObject.put("status", status);
            jsonObject.putOpt("method", method);
            jsonObject.putOpt("error", error);
            jsonObject.putOpt("url", url);

            // A null map leaves the key out entirely rather than writing a JSON null.
            if (requestHeaders != null) {
                jsonObject.put("requestHeaders", JsonUtils.toJson(requestHeaders));
            }

            jsonObject.put("isLargeRequest", isLargeRequest);
            jsonObject.putOpt("requestData", requestData);

            jsonObject.put("isLargeResponse", isLargeResponse);
            jsonObject.putOpt("responseData", responseData);
            jsonObject.putOpt("responseHeaders", responseHeaders);
        } catch (Exception ex) {
            // On failure the partly filled object is still returned, so this method never yields
            // null.
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    /**
     * Returns null for null input, for text that is not valid JSON (logging the text), and
     * whenever fromJsonObject returns null.
     */
    public static AjaxNetworkEvent fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJsonObject(jsonObject);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
        }

        return null;
    }

    public static AjaxNetworkEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // Missing keys keep Java defaults (null, 0, false), but an exception from any present key
        // discards the whole event and yields null after logging.
        try {
            AjaxNetworkEvent ajaxNetworkEvent = new AjaxNetworkEvent();
            if (jsonObject.has("uuid")) ajaxNetworkEvent.uuid = jsonObject.getString("uuid");
            if (jsonObject.has("type")) ajaxNetworkEvent.type = jsonObject.getString("type");
            if (jsonObject.has("statusText")) ajaxNetworkEvent.statusText = jsonObject.getString("statusText");
            if (jsonObject.has("status")) ajaxNetworkEvent.status = jsonObject.getInt("status");
            if (jsonObject.has("method")) ajaxNetworkEvent.method = jsonObject.getString("method");
            if (jsonObject.has("error")) ajaxNetworkEvent.error = jsonObject.getString("error");
            if (jsonObject.has("url")) ajaxNetworkEvent.url = jsonObject.getString("url");

            if (jsonObject.has("requestHeaders")) {
                ajaxNetworkEvent.requestHeaders = JsonUtils.toMap(jsonObject.get("requestHeaders"));
            }

            if (jsonObject.has("isLargeRequest")) {
                ajaxNetworkEvent.isLargeRequest = jsonObject.getBoolean("isLargeRequest");
            }

            if (jsonObject.has("requestData")) {
                ajaxNetworkEvent.requestData = jsonObject.getString("requestData");
            }

            if (jsonObject.has("isLargeResponse")) {
                ajaxNetworkEvent.isLargeResponse = jsonObject.getBoolean("isLargeResponse");
            }

            if (jsonObject.has("responseData")) {
                ajaxNetworkEvent.responseData = jsonObject.getString("responseData");
            }

            if (jsonObject.has("responseHeaders")) {
                ajaxNetworkEvent.responseHeaders = jsonObject.getString("responseHeaders");
            }

            return ajaxNetworkEvent;
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
