package com.jalvibex.library.serverapi.data.feedback;

/**
 * Who wrote a feedback message. The wire value is the lower-case name.
 */
public enum MessageType {
    Developer("developer"),
    User("user");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Unknown or null values give null.
     */
    public static MessageType get(String value) {
        for (MessageType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
