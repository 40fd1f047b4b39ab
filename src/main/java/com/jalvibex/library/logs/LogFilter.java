package com.jalvibex.library.logs;

import com.jalvibex.library.serverapi.data.event.LogEvent;

/**
 * Set by the host (Jalvibex.setLogFilter). It may change the line and hands each line it keeps to
 * the listener; a line not handed on is dropped.
 */
public interface LogFilter {
    void filter(LogEvent log, LogListener listener);
}
