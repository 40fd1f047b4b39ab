/*
 * Pluggable test deciding whether an element matches the sought value.
 */
package com.jalvibex.library.util;

public interface Matcher<T> {
    boolean matches(T element, T sought);
}
