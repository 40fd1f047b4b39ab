/*
 * Holds the server's reply to issue creation: an ok flag, an optional result with issue_id,
 * recording_id and endpoint, and an optional Error. toJsonObject and fromJsonObject use the same
 * key names, and fromJsonString parses text before delegating to fromJsonObject. Parsing copies
 * only the keys present, leaving the rest null or false, and any exception makes it log and return
 * null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class CreateIssueResponse implements JsonConvertible {
    private static final String sLogTag = CreateIssueResponse.class.getSimpleName();

    /**
     * Null when the reply had no "result" key, so callers must check it before reading the ids.
     */
    public Data result;
    public boolean ok;
    public Error error;

    public static class Data {
        public String issue_id;
        public String recording_id;
        public String endpoint;

        /**
         * Each field is wrapped in quotes, so a null id prints as 'null'.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "issue_id='" + issue_id + '\'' +
                    ", recording_id='" + recording_id + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "CreateIssueResponse{" +
                "result=" + result +
                ", ok=" + ok +
                ", error=" + error +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (null != result) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.putOpt("issue_id", result.issue_id);
                jsonResult.putOpt("recording_id", result.recording_id);
                jsonResult.putOpt("endpoint", result.endpoint);
                // Written whenever result is set, even as {} when all three ids are null.
                json.putOpt("result", jsonResult);
            }
            // ok is always written, so a default instance serializes to {"ok":false}.
            json.put("ok", ok);
            if (null != error) {
                json.put("error", error.toJsonObject());
            }
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    public static CreateIssueResponse fromJsonString(String jsonString) {
        if (null == jsonString) return null;
        try {
            JSONObject event = new JSONObject(jsonString);
            return CreateIssueResponse.fromJsonObject(event);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CreateIssueResponse fromJsonObject(JSONObject obj) {
        if (null == obj) return null;

        try {
            CreateIssueResponse response = new CreateIssueResponse();

            // Data is created as soon as the key exists, and ids missing inside it stay null.
            if (obj.has("result")) {
                JSONObject resultObj = obj.getJSONObject("result");
                response.result = new CreateIssueResponse.Data();
                if (resultObj.has("issue_id")) response.result.issue_id = resultObj.getString("issue_id");
                if (resultObj.has("recording_id")) response.result.recording_id = resultObj.getString("recording_id");
                if (resultObj.has("endpoint")) response.result.endpoint = resultObj.getString("endpoint");
            }
            if (obj.has("error")) response.error = Error.fromJsonObject(obj.getJSONObject("error"));
            // A body without ok reads as false.
            if (obj.has("ok")) response.ok = obj.getBoolean("ok");

            return response;

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
            return null;
        }
    }
}
