package com.jalvibex.library;

import android.os.DeadObjectException;

import java.io.IOException;

/**
 * A library failure with the kind of error, which decides how the upload queue reacts.
 */
public class JalvibexException extends Exception {

    public enum JalvibexErrorType {
        Unknown,
        DeadSystem,
        InvalidAppToken,
        NetworkUnavailable,
        SessionNotInitialized,
        ServerError;

        /**
         * The type a failure stands for: its own for a JalvibexException, NetworkUnavailable for an
         * I/O failure, DeadSystem when the system process is gone.
         */
        public static JalvibexErrorType fromThrowable(Throwable throwable) {
            if (throwable instanceof JalvibexException) {
                return ((JalvibexException) throwable).getErrorType();
            }
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof DeadObjectException || "android.os.DeadSystemException".equals(t.getClass().getName())) {
                    return DeadSystem;
                }
            }
            if (throwable instanceof IOException) {
                return NetworkUnavailable;
            }
            return Unknown;
        }

        public static JalvibexErrorType from(Throwable throwable) {
            return fromThrowable(throwable);
        }
    }

    private JalvibexErrorType errorType = JalvibexErrorType.Unknown;

    public JalvibexException(String message) {
        super(message);
    }

    public JalvibexErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(JalvibexErrorType errorType) {
        this.errorType = errorType;
    }

    public JalvibexException withErrorType(JalvibexErrorType errorType) {
        this.errorType = errorType;
        return this;
    }
}
