/*
 * A versioned list of InternalLogEvent entries serialized as a JSON document with the keys version
 * and logs. Each entry converts through its own toJsonObject. fromJsonString rebuilds the entries
 * with InternalLogEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalLogFile implements JsonConvertible {

  private static final String sLogTag = InternalLogFile.class.getSimpleName();

  public int version;
  public List<InternalLogEvent> logs;

  public InternalLogFile() {

  }

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // version is always written, even when 0, because it is a primitive int.
      jsonObject.put("version", version);

      if (logs != null) {
        final JSONArray eventsJsonArr = new JSONArray();
        for (InternalLogEvent internalLogEvent : logs) {
          eventsJsonArr.put(internalLogEvent.toJsonObject());
        }
        jsonObject.put("logs", eventsJsonArr);
      }
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  public static InternalLogFile fromJsonString(final String jsonStr) {
    if (jsonStr == null) {
      return null;
    }
    try {
      final JSONObject obj = new JSONObject(jsonStr);
      final InternalLogFile internalLogFile = new InternalLogFile();

      if (obj.has("version")) {
        internalLogFile.version = obj.getInt("version");
      }

      if (obj.has("logs")) {
        // The cast throws if logs holds a non-array value. The whole parse then logs the error and
        // returns null.
        final JSONArray logsArr = (JSONArray) obj.get("logs");

        internalLogFile.logs = new ArrayList<>(logsArr.length());
        for (int i = 0; i < logsArr.length(); i++) {
          // getJSONObject throws on a non-object element, which fails the whole file. An element
          // that InternalLogEvent rejects returns null and is only skipped.
          final InternalLogEvent logEvent = InternalLogEvent.fromJsonObject(logsArr.getJSONObject(i));
          if (logEvent != null) {
            internalLogFile.logs.add(logEvent);
          }
        }
      }

      return internalLogFile;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
    }

    return null;
  }
}
