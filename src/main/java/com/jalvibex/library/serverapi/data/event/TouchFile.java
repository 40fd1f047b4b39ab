/*
 * Holds a versioned list of touch events and converts it to and from a JSON document with the keys
 * "version" and "events". Serialization hands each event to its own JSON conversion, and parsing
 * builds every event through TouchEvent.fromJsonObject. Both directions log failures instead of
 * throwing.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TouchFile implements JsonConvertible
{
    private static final String sLogTag = TouchFile.class.getSimpleName();

	public int version;
	
	public List<TouchEvent> events;

    public TouchFile() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("version", version);

            // A null list leaves out the "events" key, while an empty list writes an empty array.
            // Each element must be non-null: a null one throws, and the catch returns the object
            // with only the version.
            if (events != null) {
                JSONArray jArray = new JSONArray();

                for (TouchEvent evt : events)
                    jArray.put(evt.toJsonObject());

                obj.put("events", jArray);
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static TouchFile fromJsonString(String str) {
        if (str == null)
            return null;

        try {
            JSONObject obj = new JSONObject(str);
            TouchFile result = new TouchFile();

            if (obj.has("version")) {
                result.version = obj.getInt("version");
            }

            if (obj.has("events")) {
                // A non-array "events" value or a non-object element throws, and the whole file
                // then parses to null.
                JSONArray jArray = (JSONArray)obj.get("events");
                result.events = new ArrayList<>(jArray.length());

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);

                    TouchEvent evt = TouchEvent.fromJsonObject(jObj);
                    // Events that fail to parse are skipped, so the list can be shorter than the
                    // JSON array.
                    if (evt != null)
                    {
                        result.events.add(evt);
                    }
                }
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + str, ex);
        }

        return null;
    }
}
