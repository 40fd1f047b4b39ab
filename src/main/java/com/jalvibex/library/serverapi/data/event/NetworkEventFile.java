/*
 * A versioned list of NetworkEvent records stored as one JSON document under version and events.
 * toJsonObject serializes each record through its fillJsonObject chain. fromJsonString parses the
 * text and rebuilds each record with NetworkEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkEventFile implements JsonConvertible {

  private static final String sLogTag = NetworkEventFile.class.getSimpleName();

  public int version;

  public List<NetworkEvent> events;

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.putOpt("version", version);

      if (events != null) {
        final JSONArray eventsJsonArr = new JSONArray();
        for (NetworkEvent NetworkEvent : events) {
          eventsJsonArr.put(NetworkEvent.toJsonObject());
        }
        jsonObject.put("events", eventsJsonArr);
      }
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  public static NetworkEventFile fromJsonString(final String jsonStr) {
    if (jsonStr == null) {
      return null;
    }
    try {
      final JSONObject obj = new JSONObject(jsonStr);

      final NetworkEventFile NetworkEventFile = new NetworkEventFile();

      if (obj.has("version")) {
        NetworkEventFile.version = obj.getInt("version");
      }

      if (obj.has("events")) {
        // The cast fails on a non-array events value. The catch then logs the text and returns
        // null for the whole file.
        final JSONArray eventsArr = (JSONArray) obj.get("events");

        NetworkEventFile.events = new ArrayList<>(eventsArr.length());
        for (int i = 0; i < eventsArr.length(); i++) {
          final NetworkEvent nwEvent = NetworkEvent.fromJsonObject(eventsArr.getJSONObject(i));
          // Records that NetworkEvent.fromJsonObject rejects with null are skipped, so one bad
          // record does not discard the others. A non-object element still fails the whole parse
          // through getJSONObject.
          if (nwEvent != null) {
            NetworkEventFile.events.add(nwEvent);
          }
        }
      }

      return NetworkEventFile;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
    }

    return null;
  }
}
