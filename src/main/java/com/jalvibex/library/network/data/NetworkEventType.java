/*
 * Names the phases of a recorded exchange, each with fixed wire text; toString returns that text
 * and getByString maps it back by exact match, giving null for unknown or null input.
 */
package com.jalvibex.library.network.data;

/**
 * Phase of a recorded network exchange; toString() is the wire value.
 */
public enum NetworkEventType {
    Before("before"),
    Complete("complete"),
    Errors("error"),
    Redirect("redirect");

    private final String value;

    NetworkEventType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static NetworkEventType getByString(String value) {
        for (NetworkEventType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
