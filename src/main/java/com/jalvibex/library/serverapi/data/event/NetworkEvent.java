/*
 * Describes one network request or WebSocket event on top of the base timestamp: identity, URL,
 * method, status, size, error text and a NetworkEventGeneralCustom payload. It can be built empty,
 * copied from another NetworkEvent, or converted from an ExchangeNetworkEvent. That conversion
 * maps the WebSocket type string to the enum and moves body, headers and custom error into the
 * custom object. fillJsonObject extends the base JSON with these fields, and fromJsonObject reads
 * them back key by key.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkEvent extends Event {

    public long getSize() {
        return size;
    }

    /**
     * Negative sizes are clamped to 0, so setSize(-5) stores 0. The constructors and
     * fromJsonObject assign the field directly and skip this clamp.
     */
    public void setSize(long size) {
        this.size = Math.max(0, size);
    }

    public enum
    WebSocketEventType {
        Open("open"),
        Send("send"),
        Message("message"),
        Close("close"),
        Error("error");
        private String mStringValue;
        WebSocketEventType(String value) { mStringValue = value; }
        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * Searches the five constants in order, comparing their wire strings; "close" gives Close.
         * A string that matches none yields null rather than an exception.
         */
        public static WebSocketEventType get(final String stringValue) {
            for (final WebSocketEventType action : WebSocketEventType.values()) {
                if (ObjectUtils.equals(action.toString(), stringValue)) {
                    return action;
                }
            }
            return null;
        }
    }

    private static final String sLogTag = NetworkEvent.class.getSimpleName();

    public String id;
    public String type;
    public String url;
    private long size;
    public String method;
    public int status;
    public String error;
    public NetworkEventGeneralCustom custom;

    /**
     * Both copy constructors copy isSupplement and isFiltered, but the JSON methods handle only
     * isSupplement, so isFiltered is lost in a JSON round trip.
     */
    public boolean isSupplement;
    public String no_body_reason;
    /**
     * A Boolean rather than a boolean, so it can be null, in which case putOpt leaves the key out.
     */
    public Boolean is_from_cache;
    public WebSocketEventType event;
    public boolean isFiltered;


    //region Construction

    public NetworkEvent() {
        super();
    }

    public NetworkEvent(NetworkEvent src) {
        super(src);
        this.id = src.id;
        this.type = src.type;
        this.url = src.url;
        this.size = src.size;
        this.method = src.method;
        this.status = src.status;
        this.error = src.error;
        // custom goes through NetworkEventGeneralCustom's copy constructor instead of taking the
        // source reference.
        this.custom = new NetworkEventGeneralCustom(src.custom);
        this.isSupplement = src.isSupplement;
        this.no_body_reason = src.no_body_reason;
        this.is_from_cache = src.is_from_cache;
        this.event = src.event;
        this.isFiltered = src.isFiltered;
    }

    public NetworkEvent(long timestamp) {
        super(timestamp);
    }

    public NetworkEvent(ExchangeNetworkEvent src) {
        super(src.timestamp);
        this.id = src.id;
        this.type = src.type;
        this.url = src.url;
        this.size = src.size;
        this.method = src.method;
        this.status = src.status;
        this.error = src.error;
        this.isSupplement = src.isSupplement;
        this.isFiltered = src.isFiltered;
        this.no_body_reason = src.no_body_reason;
        this.is_from_cache = src.is_from_cache;
        // An unrecognised WebSocket type string leaves event null.
        this.event = WebSocketEventType.get(src.webSocketEventType);

        this.custom = new NetworkEventGeneralCustom();
        this.custom.body = src.body;
        // no_body_reason is stored both on the event and inside custom.
        this.custom.no_body_reason = src.no_body_reason;
        this.custom.setError(src.customError);

        // headers is always a fresh map, left empty when the source has none. Entries are copied
        // one by one, so the two maps stay independent.
        this.custom.headers = new HashMap<>();
        if (src.headers != null) {
            for (Map.Entry<String, String> entry : src.headers.entrySet()) {
                this.custom.headers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The base no-argument constructor runs implicitly, so the timestamp is the current time.
     */
    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }

    //endregion

    //region  JSON Conversion

    @Override
    public void fillJsonObject(final JSONObject jsonObject) {
        super.fillJsonObject(jsonObject);

        try {
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("url", url);
            // size and status are primitives and are always written, 0 included. putOpt omits null
            // string fields.
            jsonObject.put("size", size);
            jsonObject.putOpt("method", method);
            jsonObject.put("status", status);
            jsonObject.putOpt("error", error);
            if (custom != null) {
                jsonObject.putOpt("custom", custom.toJsonObject());
            }
            jsonObject.put("isSupplement", isSupplement);
            jsonObject.putOpt("no_body_reason", no_body_reason);
            jsonObject.putOpt("is_from_cache", is_from_cache);
            if (event != null) {
                // The enum is written as its lowercase wire string from toString, not its constant
                // name, which matches what WebSocketEventType.get expects when reading.
                jsonObject.put("event", event.toString());
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    public static NetworkEvent fromJsonObject(final JSONObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            // Inside this method the local NetworkEvent refers to the instance, not the class.
            final NetworkEvent NetworkEvent = new NetworkEvent();

            Event.fillFromJson(obj, NetworkEvent);

            if (obj.has("id")) {
                NetworkEvent.id = obj.getString("id");
            }

            if (obj.has("type")) {
                NetworkEvent.type = obj.getString("type");
            }

            if (obj.has("url")) {
                NetworkEvent.url = obj.getString("url");
            }

            if (obj.has("size")) {
                NetworkEvent.size = obj.getLong("size");
            }

            if (obj.has("method")) {
                NetworkEvent.method = obj.getString("method");
            }

            if (obj.has("status")) {
                NetworkEvent.status = obj.getInt("status");
            }

            if (obj.has("error")) {
                NetworkEvent.error = obj.getString("error");
            }

            if (obj.has("custom")) {
                NetworkEvent.custom = NetworkEventGeneralCustom.fromJsonObject(obj.getJSONObject("custom"));
            }

            if (obj.has("isSupplement")) {
                NetworkEvent.isSupplement = obj.getBoolean("isSupplement");
            }

            if (obj.has("no_body_reason")) {
                NetworkEvent.no_body_reason = obj.getString("no_body_reason");
            }

            if (obj.has("is_from_cache")) {
                NetworkEvent.is_from_cache = obj.getBoolean("is_from_cache");
            }

            if (obj.has("event")) {
                // An event string that matches no constant sets event to null instead of failing
                // the parse.
                NetworkEvent.event = WebSocketEventType.get(obj.getString("event"));
            }

            return NetworkEvent;
        } catch (Exception e) {
            Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
        }

        return null;
    }

    public static NetworkEvent fromJson(final String jsonStr) {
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
