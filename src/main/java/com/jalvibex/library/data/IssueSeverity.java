package com.jalvibex.library.data;

/**
 * The five severities of the report screen, lowest first. The int value is what the server gets.
 */
public enum IssueSeverity {
    VeryLow(1),
    Medium(2),
    High(3),
    Critical(4),
    Blocker(5);

    private final int intValue;

    IssueSeverity(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Unknown values give null.
     */
    public static IssueSeverity fromIntValue(int value) {
        for (IssueSeverity severity : values()) {
            if (severity.intValue == value) {
                return severity;
            }
        }
        return null;
    }
}
