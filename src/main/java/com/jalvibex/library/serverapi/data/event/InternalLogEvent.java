/*
 * A log event that also records a bundle_id string, layered on LogEvent for JSON conversion and
 * copying. Serialization runs through the LogEvent and Event fillJsonObject methods before adding
 * bundle_id. Parsing reuses LogEvent.fillFromJson for the timestamp, message and level.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class InternalLogEvent extends LogEvent {

  private static final String sLogTag = InternalLogEvent.class.getSimpleName();

  public String bundle_id;

  //region Construction

  public InternalLogEvent() {
    super();
  }

  /**
   * The LogEvent copy constructor carries over timestamp, message and level, and bundle_id is then
   * copied here.
   */
  public InternalLogEvent(InternalLogEvent src) {
    super(src);
    this.bundle_id = src.bundle_id;
  }

  public InternalLogEvent(long timestamp) {
    super(timestamp);
  }

  //region with methods

  public InternalLogEvent withBundleId(String bundleId) {
    this.bundle_id = bundleId;
    return this;
  }

  //endregion

  //endregion

  //region  JSON Conversion

  @Override
  public void fillJsonObject(final JSONObject jsonObject) {
    super.fillJsonObject(jsonObject);

    try {
      jsonObject.putOpt("bundle_id", bundle_id);
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }
  }

  public static InternalLogEvent fromJsonObject(final JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      final InternalLogEvent internalLogEvent = new InternalLogEvent();
      LogEvent.fillFromJson(obj, internalLogEvent);

      if (obj.has("bundle_id")) {
        internalLogEvent.bundle_id = obj.getString("bundle_id");
      }

      return internalLogEvent;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }

    return null;
  }

  /**
   * A string that is not a valid JSON object fails in the JSONObject constructor. The error is
   * logged and null is returned.
   */
  public static InternalLogEvent fromJson(final String jsonStr) {
    try {
      final JSONObject obj = new JSONObject(jsonStr);
      return fromJsonObject(obj);
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
    }

    return null;
  }

  //endregion
}
