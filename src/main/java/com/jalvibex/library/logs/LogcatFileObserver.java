/*
 * Reacts to each change of a logcat output file by reading it backwards from the end and grouping
 * lines into records separated by blank lines. Each record becomes a timestamped, leveled log
 * event. Reading stops at the first record that is older than the start time or equal to the
 * newest event of the previous pass, so a pass yields only what was appended since. The collected
 * events are put back in file order and handed to the log manager. A future created at the start
 * of every pass and completed in its finally block lets callers wait for the current read.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;
import android.text.TextUtils;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.SettableFuture;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ReversedLinesFileReader;

class LogcatFileObserver extends FileObserver {

    private static final String LOG_TAG = "a";

    /**
     * One cursor reused by every number parse: each call starts at the position the previous call
     * left and overwrites value.
     */
    private final ParseState cursor = new ParseState();

    private final String path;
    /**
     * Events stamped earlier than this are never dispatched; see isNewEvent.
     */
    private final long startTime;

    /**
     * Newest event seen in the last pass; the next backward pass stops on reaching an equal event.
     */
    private LogEvent lastEvent;
    /**
     * Last event built by parseEvent, kept across passes; a record without a header inherits its
     * timestamp.
     */
    private LogEvent previousEvent;

    /**
     * When set, parseEvent replaces the header line before the message is joined, so the
     * dispatched message carries the rewritten header.
     */
    private boolean rewriteLines;

    private SettableFuture<Void> future;

    private final Object lock = new Object();

    LogcatFileObserver(String path, int mask, long startTime) throws IOException {
        super(path, mask);
        this.path = path;
        this.startTime = startTime;
    }

    void setRewriteLines(boolean rewriteLines) {
        this.rewriteLines = rewriteLines;
    }

    @Override
    public void onEvent(final int code, final String path) {
        ReversedLinesFileReader reader = null;
        synchronized (lock) {
            // A fresh future per pass, so getFuture callers wait on the read now running or the
            // last one.
            future = new SettableFuture<>();
        }

        try {
            final List<String> logLines = new ArrayList<>();
            final List<LogEvent> events = new ArrayList<>();
            LogEvent first = null;
            LogEvent parsed;
            // Logcat headers carry no year, so every record in this pass gets the current calendar
            // year.
            final int year = Calendar.getInstance().get(Calendar.YEAR);

            File file = new File(this.path);

            if (!file.exists()) {
                Logger.warnOnce(LOG_TAG, "File doesn't exist: " + this.path);
                // The finally block still completes the future on this early return.
                return;   // nothing to do now
            }

            reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"));

            String line;
            // Lines arrive newest first, so each is inserted at index 0 to keep the record's lines
            // in file order.
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (logLines.size() > 0) {
                        // A blank line above a block with no header yet belongs inside a message,
                        // so collection continues until the header is reached.
                        if (LogcatParser.findHeaderIndex(logLines) == -1) {
                            // possible multiline message
                            logLines.add(0, line);
                            continue;
                        }

                        // A null result is skipped and scanning goes on with the next record
                        // above.
                        parsed = parseEvent(logLines, year);

                        if (parsed != null) {
                            // Reading backwards, the first record that parses is the newest in the
                            // file and becomes lastEvent.
                            if (first == null) {
                                first = parsed;
                            }

                            if (isNewEvent(parsed)) {
                                events.add(parsed);
                            } else {
                                // An old or already-seen record means everything above it is
                                // older, so scanning stops here.
                                logLines.clear();
                                break;
                            }
                        }

                        logLines.clear();
                    }
                } else {
                    logLines.add(0, line);
                }
            }

            FileSystemUtils.closeQuietly(reader);
            // Cleared so the finally block does not close the reader a second time.
            reader = null;

            // The topmost record has no blank line above it, so it is still pending when the loop
            // ends.
            if (logLines.size() > 0) {
                // parse last event
                parsed = parseAndCollect(logLines, events, year);
                if (parsed != null && first == null) {
                    first = parsed;
                }
            }

            lastEvent = first;

            // Collected newest first; reversing restores the order they were written in.
            Collections.reverse(events);

            LogcatManager.getInstance().dispatchEvents(events);

        } catch (Exception | OutOfMemoryError ex) {
            // skip this update
        } finally {
            FileSystemUtils.closeQuietly(reader);
            // Runs on every exit, including the missing-file return and caught errors, so waiters
            // are released.
            finishRead();
        }
    }

    Future<?> getFuture() {
        synchronized (lock) {
            return future;
        }
    }

    private void finishRead() {
        synchronized (lock) {
            future.set(null);
        }
    }

    /**
     * Appends the parsed event only when isNewEvent accepts it, but returns it either way so the
     * caller can still take it as the newest.
     */
    private LogEvent parseAndCollect(List<String> logLines, List<LogEvent> events, int year) {
        LogEvent parsed = parseEvent(logLines, year);

        if (parsed != null) {
            if (!isNewEvent(parsed)) {
                return parsed;
            }

            events.add(parsed);
        }

        return parsed;
    }

    /**
     * Returns null when the header is unusable and no earlier event exists, or when parsing
     * throws.
     */
    private LogEvent parseEvent(List<String> logLines, int year) {
        LogEvent event;

        try {
            int headerIndex = LogcatParser.findHeaderIndex(logLines);

            if (headerIndex != -1) {

                final String header = logLines.get(headerIndex);
                final char[] chars = header.toLowerCase(Locale.ENGLISH).toCharArray();

                // Six successive reads take month, day, hour, minute, second and milliseconds; a
                // header "[ 03-14 10:22:05.123 ..." gives 3, 14, 10, 22, 5, 123.
                LogcatParser.parseNumberAt(chars, 0, cursor);
                Integer month = cursor.value;
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                Integer day = cursor.value;
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                Integer hour = cursor.value;
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                Integer minute = cursor.value;
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                Integer sec = cursor.value;
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                Integer millis = cursor.value;

                if (month == null || day == null || hour == null ||
                        minute == null || sec == null || millis == null) {
                    Logger.logWarning(LOG_TAG, "Log record has invalid format: [" +
                            TextUtils.join(StringUtils.getLineSeparator(), logLines) + "]");
                    return null;
                }

                // The header's month is passed reduced by one, so 3 from the example goes in as 2.
                long timestamp = TimeUtils.toTimestamp(year, month - 1, day, hour, minute, sec, millis);
                event = new LogEvent(timestamp);

                if (rewriteLines) {
                    logLines.set(headerIndex, LogcatParser.keepFirstCharAndTail(header, cursor.position));
                }

                // These two reads step over the next two numbers, the process and thread ids in
                // logcat's long format, so the next non-space character is the level letter.
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);
                LogcatParser.parseNumberAt(chars, cursor.position, cursor);

                event.level = JalvibexLogLevel.fromLogcatSymbol(LogcatParser.nextNonSpaceChar(chars, cursor.position))
                        .getIntValue();

            } else {

                Logger.logWarning(LOG_TAG, "Log record has invalid format: [" +
                        TextUtils.join(StringUtils.getLineSeparator(), logLines) + "]");

                // Headerless lines reuse the last built event's timestamp and get no level.
                if (previousEvent != null) {
                    event = new LogEvent(previousEvent.timestamp);
                } else {
                    return null;
                }
            }

            // The message holds every line of the record, header included.
            event.message = TextUtils.join(StringUtils.getLineSeparator(), logLines);

            previousEvent = event;

            return event;
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "Failed to parse logcat message: " + logLines, ex);
            if (logLines != null) {
                Jalvibex.log(TextUtils.join(StringUtils.getLineSeparator(), logLines));
            }
        }

        return null;
    }

    private boolean isNewEvent(LogEvent event) {
        // New means stamped at or after startTime and not equal to the newest event of the last
        // pass.
        return event.timestamp >= startTime && !(lastEvent != null && lastEvent.equals(event));
    }
}
