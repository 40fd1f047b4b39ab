/*
 * Implemented by models that can write themselves as one JSONObject.
 */
package com.jalvibex.library.serialization;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJsonObject();
}
