package com.jalvibex.library.logs;

import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * A log line as a host's LogFilter sees it.
 */
public interface JalvibexLog {
    String getMessage();
    void setMessage(String message);
    JalvibexLogLevel getLevel();
    void setLevel(JalvibexLogLevel level);
}
