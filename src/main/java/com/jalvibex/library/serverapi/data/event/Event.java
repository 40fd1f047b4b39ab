/*
 * Base type for timestamped events that serialize to JSON. Subclasses extend it by overriding
 * fillJsonObject, and they call the static fillFromJson before reading their own keys.
 * toJsonObject creates the object and lets the overridden fillJsonObject chain add each layer's
 * keys. Equality and hashing here use only the timestamp.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class Event implements JsonConvertible, Serializable {

  private static final String sLogTag = Event.class.getSimpleName();

  public long timestamp;

  //region Construction

  public Event() {
    this(System.currentTimeMillis());
  }

  public Event(long timestamp) {
    this.timestamp = timestamp;
  }

  protected Event(Event src) {
    this.timestamp = src.timestamp;
  }

  //endregion

  //region  JSON Conversion

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    fillJsonObject(jsonObject);
    return jsonObject;
  }

  public void fillJsonObject(final JSONObject jsonObject) {
    try {
      jsonObject.put("timestamp", timestamp);
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }
  }

  /**
   * Sets only the timestamp on an existing event, and obj must be non-null. A value that cannot be
   * read as a long is logged and leaves the event's current timestamp unchanged.
   */
  public static void fillFromJson(final JSONObject obj , Event event) {
    try {
      if (obj.has("timestamp")) {
        event.timestamp = obj.getLong("timestamp");
      }
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }
  }

  //endregion

  //region equals, hashCode, toString

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof Event)) return false;

    final Event event = (Event) o;

    return timestamp == event.timestamp;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves, the same scheme
    // Long.hashCode uses.
    return (int) (timestamp ^ (timestamp >>> 32));
  }

  @Override
  public String toString() {
    return "Event{" +
        "timestamp=" + timestamp +
        '}';
  }

  //endregion

}
