package com.jalvibex.library.feedback;

/**
 * What the feedback screen shows: loading, sending, all loaded, or an error.
 */
public class FeedbackState {
    public enum FeedbackErrorKind {
        General,
        NetworkRelated
    }

    public FeedbackErrorKind errorKind;
    public boolean exhausted;
    public boolean loading;
    public boolean isLoading;
    public boolean isSending;
}
