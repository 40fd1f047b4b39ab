/*
 * Carries the app token, access token and Environment used to create a session, and converts them
 * to and from a JSONObject. Null fields are left out of the output, and parsing reads only the
 * keys present. There is no fromJsonString here, so text must be parsed into a JSONObject first.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class CreateSessionRequest implements JsonConvertible {
    private static final String sLogTag = CreateSessionRequest.class.getSimpleName();

    public String app_token;
    public String access_token;
    public Environment environment;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("app_token", app_token);
            obj.putOpt("access_token", access_token);
            if (null != environment) {
                obj.put("environment", environment.toJsonObject());
            }
        }
        catch (Exception ex) {
            // The keys written before the failure are kept in the returned object.
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return obj;
    }

    public static CreateSessionRequest fromJsonObject(JSONObject obj) {
        if (null == obj) return null;

        try {
            CreateSessionRequest request = new CreateSessionRequest();

            if (obj.has("app_token")) request.app_token = obj.getString("app_token");
            if (obj.has("access_token")) request.access_token = obj.getString("access_token");
            // A JSON null here fails getJSONObject, so the method logs and returns null.
            if (obj.has("environment")) request.environment = Environment.fromJsonObject(obj.getJSONObject("environment"));

            return request;

        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
            return null;
        }
    }
}
