package com.jalvibex.library.network.data;

/**
 * A MIME type split into type and subtype, e.g. "application" and "json".
 */
public class ContentType {
    public final String type;
    public final String subtype;

    public ContentType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }
}
