/*
 * Converts in both directions between org.json values and plain Java maps, lists and models.
 * Writing goes through toJsonValue, which recurses into maps, collections and arrays and lets
 * JsonConvertible models write themselves. Reading goes through toMap and fromJsonValue, which
 * turn objects into HashMaps and arrays into ArrayLists. Model lists are read with a
 * JsonObjectCreator per element, and several methods are thin aliases of others.
 */
package com.jalvibex.library.serialization;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between org.json values and plain maps, lists and the library's models.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A null map gives an empty object, not null; JSONObject.put throws for NaN or infinite
     * numbers.
     */
    public static JSONObject toJson(Map<String, ?> map) throws JSONException {
        JSONObject result = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                result.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
        }
        return result;
    }

    public static JSONObject mapToJson(Map<String, ?> map) throws JSONException {
        return toJson(map);
    }

    /**
     * Maps, collections and arrays become JSON objects and arrays, null becomes JSONObject.NULL;
     * other values are kept as they are.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        // Null becomes JSONObject.NULL so the key stays in the object with an explicit null.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Map) {
            // The cast is unchecked: a map whose keys are not Strings fails with
            // ClassCastException inside toJson.
            return toJson((Map<String, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Reflection covers primitive arrays too: new int[]{1, 2} becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        // Checked after Map and Collection, so a model that is also one of those is written as a
        // map or list.
        if (value instanceof JsonConvertible) {
            return ((JsonConvertible) value).toJsonObject();
        }
        // Enums use toString, so NetworkEventType.Complete becomes "complete"; a Character 'a'
        // becomes "a".
        if (value instanceof Enum || value instanceof Character) {
            return value.toString();
        }
        // Strings, numbers, booleans and any other object are handed to JSONObject.put unchanged.
        return value;
    }

    /**
     * A JSONObject becomes a HashMap (nested objects and arrays too); null and JSONObject.NULL give
     * null; anything else throws.
     */
    public static HashMap<String, Object> toMap(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (!(json instanceof JSONObject)) {
            throw new JSONException("Not a JSON object: " + json);
        }
        JSONObject object = (JSONObject) json;
        HashMap<String, Object> result = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, fromJsonValue(object.get(key)));
        }
        return result;
    }

    public static HashMap<String, Object> mapFromJson(Object json) throws JSONException {
        return toMap(json);
    }

    public static HashMap<String, Object> fromJson(JSONObject json) throws JSONException {
        return toMap(json);
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        // Recurses like toMap: {"a":[1,{"b":null}]} becomes a map a=[1, {b=null}].
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap(value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Null text, text that is not a JSON object, or a creator failure give null.
     */
    public static <T> T fromJsonString(String json, JsonObjectCreator<T> creator) {
        // Parse and creator errors are swallowed without logging.
        if (json == null) {
            return null;
        }
        try {
            return creator.create(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, JsonObjectCreator<T> creator) {
        return fromJsonString(json, creator);
    }

    public static <T> ArrayList<T> fromJsonArray(JSONArray array, JsonObjectCreator<T> creator) throws JSONException {
        ArrayList<T> result = new ArrayList<>(array.length());
        // getJSONObject throws for an element that is not an object; items the creator returns as
        // null are dropped, so the result can be shorter than the array.
        for (int i = 0; i < array.length(); i++) {
            T item = creator.create(array.getJSONObject(i));
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(List<? extends JsonConvertible> items) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array; a null element throws NullPointerException.
        if (items != null) {
            for (JsonConvertible item : items) {
                array.put(item.toJsonObject());
            }
        }
        return array;
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    public static String toJsonString(JSONObject json) {
        // Null passes through as null rather than the text "null".
        return json == null ? null : json.toString();
    }

    public static String serialize(JSONObject json) {
        return toJsonString(json);
    }
}
