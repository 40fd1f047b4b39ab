/*
 * A named event with an optional map of parameters, built fluently through withName and withParams
 * and serialized on top of the base timestamp. fillJsonObject writes the parent's keys first, then
 * name and params. fromJsonObject follows the same order by calling Event.fillFromJson first.
 * JsonUtils converts the map in both directions.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class GeneralEvent extends Event {

  private static final String sLogTag = GeneralEvent.class.getSimpleName();

  public String name;

  public HashMap<String, Object> params;

  //region Construction

  public GeneralEvent() {
    super();
  }

  public GeneralEvent(long timestamp) {
    super(timestamp);
  }

  //region with methods

  public GeneralEvent withName(String name) {
    this.name = name;
    return this;
  }

  public GeneralEvent withParams(HashMap<String, Object> params) {
    // Stores the caller's map reference, so later changes to that map show up in this event.
    this.params = params;
    return this;
  }

  //endregion

  //endregion

  //region  JSON Conversion

  @Override
  public void fillJsonObject(final JSONObject jsonObject) {
    super.fillJsonObject(jsonObject);
    try {
      jsonObject.putOpt("name", name);
      // A null params map produces no params key, and putOpt drops a null name.
      if (params != null) {
        jsonObject.put("params", JsonUtils.toJson(params));
      }
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }
  }

  public static GeneralEvent fromJsonObject(final JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      final GeneralEvent generalEvent = new GeneralEvent();

      Event.fillFromJson(obj, generalEvent);

      if (obj.has("name")) {
        generalEvent.name = obj.getString("name");
      }

      if (obj.has("params")) {
        generalEvent.params = JsonUtils.fromJson(obj.getJSONObject("params"));
      }

      return generalEvent;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }

    return null;
  }

  //endregion

  //region equals, hashCode, toString

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof GeneralEvent)) return false;

    // The timestamps must also match, through the base comparison, before name and params are
    // compared.
    if (!super.equals(o)) return false;

    final GeneralEvent that = (GeneralEvent) o;

    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    return params != null ? params.equals(that.params) : that.params == null;
  }

  @Override
  public int hashCode() {
    // Chains the timestamp hash with name and params using the usual multiply-by-31 step. Null
    // fields contribute 0.
    int result = super.hashCode();
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (params != null ? params.hashCode() : 0);
    return result;
  }

  //endregion
}
