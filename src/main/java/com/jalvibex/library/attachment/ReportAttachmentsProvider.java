package com.jalvibex.library.attachment;

import java.io.File;
import java.util.List;

/**
 * Set by the host (Jalvibex.setReportAttachmentsProvider): files to add to a report's bundle.
 */
public interface ReportAttachmentsProvider {
    List<File> getAttachments(Report report);
}
