/*
 * A versioned list of GeneralEvent objects stored as one JSON document under the keys version and
 * events. toJsonObject serializes each event through its own toJsonObject. fromJsonString parses
 * the string and rebuilds each element with GeneralEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralEventFile implements JsonConvertible {

  private static final String sLogTag = GeneralEventFile.class.getSimpleName();

  public int version;

  public List<GeneralEvent> events;

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // version is a primitive int, so putOpt always writes it, including the value 0.
      jsonObject.putOpt("version", version);

      if (events != null) {
        final JSONArray eventsJsonArr = new JSONArray();
        for (GeneralEvent generalEvent : events) {
          eventsJsonArr.put(generalEvent.toJsonObject());
        }
        jsonObject.put("events", eventsJsonArr);
      }
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  public static GeneralEventFile fromJsonString(final String jsonStr) {
    if (jsonStr == null) {
      return null;
    }
    try {
      final JSONObject obj = new JSONObject(jsonStr);

      final GeneralEventFile generalEventFile = new GeneralEventFile();

      if (obj.has("version")) {
        generalEventFile.version = obj.getInt("version");
      }

      if (obj.has("events")) {
        // The cast throws if events is not an array. The exception is caught below, and the whole
        // file parse returns null.
        final JSONArray eventsArr = (JSONArray) obj.get("events");

        generalEventFile.events = new ArrayList<>(eventsArr.length());
        for (int i = 0; i < eventsArr.length(); i++) {
          final GeneralEvent generalEvent = GeneralEvent.fromJsonObject(eventsArr.getJSONObject(i));
          // Elements that fail to parse come back as null and are skipped, so the result may hold
          // fewer events than the array.
          if (generalEvent != null) {
            generalEventFile.events.add(generalEvent);
          }
        }
      }

      return generalEventFile;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
    }

    return null;
  }
}
