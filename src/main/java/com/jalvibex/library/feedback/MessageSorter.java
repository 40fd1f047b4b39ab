/*
 * Two stateless helpers for feedback messages. COMPARATOR is a Matcher that treats two messages as
 * the same when both are non-null and their ids compare equal via CharClasses.stringsEqual. sort
 * orders a list in place by timestamp through CharClasses.compare.
 */
package com.jalvibex.library.feedback;

import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.CharClasses;
import com.jalvibex.library.util.Matcher;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders feedback messages by time and tells whether two are the same message (same id).
 */
public final class MessageSorter {
    public static final Matcher<Message> COMPARATOR = new Matcher<Message>() {
        @Override
        public boolean matches(Message element, Message sought) {
            // A null on either side yields false before any id is read.
            return element != null && sought != null && CharClasses.stringsEqual(element.getId(), sought.getId());
        }
    };

    private MessageSorter() {
    }

    /**
     * Oldest first.
     */
    public static void sort(List<ReceivedMessage> messages) {
        Collections.sort(messages, new Comparator<ReceivedMessage>() {
            @Override
            public int compare(ReceivedMessage lhs, ReceivedMessage rhs) {
                return CharClasses.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });
    }
}
