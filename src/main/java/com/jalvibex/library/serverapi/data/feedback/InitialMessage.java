/*
 * A message written by the user before it reaches the server, exposed through the Message
 * interface and converted to and from JSON. getType always reports MessageType.User, getId returns
 * the locally assigned local_id and getTimestamp returns created_on. created_on is a long in
 * memory and a TimeUtils-formatted string in JSON.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import org.json.JSONObject;

public class InitialMessage implements JsonConvertible, Message
{
    private static final String sLogTag = InitialMessage.class.getSimpleName();

	public String text;

	public long created_on;

	public String local_id;

    public InitialMessage() {
    }

    @Override
    public String getId() {
        // local_id is the only id available, so this returns null until the caller sets it.
        return local_id;
    }

    @Override
    public MessageType getType() {
        return MessageType.User;
    }

    @Override
    public long getTimestamp() {
        return created_on;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // putOpt leaves out text and local_id when they are null.
            obj.putOpt("text", text);

            // A created_on of 0 means unset and is not written, and on parsing a missing key
            // leaves it at 0.
            if (created_on != 0)
                obj.put("created_on", TimeUtils.formatTime(created_on));

            obj.putOpt("local_id", local_id);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static InitialMessage fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            InitialMessage result = new InitialMessage();

            if (obj.has("text")) {
                result.text = obj.getString("text");
            }

            if (obj.has("created_on")) {
                // A wrong-typed value in any key makes the whole parse return null, and the
                // failure is logged.
                result.created_on = TimeUtils.parseTime(obj.getString("created_on"));
            }

            if (obj.has("local_id")) {
                result.local_id = obj.getString("local_id");
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }

    /**
     * Wraps fromJsonObject for generic JSON helpers.
     */
    public static final JsonObjectCreator<InitialMessage> FROM_JSON_CREATOR = new JsonObjectCreator<InitialMessage>() {
        @Override
        public InitialMessage create(JSONObject jsonObject) {
            return InitialMessage.fromJsonObject(jsonObject);
        }
    };

}
