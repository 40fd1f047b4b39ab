/*
 * Request body that bundles an initial message with optional user and environment data. Each part
 * is converted by its own type's JSON methods and nested under "message", "user" and
 * "environment". Absent or null parts are left out in both directions.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class AddMessageRequest implements JsonConvertible
{
    private static final String sLogTag = AddMessageRequest.class.getSimpleName();

	public InitialMessage message;
	
	public User user;
	
	public Environment environment;

    public AddMessageRequest() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // The message is nested only when the field is set. A failing nested conversion is
            // caught below and ends the write early.
            if (message != null)
                obj.put("message", message.toJsonObject());

            // The user and the environment are each nested only when both the field and its JSON
            // form are non-null.
            if (user != null) {
                JSONObject jUser = user.toJsonObject();
                if (jUser != null) {
                    obj.put("user", jUser);
                }
            }

            if (environment != null) {
                JSONObject jEnv = environment.toJsonObject();
                if (jEnv != null) {
                    obj.put("environment", jEnv);
                }
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static AddMessageRequest fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            AddMessageRequest result = new AddMessageRequest();

            if (obj.has("message")) {
                // A nested parser that returns null leaves that field null, and the request itself
                // is still returned. A value that is not a JSON object throws and makes the whole
                // result null.
                result.message = InitialMessage.fromJsonObject(obj.getJSONObject("message"));
            }

            if (obj.has("user")) {
                result.user = User.fromJsonObject(obj.getJSONObject("user"));
            }

            if (obj.has("environment")) {
                result.environment = Environment.fromJsonObject(obj.getJSONObject("environment"));
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }
}
