/*
 * Generic interface with no members; implementing it adds no methods.
 */
package com.jalvibex.library.util;

public interface Marker<T> {
}
