/*
 * Holds the server's reply to session creation: an ok flag, an optional Error, and a result with
 * the access token, an anonymous flag, a Config and an isInvalid flag. withIsInvalid lets a caller
 * set that flag, creating an empty result if none exists. The flag is written and read under the
 * key "isInvalid", so it survives a round trip through toJsonObject and fromJsonObject. Parsing
 * logs and returns null on any exception.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class CreateSessionResponse implements JsonConvertible {
    private static final String sLogTag = CreateSessionResponse.class.getSimpleName();

    public Data result;
    public boolean ok;
    public Error error;

    public static class Data {
        public String access_token;
        public boolean anonymous;
        public Config config;
        /**
         * Stored under the camel-case key "isInvalid", unlike the snake_case keys beside it.
         */
        public boolean isInvalid;
    }

    /**
     * Returns this for chaining. For example, new CreateSessionResponse().withIsInvalid(true)
     * serializes to {"result":{"anonymous":false,"isInvalid":true},"ok":false}, with access_token
     * omitted because it is null.
     */
    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        if (null == result) result = new CreateSessionResponse.Data();
        result.isInvalid = isInvalid;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            if (null != result) {
                JSONObject resultObj = new JSONObject();
                resultObj.putOpt("access_token", result.access_token);
                resultObj.put("anonymous", result.anonymous);
                if (null != result.config) {
                    JSONObject configObj = new JSONObject();
                    // allow_anonymous is the only Config value written here, and the only one read
                    // back.
                    configObj.put("allow_anonymous", result.config.allow_anonymous);
                    resultObj.put("config", configObj);
                }
                // anonymous and isInvalid are always written once result exists, so they read back
                // as false rather than missing.
                resultObj.put("isInvalid", result.isInvalid);

                obj.put("result", resultObj);
            }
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

    public static CreateSessionResponse fromJsonString(String jsonString) {
        if (null == jsonString) return null;
        try {
            JSONObject event = new JSONObject(jsonString);
            return CreateSessionResponse.fromJsonObject(event);
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CreateSessionResponse fromJsonObject(JSONObject obj) {
        if (null == obj) return null;

        try {
            CreateSessionResponse response = new CreateSessionResponse();

            if (obj.has("result")) {
                JSONObject resultObj = obj.getJSONObject("result");
                response.result = new CreateSessionResponse.Data();
                if (resultObj.has("access_token")) response.result.access_token = resultObj.getString("access_token");
                if (resultObj.has("anonymous")) response.result.anonymous = resultObj.getBoolean("anonymous");
                if (resultObj.has("config")) {
                    JSONObject configObj = resultObj.getJSONObject("config");
                    // A Config is created whenever the key exists, even when allow_anonymous is
                    // absent.
                    response.result.config = new Config();
                    if (configObj.has("allow_anonymous")) response.result.config.allow_anonymous = configObj.getBoolean("allow_anonymous");
                }
                if (resultObj.has("isInvalid")) response.result.isInvalid = resultObj.getBoolean("isInvalid");
            }
            if (obj.has("error")) response.error = Error.fromJsonObject(obj.getJSONObject("error"));
            if (obj.has("ok")) response.ok = obj.getBoolean("ok");

            return response;

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
            return null;
        }
    }
}
