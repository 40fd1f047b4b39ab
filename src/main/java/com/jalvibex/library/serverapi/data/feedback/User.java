/*
 * Holds an author's email and name and converts them to and from org.json; ReceivedMessage uses it
 * for its created_by field.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class User implements JsonConvertible {
    private static final String sLogTag = User.class.getSimpleName();

    public String email;
    public String name;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null fields, so a User with neither field becomes an empty object,
            // which ReceivedMessage still writes.
            jsonObject.putOpt("email", email);
            jsonObject.putOpt("name", name);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    /**
     * Missing keys stay null. A value that getString rejects aborts the parse, which logs and
     * returns null.
     */
    public static User fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        try {
            User res = new User();

            if (object.has("email")) {
                res.email = object.getString("email");
            }

            if (object.has("name")) {
                res.name = object.getString("name");
            }

            return res;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + object.toString(), e);
        }

        return null;
    }
}
