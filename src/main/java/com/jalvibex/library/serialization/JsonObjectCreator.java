/*
 * Builds one model of type T from a parsed JSONObject.
 */
package com.jalvibex.library.serialization;

import org.json.JSONObject;

public interface JsonObjectCreator<T> {
    T create(JSONObject object);
}
