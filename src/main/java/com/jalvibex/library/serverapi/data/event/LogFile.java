/*
 * A versioned list of LogEvent entries serialized as a JSON document with the keys version and
 * logs. toJsonObject converts each entry through LogEvent's fillJsonObject chain. fromJsonString
 * parses the string and rebuilds the entries with LogEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFile implements JsonConvertible {

  private static final String sLogTag = LogFile.class.getSimpleName();

  public int version;

  public List<LogEvent> logs;

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.putOpt("version", version);

      if (logs != null) {
        final JSONArray eventsJsonArr = new JSONArray();
        for (LogEvent logEvent : logs) {
          // A null entry in logs throws inside this loop. The catch logs it, and the result then
          // carries version but no logs key.
          eventsJsonArr.put(logEvent.toJsonObject());
        }
        jsonObject.put("logs", eventsJsonArr);
      }
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  public static LogFile fromJsonString(final String jsonStr) {
    if (jsonStr == null) {
      return null;
    }
    try {
      final JSONObject obj = new JSONObject(jsonStr);
      final LogFile logFile = new LogFile();

      if (obj.has("version")) {
        logFile.version = obj.getInt("version");
      }

      if (obj.has("logs")) {
        final JSONArray logsArr = (JSONArray) obj.get("logs");

        logFile.logs = new ArrayList<>(logsArr.length());
        for (int i = 0; i < logsArr.length(); i++) {
          final LogEvent logEvent = LogEvent.fromJsonObject(logsArr.getJSONObject(i));
          // LogEvent.fromJsonObject logs a bad message or level value internally rather than
          // failing. The entry is still added with whatever fields were set before the failure.
          if (logEvent != null) {
            logFile.logs.add(logEvent);
          }
        }
      }

      return logFile;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
    }

    return null;
  }

}
