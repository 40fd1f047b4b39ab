package com.jalvibex.library.attachment;

import java.io.File;
import java.util.List;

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
    public final List<File> attachments;

    public Report(Type type, String summary, List<File> attachments) {
        this.type = type;
        this.summary = summary;
        this.attachments = attachments;
    }
}
