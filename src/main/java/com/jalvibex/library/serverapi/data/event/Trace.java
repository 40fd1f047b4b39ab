/*
 * A named, typed series of trace events with the same JSON round trip as the other event
 * containers. toJsonObject writes name, type and each event's JSON under "events", and
 * fromJsonObject rebuilds the events through TraceEvent.fromJsonObject. withName and withType each
 * set a field and return the same instance so the calls can be chained, as in new
 * Trace().withName(n).withType(t).
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trace implements JsonConvertible, Serializable
{
    private static final String sLogTag = Trace.class.getSimpleName();

	public String name;
	
	public String type;
	
	public List<TraceEvent> events;

    public Trace()
    {
    }

    public Trace withName(String modelName)
    {
        name = modelName;

        return this;
    }

    public Trace withType(String modelType)
    {
        type = modelType;

        return this;
    }

    /**
     * toString returns the lower-case strings "string", "number" and "bool". The type field itself
     * is a plain String and is not checked against these.
     */
    public static enum Type {
		String("string"),
		Number("number"),
		Bool("bool");
		
		private String mStringValue;
		
		Type(String stringValue)
		{
			mStringValue = stringValue;
		}
		
		@Override
		public String toString()
		{
			return mStringValue;
		}
	}

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // putOpt leaves out name and type when they are null. events is written only when the
            // list is non-null, and a null element in it throws and stops the write.
            obj.putOpt("name", name);
            obj.putOpt("type", type);

            if (events != null) {
                JSONArray jArray = new JSONArray();

                for (TraceEvent evt : events)
                    jArray.put(evt.toJsonObject());

                obj.put("events", jArray);
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static Trace fromJsonObject(JSONObject obj) {
        // Returns null for a null input or for any parse error, such as a non-array "events"
        // value.
        if (obj == null) {
            return null;
        }

        try {
            Trace result = new Trace();

            if (obj.has("name")) {
                result.name = obj.getString("name");
            }

            if (obj.has("type")) {
                result.type = obj.getString("type");
            }

            if (obj.has("events")) {
                JSONArray jEvtArr = (JSONArray)obj.get("events");
                result.events = new ArrayList<>(jEvtArr.length());

                for (int i = 0; i < jEvtArr.length(); i++) {
                    JSONObject jObj = jEvtArr.getJSONObject(i);

                    TraceEvent evt = TraceEvent.fromJsonObject(jObj);
                    // Events that fail to parse are left out instead of failing the whole trace.
                    if (evt != null)
                    {
                        result.events.add(evt);
                    }
                }
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }
}
