/*
 * Reads a boolean from a TypedArray, resolving it through the context's resources when the entry
 * refers to a resource, and falling back to a default when no value is present.
 */
package com.jalvibex.library.util.gui;

import android.content.Context;
import android.content.res.TypedArray;

public class TypedArrayUtils {

    public static Boolean getBoolean(Context context, TypedArray typedArray, int index, boolean defaultValue) {
        Boolean value = getBooleanOrNull(context, typedArray, index);
        // Never returns null, because an absent value becomes defaultValue.
        return value != null ? value : defaultValue;
    }

    public static Boolean getBooleanOrNull(Context context, TypedArray typedArray, int index) {
        if (!typedArray.hasValue(index)) {
            return null;
        }
        //In case the value has a resourceId, it is resolved. Otherwise the simple value is returned
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId != 0) {
            return context.getResources().getBoolean(resourceId);
        }
        return typedArray.getBoolean(index, false);
    }

}
