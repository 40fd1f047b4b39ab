/*
 * An event placed on the recording timeline at a timestamp, marking where a run of skipped video
 * frames begins or ends. fillJsonObject adds the type by name to the fields written by the base
 * class, and fromJsonObject reverses this through Event.fillFromJson.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * Event that marks the start or end of a range of video frames to be skipped.
 */
public class SkipFrameEvent extends Event {
    public enum Type {
        Start, End
    }

    private static final String sLogTag = "SkipFrameEvent";

    public Type type;

    /**
     * Transient and not added to the JSON by fillJsonObject here, so it is kept only on the live
     * object.
     */
    public transient boolean isSynthetic;

    public SkipFrameEvent(long timestampInMs, Type type) {
        super(timestampInMs);
        this.type = type;
    }

    /**
     * Sets <code>isSynthetic</code> flag.
     *
     * @param isSynthetic Whether event is synthetic.
     *
     * @return This object with modified <code>isSynthetic</code> flag.
     */
    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        // Returns this so the flag can be set in the same expression that creates the event.
        this.isSynthetic = isSynthetic;
        return this;
    }

    /**
     * Leaves type null; used by fromJsonObject before the fields are filled from JSON.
     */
    public SkipFrameEvent() {
    }

    @Override
    public void fillJsonObject(JSONObject json) {
        super.fillJsonObject(json);

        try {
            if (type != null) {
                json.putOpt("type", type.name());
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    /**
     * An unknown type name is logged and the event is kept with a null type. Any other failure,
     * including one in Event.fillFromJson, returns null.
     */
    public static SkipFrameEvent fromJsonObject(final JSONObject json) {
        if (json == null) {
            return null;
        }

        SkipFrameEvent result = null;

        try {
            result = new SkipFrameEvent();
            Event.fillFromJson(json, result);

            if (json.has("type")) {
                try {
                    result.type = Type.valueOf(json.getString("type"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
                }
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            result = null;
        }

        return result;
    }
}
