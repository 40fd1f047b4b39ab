/*
 * Holds an app identifier and an email kept as raw bytes, and maps them to and from a JSON object.
 * Callers build an instance with the chaining setters. toJsonObject writes AppId when it is
 * non-null and writes Email as an array of numbers, one per byte. fromJsonString reads the same
 * shape back and narrows each number to a byte.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo implements JsonConvertible {
    private static final String sLogTag = AppInfo.class.getSimpleName();

    /**
     * Application identifier.
     */
    public String AppId;

    /**
     * User email.
     */
    public byte[] Email;

    /**
     * Sets app identifier.
     * @param appId app identifier.
     * @return AppInfo instance
     */
    public AppInfo withAppId(final String appId) {
        AppId = appId;
        return this;
    }

    /**
     * Sets user email.
     * @param email user email
     * @return AppInfo instance
     */
    public AppInfo withEmail(final byte[] email) {
        Email = email;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // putOpt skips a null AppId, so the key is absent rather than set to null.
            result.putOpt("AppId", AppId);

            if (Email != null) {

                JSONArray emailArray = new JSONArray();
                for (int i = 0; i < Email.length; i++) {
                    // Each byte goes in as a signed value from -128 to 127; for example, byte 0xC3
                    // is written as -61.
                    emailArray.put(Email[i]);
                }

                result.put("Email", emailArray);
            }
        } catch (Exception e) {
            // The error is logged and the partly filled object is still returned.
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    /**
     * Creates AppInfo instance from json string
     * @param jsonString json string
     * @return AppInfo instance
     */
    public static AppInfo fromJsonString(final String jsonString) {
        // A null input returns null without logging.
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject mainObject = new JSONObject(jsonString);
            AppInfo result = new AppInfo();
            if (mainObject.has("AppId")) {
                result.AppId = mainObject.getString("AppId");
            }

            if (mainObject.has("Email")) {
                // If Email is not an array, this cast throws, and the catch below turns that into
                // a null result.
                JSONArray emailArray = (JSONArray) mainObject.get("Email");
                result.Email = new byte[emailArray.length()];
                for (int i = 0; i < emailArray.length(); i++) {
                    // The cast keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0.
                    result.Email[i] = (byte) (emailArray.getInt(i));
                }
            }
            return result;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }
}
