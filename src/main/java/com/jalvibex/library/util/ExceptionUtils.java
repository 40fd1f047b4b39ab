package com.jalvibex.library.util;

import com.jalvibex.library.data.CrashInfo;

/**
 * Looks for an exception class in a cause chain.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The chain is a Throwable's causes, or a recorded CrashInfo.ExceptionInfo and its inner ones
     * (matched by class name).
     */
    public static boolean hasSpecificException(Object exception, Class<? extends Throwable> cls) {
        if (exception instanceof Throwable) {
            for (Throwable t = (Throwable) exception; t != null; t = t.getCause()) {
                if (cls.isInstance(t)) {
                    return true;
                }
                if (t.getCause() == t) {
                    break;
                }
            }
        } else if (exception instanceof CrashInfo.ExceptionInfo) {
            for (CrashInfo.ExceptionInfo info = (CrashInfo.ExceptionInfo) exception; info != null; info = info.cause) {
                if (cls.getName().equals(info.name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
