package com.jalvibex.library.attachment;

/**
 * A report being sent, as a ReportAttachmentsProvider sees it.
 */
public class Report {
    public enum Type {
        Bug,
        Crash,
        Error
    }

    public final Type type;
    public final String summary;

    public Report(Type type, String summary) {
        this.type = type;
        this.summary = summary;
    }
}
