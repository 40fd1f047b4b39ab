package com.jalvibex.library.logs;

/**
 * Takes a log line that passed the filter.
 */
public interface LogListener {
    void onLog(JalvibexLog log);
}
