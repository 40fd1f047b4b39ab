/*
 * Holds a start and end pair of long values and converts it to and from an org.json object.
 * Writing emits both keys, while reading sets only the keys that are present, so a missing key
 * leaves its field at 0.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class TimeStamps implements JsonConvertible {

  private static final String sLogTag = TimeStamps.class.getSimpleName();

  public long start;
  public long end;

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("start", start);
      jsonObject.put("end", end);
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  /**
   * Returns null for a null input, or when a present key holds a value that cannot be read as a
   * long; that error is logged, not thrown.
   */
  public static TimeStamps fromJsonObject(final JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      final TimeStamps timeStamps = new TimeStamps();

      if (obj.has("start")) {
        timeStamps.start = obj.getLong("start");
      }

      if (obj.has("end")) {
        timeStamps.end = obj.getLong("end");
      }

      return timeStamps;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }

    return null;
  }
}
