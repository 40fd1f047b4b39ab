/*
 * Null-tolerant string helpers: case conversion in a given or context locale, emptiness and
 * equality checks, byte decoding and class-name trimming.
 */
package com.jalvibex.library.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Locale;

public class StringUtils {
    private static String sLineSeparator;
    
    /**
     * Read from the system property on first use and cached afterwards.
     */
    public static String getLineSeparator() {
        if (sLineSeparator == null) {
            sLineSeparator = System.getProperty("line.separator");
        }
        
        return sLineSeparator;
    }
    
    public static String toUpperCase(Context context, String string) {
        return toUpperCase(string, context.getResources().getConfiguration().locale);
    }

    public static String toUpperCase(String string, Locale locale) {
        if (string == null) {
            return "";
        }

        return string.toUpperCase(locale);
    }

    public static String capitalizeAsInSentence(Context context, String string) {
        return capitalizeAsInSentence(string, context.getResources().getConfiguration().locale);
    }
    
    /**
     * Upper-cases the first char and lower-cases the rest: "hELLO wORLD" becomes "Hello world";
     * null or empty gives "".
     */
    public static String capitalizeAsInSentence(String string, Locale locale) {
        if (isEmpty(string)) {
            return "";
        }
        
        string = string.substring(0, 1).toUpperCase(locale) + (string.length() > 1 ? string.substring(1).toLowerCase(locale) : "");
        return string;
    }
    
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Without a charset name, the platform default charset decodes the bytes; Charset.forName
     * throws for an unknown name.
     */
    public static String convertToString(byte[] value, String charsetName) {
        return isNullOrEmpty(charsetName) ? new String(value) : new String(value, Charset.forName(charsetName));
    }

    /**
     * Returns the text after the last dot: "a.b.Foo" gives "Foo". No dot or a trailing dot gives
     * "", and null gives null.
     */
    public static String getSimpleClassName(String name) {
        if (name == null) {
            return null;
        }
        
        int index = name.lastIndexOf('.');
        if (index < 0 || index == name.length() - 1) {
            return "";
        }
        
        return name.substring(index + 1);
    }
    
    /**
     * Two nulls are equal, and null never equals a non-null value.
     */
    public static boolean equalsIgnoreCase(String value, String anotherValue) {
        return value == null ? anotherValue == null : value.equalsIgnoreCase(anotherValue);
    }

    private StringUtils() {}
}
