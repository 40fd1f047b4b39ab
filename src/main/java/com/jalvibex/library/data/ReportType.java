package com.jalvibex.library.data;

/**
 * What started a report; toString() is the wire value of the issue source type.
 */
public enum ReportType {
    ShakeDevice("shake"),
    DialogFromCode("dialog"),
    Upload("upload"),
    Notification("notification");

    private final String value;

    ReportType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
