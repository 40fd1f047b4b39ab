/*
 * Lists why a recorded request or response carries no body, each reason holding fixed wire text;
 * getValue returns it and getByString finds a reason by exact, case-sensitive match, returning
 * null when none matches, null input included.
 */
package com.jalvibex.library.network.data;

/**
 * Why a recorded request or response has no body.
 */
public enum NoBodyReason {
    None("none"),
    SizeTooLarge("size_too_large"),
    CantReadData("cant_read_data"),
    UnsupportedContentType("unsupported_content_type"),
    EncodedContent("encoded_content"),
    UnsupportedCharset("unsupported_charset");

    private final String value;

    NoBodyReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static NoBodyReason getByString(String value) {
        for (NoBodyReason reason : values()) {
            if (reason.value.equals(value)) {
                return reason;
            }
        }
        return null;
    }
}
