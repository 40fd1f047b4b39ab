/*
 * Request to mark messages as read, selecting them by a list of ids, by a since timestamp, or
 * both. Each criterion is optional: a null one is left out of the JSON and is left null after
 * parsing.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkMessageAsReadRequest implements JsonConvertible
{
    private static final String sLogTag = MarkMessageAsReadRequest.class.getSimpleName();

    public List<String> ids;

    public Long since;

    public MarkMessageAsReadRequest() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            if (this.ids != null) {
                // The list is wrapped as a JSONArray in its current order, and an empty list still
                // writes an empty array.
                obj.putOpt("ids", new JSONArray(this.ids));
            }

            if (this.since != null) {
                // since is sent as a TimeUtils-formatted string, not as a number.
                obj.put("since", TimeUtils.formatTime(this.since));
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static MarkMessageAsReadRequest fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            MarkMessageAsReadRequest result = new MarkMessageAsReadRequest();

            if (obj.has("ids")) {
                JSONArray jIds = obj.getJSONArray("ids");
                result.ids = new ArrayList<>(jIds.length());
                for (int i = 0; i < jIds.length(); i++) {
                    // Each element is read with getString, and any exception here makes the whole
                    // request parse to null.
                    result.ids.add(jIds.getString(i));
                }
            }

            if (obj.has("since")) {
                // since is set only when the key exists, so an absent key keeps it null rather
                // than 0.
                result.since = TimeUtils.parseTime(obj.getString("since"));
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }

}
