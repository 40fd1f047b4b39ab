package com.jalvibex.library.serverapi.data.feedback;

/**
 * A feedback chat message, either received from the server or written locally.
 */
public interface Message {
    String getId();
    String getText();
    MessageType getType();
    long getTimestamp();
}
