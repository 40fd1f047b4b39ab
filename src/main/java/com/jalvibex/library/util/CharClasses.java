/*
 * Immutable set of the ten ASCII digits plus overflow-free comparisons, a half-open range overlap
 * test and null-tolerant string equality.
 */
package com.jalvibex.library.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Small comparison helpers and the digit character class.
 */
public final class CharClasses {
    public static final Set<Character> numberChars;

    static {
        Set<Character> digits = new HashSet<>();
        for (char c = '0'; c <= '9'; c++) {
            digits.add(c);
        }
        // Wrapped unmodifiable, so callers sharing this static set cannot add or remove
        // characters.
        numberChars = Collections.unmodifiableSet(digits);
    }

    private CharClasses() {
    }

    public static int compare(int a, int b) {
        // Returns only -1, 0 or 1 rather than a - b, which would overflow for inputs like
        // Integer.MIN_VALUE and 1.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int compareLongs(long a, long b) {
        return compare(a, b);
    }

    /**
     * Whether the ranges [start1, end1) and [start2, end2) share a point.
     */
    public static boolean overlaps(int start1, int end1, int start2, int end2) {
        // Ends are exclusive: [0, 5) and [5, 8) give 0 < 8 but not 5 < 5, so no overlap.
        return start1 < end2 && start2 < end1;
    }

    public static boolean stringsEqual(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
