/*
 * Converts an issue-creation request between its public fields and a JSON object. toJsonObject
 * writes each field under a key of the same name, nesting the Environment's own JSON and a small
 * object for Source. fromJsonString parses text and hands the result to fromJsonObject, which
 * copies back only the keys that are present. Both directions catch every exception: serializing
 * logs and returns the keys written so far, while parsing logs and returns null, so one badly
 * typed key discards the whole request.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request body for creating an issue. Null reference fields are left out of the JSON, but
 * severity, has_jalvibex_error and bundle_size are always written, so a missing key reads back as 0
 * or false.
 */
public class CreateIssueRequest implements JsonConvertible {
    /**
     * Tag for the error log in both directions, taken from the class name.
     */
    private static final String sLogTag = CreateIssueRequest.class.getSimpleName();

    public String app_token;
    public String access_token;
    public String type;
    public Environment environment;
    public int severity;
    public String summary;
    public String description;
    public String created_on;
    public String email;
    /**
     * Written as a JSON array of strings; an empty list gives [] rather than leaving the key out.
     */
    public ArrayList<String> signatures;
    public boolean has_jalvibex_error;
    public long bundle_size;
    public Source source;
    public String bundle_md5;

    /**
     * Serialized as a nested object whose two keys are each omitted when null, so a Source with
     * both fields null becomes {}.
     */
    public static class Source implements Serializable {
        public String type;
        public String origin;

        public Source() {}

        /**
         * Leaves origin null, which toJsonObject then leaves out of the nested object.
         */
        public Source(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Source{" +
                    "type='" + type + '\'' +
                    ", origin='" + origin + '\'' +
                    '}';
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("app_token", app_token);
            obj.putOpt("access_token", access_token);
            obj.putOpt("type", type);
            if (null != environment) {
                // Serialization of the environment is delegated to Environment, so its key names
                // come from that class.
                obj.put("environment", environment.toJsonObject());
            }
            obj.put("severity", severity);
            obj.putOpt("summary", summary);
            obj.putOpt("description", description);
            obj.putOpt("created_on", created_on);
            obj.putOpt("email", email);
            if (null != signatures) {
                obj.put("signatures", new JSONArray(signatures));
            }
            obj.put("has_jalvibex_error", has_jalvibex_error);
            obj.put("bundle_size", bundle_size);
            if (null != source) {
                JSONObject sourceObj = new JSONObject();
                sourceObj.putOpt("type", source.type);
                sourceObj.putOpt("origin", source.origin);

                obj.put("source", sourceObj);
            }
            obj.putOpt("bundle_md5", bundle_md5);
        }
        catch (Exception ex) {
            // A partly filled object is still returned, so callers cannot tell a failure from a
            // request whose later fields were null.
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return obj;
    }

    public static CreateIssueRequest fromJsonString(String jsonString) {
        // Null input returns null without logging, while unparsable text is logged in full before
        // returning null.
        if (null == jsonString) return null;
        try {
            JSONObject event = new JSONObject(jsonString);
            return CreateIssueRequest.fromJsonObject(event);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CreateIssueRequest fromJsonObject(JSONObject obj) {
        if (null == obj) return null;

        try {
            // Fields start at Java defaults, so absent keys leave references null, severity and
            // bundle_size 0, and the flag false.
            CreateIssueRequest request = new CreateIssueRequest();

            if (obj.has("app_token")) request.app_token = obj.getString("app_token");
            if (obj.has("access_token")) request.access_token = obj.getString("access_token");
            if (obj.has("type")) request.type = obj.getString("type");
            // has() is true for a key holding JSON null, but getJSONObject rejects that value, so
            // "environment": null makes the whole parse return null.
            if (obj.has("environment")) request.environment = Environment.fromJsonObject(obj.getJSONObject("environment"));
            if (obj.has("severity")) request.severity = obj.getInt("severity");
            if (obj.has("summary")) request.summary = obj.getString("summary");
            if (obj.has("description")) request.description = obj.getString("description");
            if (obj.has("created_on")) request.created_on = obj.getString("created_on");
            if (obj.has("email")) request.email = obj.getString("email");
            if (obj.has("signatures")) {
                JSONArray sa = obj.getJSONArray("signatures");
                // The list is sized to the array length; an element that getString rejects aborts
                // the parse.
                request.signatures = new ArrayList<String>(sa.length());
                for (int i = 0; i < sa.length(); ++i) {
                    request.signatures.add(sa.getString(i));
                }
            }
            if (obj.has("has_jalvibex_error")) request.has_jalvibex_error = obj.getBoolean("has_jalvibex_error");
            if (obj.has("bundle_size")) request.bundle_size = obj.getLong("bundle_size");
            if (obj.has("source")) {
                // A Source is created whenever the key exists, so "source": {} yields a Source
                // with both fields null.
                request.source = new Source();
                JSONObject sourceObj = obj.getJSONObject("source");
                if (sourceObj.has("type")) request.source.type = sourceObj.getString("type");
                if (sourceObj.has("origin")) request.source.origin = sourceObj.getString("origin");
            }
            if (obj.has("bundle_md5")) request.bundle_md5 = obj.getString("bundle_md5");

            return request;

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
            return null;
        }
    }
}
