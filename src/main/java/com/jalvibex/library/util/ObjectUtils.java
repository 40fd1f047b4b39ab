/*
 * Null-tolerant equality, varargs hashing, class-instance checks and identity-based keys for
 * objects.
 */
package com.jalvibex.library.util;

import java.util.Arrays;

public class ObjectUtils {

    /**
     * Two nulls are equal; otherwise value's own equals decides.
     */
    public static boolean equals(Object value, Object other) {
        if (value == null) {
            return other == null;
        }

        return value.equals(other);
    }

    public static int hash(Object... items) {
        return Arrays.hashCode(items);
    }

    public static boolean isInstance(Class thisClass, Object otherObject) {
        if (thisClass == null) {
            return false;
        }

        return thisClass.isInstance(otherObject);
    }

    /**
     * Class name plus identity hash, for example "java.lang.Object_12345"; a null object throws
     * NullPointerException.
     */
    public static String getInstanceKey(Object object) {
        return object.getClass().getName()
                + "_"
                + System.identityHashCode(object);
    }

}
