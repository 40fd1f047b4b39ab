/*
 * Mutable single-value box; the no-argument constructor leaves value null.
 */
package com.jalvibex.library.util;

public class ValueHolder<T> {
    public T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }
}
