package com.jalvibex.library.feedback;

import java.util.ArrayList;

/**
 * Told of new developer messages, by their ids.
 */
public interface OnNewFeedbackListener {
    void onNewFeedback(ArrayList<String> messageIds);
}
