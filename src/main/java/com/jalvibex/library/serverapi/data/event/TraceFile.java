/*
 * A versioned array of traces converted to and from a JSON document with the keys "version" and
 * "traces", with each trace handled by Trace's own conversion. Parsing returns null on any
 * structural error and logs it.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TraceFile implements JsonConvertible
{
    private static final String sLogTag = TraceFile.class.getSimpleName();

	public int version;
	
	public Trace[] traces;

    public TraceFile()
    {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("version", version);

            // Null entries in the array are skipped, so the written array can be shorter than
            // traces.
            if (traces != null) {
                JSONArray jArray = new JSONArray();

                for (Trace trace : traces)
                    if (trace != null)
                        jArray.put(trace.toJsonObject());

                obj.put("traces", jArray);
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
    }

    public static TraceFile fromJsonString(String str) {
        if (str == null)
            return null;

        try {
            JSONObject obj = new JSONObject(str);
            TraceFile result = new TraceFile();

            if (obj.has("version")) {
                result.version = obj.getInt("version");
            }

            if (obj.has("traces")) {
                JSONArray jTrArr = (JSONArray)obj.get("traces");
                // The array is sized to the JSON length, and a trace that fails to parse leaves
                // null at its index, which keeps positions aligned with the input. For example,
                // three traces with a bad second one give [t0, null, t2], which toJsonObject then
                // writes back as two entries.
                result.traces = new Trace[jTrArr.length()];

                for (int i = 0; i < jTrArr.length(); i++) {
                    JSONObject jObj = jTrArr.getJSONObject(i);

                    Trace tr = Trace.fromJsonObject(jObj);
                    if (tr != null)
                    {
                        result.traces[i] = tr;
                    }
                }
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + str, ex);
        }

        return null;
    }
}
