/*
 * Server reply to fetching messages, made of an ok flag, an optional error, and a result holding
 * paging meta, a list of received messages and an optional greeting. Data and Meta are plain
 * holders. toJsonObject nests them under "result" and "meta", and fromJsonObject rebuilds them,
 * creating each holder only when its key is present. Timestamps in Meta are longs in memory and
 * strings in JSON, converted with TimeUtils.formatTime and parseTime. Messages go through
 * JsonUtils with ReceivedMessage.FROM_JSON_CREATOR.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessagesResponse implements JsonConvertible
{
    private static final String sLogTag = GetMessagesResponse.class.getSimpleName();

	public boolean ok;
	
	public Error error;
	
	public Data result;

    public GetMessagesResponse() {
    }

	@Override
	public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            if (result != null) {
                JSONObject jData = new JSONObject();

                if (result.meta != null) {
                    JSONObject jMeta = new JSONObject();

                    // A since or till of 0 counts as unset and is not written. For example, since
                    // 0, a non-zero till and a null limit give a meta holding only "till".
                    if (result.meta.since != 0) {
                        jMeta.put("since", TimeUtils.formatTime(result.meta.since));
                    }

                    if (result.meta.till != 0) {
                        jMeta.put("till", TimeUtils.formatTime(result.meta.till));
                    }

                    if (result.meta.limit != null) {
                        jMeta.put("limit", result.meta.limit);
                    }

                    // meta is written even when every field is unset, which gives an empty object.
                    jData.put("meta", jMeta);
                }

                if (result.messages != null) {
                    JSONArray jMessages = JsonUtils.toJsonArray(result.messages);
                    // The messages key is added only when the helper yields an array.
                    if (jMessages != null) {
                        jData.put("messages", jMessages);
                    }
                }

                jData.putOpt("greeting", result.greeting);

                // jData is never null here, so "result" is present whenever result is non-null.
                obj.putOpt("result", jData);
            }

            obj.put("ok", ok);

            if (error != null) {
                obj.put("error", error.toJsonObject());
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return obj;
	}

    public static GetMessagesResponse fromJsonObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            GetMessagesResponse result = new GetMessagesResponse();

            if (obj.has("result")) {
                JSONObject jData = obj.getJSONObject("result");
                // A present "result" always yields a Data, even when it has none of the keys
                // below.
                result.result = new Data();

                if (jData.has("meta")) {
                    JSONObject jMeta = jData.getJSONObject("meta");
                    result.result.meta = new Meta();

                    if (jMeta.has("since")) {
                        // A missing since or till stays 0, which matches the unset value skipped
                        // when writing.
                        result.result.meta.since = TimeUtils.parseTime(jMeta.getString("since"));
                    }

                    if (jMeta.has("till")) {
                        result.result.meta.till = TimeUtils.parseTime(jMeta.getString("till"));
                    }

                    if (jMeta.has("limit")) {
                        // limit stays null when absent, which keeps it distinct from an explicit
                        // 0.
                        result.result.meta.limit = jMeta.getInt("limit");
                    }
                }

                if (jData.has("messages")) {
                    JSONArray jMessages = jData.getJSONArray("messages");
                    // Each element is built by ReceivedMessage.FROM_JSON_CREATOR; a non-array
                    // "messages" value throws and the whole response parses to null.
                    result.result.messages = JsonUtils.fromJsonArray(jMessages, ReceivedMessage.FROM_JSON_CREATOR);
                }

                if (jData.has("greeting")) {
                    result.result.greeting = jData.getString("greeting");
                }
            }

            if (obj.has("error")) {
                result.error = Error.fromJsonObject(obj.getJSONObject("error"));
            }

            if (obj.has("ok")) {
                // A missing "ok" leaves the flag false.
                result.ok = obj.getBoolean("ok");
            }

            return result;
        }
        catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), ex);
        }

        return null;
    }
	
	/**
	 * Holder for the result payload; every field may be null.
	 */
	public static class Data {
		
		public Meta meta;
		
		public ArrayList<ReceivedMessage> messages;
		
		public String greeting;
	}
	
	/**
	 * since and till use 0 for unset, and limit uses null.
	 */
	public static class Meta
	{
		public long since;
		
		public long till;
		
		public Integer limit;

	}

    /**
     * Adapter that lets generic helpers build this response from JSON.
     */
    public static final JsonObjectCreator<GetMessagesResponse> FROM_JSON_CREATOR = new JsonObjectCreator<GetMessagesResponse>() {
        @Override
        public GetMessagesResponse create(JSONObject jsonObject) {
            return GetMessagesResponse.fromJsonObject(jsonObject);
        }
    };

}
