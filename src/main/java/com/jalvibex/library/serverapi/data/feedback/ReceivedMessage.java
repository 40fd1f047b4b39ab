/*
 * Models one feedback message from the server and converts it to and from org.json objects.
 * toJsonObject and fromJsonObject work over the same keys. Timestamps are written with
 * TimeUtils.formatTime and read back with TimeUtils.parseTime. The nested created_by is delegated
 * to User and environment to Environment. Through the Message interface, callers see the id, text,
 * type and the received_on time as the timestamp.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import org.json.JSONObject;

public class ReceivedMessage implements JsonConvertible, Message {
    private static final String sLogTag = ReceivedMessage.class.getSimpleName();

    public String text;
    public MessageType type;
    public String _id;
    public Status status;
    public User created_by;
    /**
     * A value of zero means unset: toJsonObject leaves the key out, and fromJsonObject leaves zero
     * when the key is absent.
     */
    public long created_on;
    public long updated_on;
    public long received_on;
    public boolean isSynthetic;
    public Environment environment;
    /**
     * Boxed so that absent can be told from false; null is left out of the JSON by putOpt, unlike
     * the primitive isSynthetic.
     */
    public Boolean isVersionChanged;
    public String versionChangedFrom;

    public enum Status {
        Read("read"),
        Unread("unread");

        private String mStrValue;

        Status(String value) {
            mStrValue = value;
        }

        @Override
        public String toString() {
            return mStrValue;
        }

        /**
         * Matches on the wire string, not the constant name, so "read" gives Read while "Read"
         * gives null; any unknown string yields null rather than an exception.
         */
        public static Status get(String strValue) {
            for (Status status : Status.values()) {
                if (ObjectUtils.equals(status.toString(), strValue)) {
                    return status;
                }
            }

            return null;
        }
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    /**
     * Returns received_on rather than created_on or updated_on, so anything ordering messages by
     * timestamp follows arrival time.
     */
    @Override
    public long getTimestamp() {
        return received_on;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("_id", _id);
            jsonObject.putOpt("text", text);

            // MessageType is written through its toString; fromJsonObject reads it back with
            // MessageType.get.
            if (type != null) {
                jsonObject.put("type", type.toString());
            }

            if (status != null) {
                jsonObject.putOpt("status", status.toString());
            }

            if (created_by != null) {
                JSONObject userObject = created_by.toJsonObject();
                if (userObject != null) {
                    jsonObject.putOpt("created_by", userObject);
                }
            }

            // Zero is skipped rather than formatted, so an unset time round-trips as a missing key
            // and parses back to zero.
            if (created_on != 0) {
                jsonObject.put("created_on", TimeUtils.formatTime(created_on));
            }
            if (updated_on != 0) {
                jsonObject.put("updated_on", TimeUtils.formatTime(updated_on));
            }

            if (received_on != 0) {
                jsonObject.put("received_on", TimeUtils.formatTime(received_on));
            }

            if (environment != null) {
                JSONObject jsonEnv = environment.toJsonObject();
                if (jsonEnv != null) {
                    jsonObject.put("environment", jsonEnv);
                }
            }

            // Always written, even when false, because a primitive has no absent state.
            jsonObject.put("isSynthetic", isSynthetic);

            jsonObject.putOpt("isVersionChanged", isVersionChanged);
            jsonObject.putOpt("versionChangedFrom", versionChangedFrom);

        } catch (Exception ex) {
            // Errors are only logged; the object filled in so far is still returned, never null,
            // unlike fromJsonObject.
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    /**
     * Adapter for generic code that takes a JsonObjectCreator; it delegates to fromJsonObject, so
     * it also yields null on a null or malformed object.
     */
    public static final JsonObjectCreator<ReceivedMessage> FROM_JSON_CREATOR = new JsonObjectCreator<ReceivedMessage>() {
        @Override
        public ReceivedMessage create(JSONObject obj) {
            return ReceivedMessage.fromJsonObject(obj);
        }
    };

    /**
     * Missing keys keep their defaults (null, zero, false). A present key of the wrong type throws
     * inside the try, and the whole message becomes null after logging.
     */
    public static ReceivedMessage fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        try {
            ReceivedMessage res = new ReceivedMessage();

            if (object.has("_id")) {
                res._id = object.getString("_id");
            }

            if (object.has("text")) {
                res.text = object.getString("text");
            }

            if (object.has("type")) {
                res.type = MessageType.get(object.getString("type"));
            }

            if (object.has("status")) {
                // An unrecognised status string does not fail the parse; it leaves status null,
                // and toJsonObject then omits it.
                res.status = Status.get(object.getString("status"));
            }

            if (object.has("created_by")) {
                // A created_by that is not a JSON object makes getJSONObject throw and fails the
                // whole message, whereas a bad environment below is only skipped.
                res.created_by = User.fromJsonObject(object.getJSONObject("created_by"));
            }

            if (object.has("created_on")) {
                res.created_on = TimeUtils.parseTime(object.getString("created_on"));
            }

            if (object.has("updated_on")) {
                res.updated_on = TimeUtils.parseTime(object.getString("updated_on"));
            }

            if (object.has("received_on")) {
                res.received_on = TimeUtils.parseTime(object.getString("received_on"));
            }

            if (object.has("environment")) {
                Object jsonEnv = object.get("environment");
                // Checked with instanceof, so a non-object value such as JSON null is ignored and
                // environment stays null.
                if (jsonEnv instanceof JSONObject) {
                    res.environment = Environment.fromJsonObject((JSONObject) jsonEnv);
                }
            }

            if (object.has("isSynthetic")) {
                res.isSynthetic = object.getBoolean("isSynthetic");
            }

            if (object.has("isVersionChanged")) {
                res.isVersionChanged = object.getBoolean("isVersionChanged");
            }

            if (object.has("versionChangedFrom")) {
                res.versionChangedFrom = object.getString("versionChangedFrom");
            }

            return res;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + object.toString(), e);
        }

        return null;
    }
}
