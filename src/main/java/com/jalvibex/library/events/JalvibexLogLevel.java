package com.jalvibex.library.events;

import java.util.logging.Level;

/**
 * Jalvibex log levels mapping to Android logcat levels.
 * <p>
 * The mapping between logcat and Jalvibex levels is:
 * <li>{@code E} - {@link #Error},
 * <li>{@code W} - {@link #Warning},
 * <li>{@code I} - {@link #Info},
 * <li>{@code D} - {@link #Debug},
 * <li>{@code V} - {@link #Verbose}
 */
public enum JalvibexLogLevel {
    /**
     * Error level matches Android's {@link android.util.Log#ERROR ERROR} level.
     */
    Error(1, 'E'),
    /**
     * Warning level matches Android's {@link android.util.Log#WARN WARN} level.
     */
    Warning(2, 'W'),
    /**
     * Info level matches Android's {@link android.util.Log#INFO INFO} level.
     */
    Info(3, 'I'),
    /**
     * Debug level matches Android's {@link android.util.Log#DEBUG DEBUG} level.
     */
    Debug(4, 'D'),
    /**
     * Verbose level matches Android's {@link android.util.Log#VERBOSE VERBOSE} level.
     */
    Verbose(5, 'V');

    /**
     * Ranks run from 1 (Error) to 5 (Verbose) in declaration order. fromIntValue depends on this
     * to index into values().
     */
    private int mIntValue;

    private char mLogcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol) {
        this.mIntValue = intValue;
        this.mLogcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return mIntValue;
    }
    public char getLogcatSymbol() { return mLogcatSymbol; }

    /**
     * Convert from java.util.logging.Level to {@code JalvibexLogLevel}
     *
     * @param level Log record level to convert
     * @return Converted log level
     */
    public static JalvibexLogLevel fromLogRecordLevel(Level level) {
        // Levels are compared by identity, so only the standard Level constants match. Any other
        // level, including a custom one or null, falls through to Verbose.
        if (level == Level.SEVERE) {
            return Error;
        } else if (level == Level.WARNING) {
            return Warning;
        } else if (level == Level.INFO || level == Level.CONFIG) {
            return Info;
        } else if (level == Level.FINE || level == Level.FINER) {
            return Debug;
        } else if (level == Level.FINEST) {
            return Verbose;
        } else {
            return Verbose;
        }
    }

    /**
     * Convert from logcat log level character to {@code JalvibexLogLevel}.
     *
     * @param logcatSymbol logcat log level character to match to {@code JalvibexLogLevel}.
     * @return Parsed log level or {@code null} if not matched.
     */
    public static JalvibexLogLevel fromLogcatSymbol(Character logcatSymbol) {
        if (logcatSymbol == null) {
            return null;
        }
        // Both cases are accepted. 'F'/'f' (logcat fatal) folds into Error because no higher level
        // exists.
        if (logcatSymbol == 'e' || logcatSymbol == 'E' || logcatSymbol == 'f' || logcatSymbol == 'F') {
            return Error;
        } else if (logcatSymbol == 'w' || logcatSymbol == 'W') {
            return Warning;
        } else if (logcatSymbol == 'i' || logcatSymbol == 'I') {
            return Info;
        } else if (logcatSymbol == 'd' || logcatSymbol == 'D') {
            return Debug;
        } else if (logcatSymbol == 'v' || logcatSymbol == 'V') {
            return Verbose;
        } else {
            return null;
        }
    }

    public static JalvibexLogLevel fromIntValue(int intValue){
        // The rank maps to an ordinal, e.g. 3 gives index 2, which is Info. A rank of 0, below 0
        // or above 5 returns null.
        int index = intValue - 1;
        JalvibexLogLevel[] values = JalvibexLogLevel.values();
        return (index < 0 || index >= values.length) ? null : values[index];
    }
}
