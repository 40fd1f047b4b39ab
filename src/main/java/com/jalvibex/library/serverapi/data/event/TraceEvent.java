/*
 * A timed trace sample carrying a value of any type, serialized on top of the shared Event fields.
 * When writing, a string value shaped like a JSON object is embedded as a nested object through
 * getValueJsonObject. When reading, a "valueForListener" key replaces whatever "value" held.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceEvent extends Event implements Serializable
{
    private static final String sLogTag = TraceEvent.class.getSimpleName();

	/**
	 * May hold a String, a number, a Boolean or, after a nested object is parsed, a JSONObject.
	 */
	public Object value;

    public String valueForListener;

	public TraceEvent() {}

    public TraceEvent(long time)
    {
        super(time);
    }

    public TraceEvent withValue(Object modelValue)
    {
        value = modelValue;

        return this;
    }

    @Override
    public void fillJsonObject(JSONObject obj) {
        super.fillJsonObject(obj);

        try {
            JSONObject jValueAsObj = getValueJsonObject();

            // For example, the value "{\"a\":1}" is written as the object {"a":1}, while "{x" or 5
            // are written unchanged. A null value leaves out the key.
            obj.putOpt("value", jValueAsObj == null ? value : jValueAsObj);
            obj.putOpt("valueForListener", valueForListener);

        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    public static TraceEvent fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            TraceEvent result = new TraceEvent();

            Event.fillFromJson(obj, result);

            if (obj.has("value")) {
                // get returns the raw JSON type, so a nested object comes back as a JSONObject
                // rather than the string it may have started as.
                result.value = obj.get("value");
            }

            // After parsing, the valueForListener field itself stays null whatever the input held.
            if (obj.has("valueForListener")) {

                // When present, valueForListener takes the place of value.
                result.value = obj.getString("valueForListener");
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }

    @Override
    public String toString() {
        return "TraceEvent{" +
                "value=" + value +
                "} " + super.toString();
    }

    /**
     * Returns null for non-strings, for strings that do not both start with "{" and end with "}",
     * and for strings that fail to parse; only the last case is logged.
     */
    private JSONObject getValueJsonObject() {
        if (value instanceof String) {
            String valueAsStr = (String)value;

            if (valueAsStr.startsWith("{") && valueAsStr.endsWith("}")) {
                try {
                    return new JSONObject(valueAsStr);
                } catch (JSONException e) {
                    Logger.logError(sLogTag, "Failed to parse TraceEvent value: " + valueAsStr, e);
                }
            }
        }

        return null;
    }
}
