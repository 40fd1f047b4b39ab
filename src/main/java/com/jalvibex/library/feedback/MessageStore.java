/*
 * Mirrors the in-memory lists and the greeting to a JSON object with the keys received, initial
 * and greeting. open must run first: until it sets the file, save does nothing and changes live
 * only in memory. Read and write failures are logged and swallowed, never thrown. Id lookups go
 * through indexOf, and merge and replace re-sort received by timestamp with MessageSorter.
 */
package com.jalvibex.library.feedback;

import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The feedback chat kept in one JSON file: received messages (oldest first), messages written but
 * not sent yet, and the greeting. Every change is written back at once. Callers synchronize on it.
 */
class MessageStore {
    private static final String TAG = "MessageStore";

    private File file;
    private ArrayList<ReceivedMessage> received = new ArrayList<>();
    private ArrayList<InitialMessage> initial = new ArrayList<>();
    private String greeting;
    private boolean newMessages;

    /**
     * Clears state first, so a missing or unreadable file gives an empty store; a failure after
     * received was parsed keeps that list.
     */
    void open(String path) {
        file = new File(path);
        received = new ArrayList<>();
        initial = new ArrayList<>();
        greeting = null;
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
            if (json.has("received")) {
                received = JsonUtils.fromJsonArray(json.getJSONArray("received"), ReceivedMessage.FROM_JSON_CREATOR);
            }
            if (json.has("initial")) {
                initial = JsonUtils.fromJsonArray(json.getJSONArray("initial"), InitialMessage.FROM_JSON_CREATOR);
            }
            // An absent key gives null, which is the state save writes by leaving the key out
            // through putOpt.
            greeting = json.optString("greeting", null);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read feedback messages", e);
        }
    }

    void reset() {
        received.clear();
        initial.clear();
        greeting = null;
        save();
    }

    void addGreeting(String text) {
        greeting = text;
        save();
    }

    /**
     * The text a synthetic greeting shows.
     */
    String getPendingText() {
        return greeting;
    }

    void addInitialMessage(InitialMessage message) {
        initial.add(message);
        save();
    }

    void addLocalMessage(ReceivedMessage message) {
        // Put at the front with no sort, so the list stays out of time order until a later sort.
        received.add(0, message);
        save();
    }

    void addMessages(List<ReceivedMessage> messages) {
        mergeMessages(messages);
    }

    /**
     * Adds the messages not kept yet (by id), keeps the list sorted, and notes whether any new
     * developer message arrived.
     */
    void mergeMessages(List<ReceivedMessage> messages) {
        // Reset on each merge, so hasNewMessages reflects only the latest call; a batch of
        // already-known ids sets it back to false.
        newMessages = false;
        for (ReceivedMessage message : messages) {
            // An id already stored, including one added earlier in this same batch, is skipped; a
            // null id never matches, so messages without an id are always added.
            if (indexOf(message.getId()) < 0) {
                received.add(message);
                if (message.type == MessageType.Developer) {
                    newMessages = true;
                }
            }
        }
        MessageSorter.sort(received);
        save();
    }

    boolean hasNewMessages() {
        return newMessages;
    }

    ArrayList<ReceivedMessage> getReceivedMessages() {
        // A shallow copy: callers can't resize or reorder the stored list but share the message
        // objects.
        return new ArrayList<>(received);
    }

    ArrayList<InitialMessage> getInitialMessages() {
        return new ArrayList<>(initial);
    }

    /**
     * Ids of developer messages not marked read.
     */
    ArrayList<String> getUnreadIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (ReceivedMessage message : received) {
            if (message.type == MessageType.Developer && message.status != ReceivedMessage.Status.Read && !message.isSynthetic) {
                ids.add(message.getId());
            }
        }
        return ids;
    }

    void markAsRead(List<String> ids) {
        for (ReceivedMessage message : received) {
            if (ids.contains(message.getId())) {
                message.status = ReceivedMessage.Status.Read;
            }
        }
        save();
    }

    /**
     * A sent message leaves the unsent list and is kept as the server returned it.
     */
    void replaceSent(InitialMessage sent, ReceivedMessage stored) {
        // List.remove drops the first element equal by equals; a null stored only removes the
        // unsent message and adds nothing.
        initial.remove(sent);
        if (stored != null && indexOf(stored.getId()) < 0) {
            received.add(stored);
            MessageSorter.sort(received);
        }
        save();
    }

    private int indexOf(String id) {
        for (int i = 0; i < received.size(); i++) {
            if (id != null && id.equals(received.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("received", JsonUtils.toJsonArray(received));
            json.put("initial", JsonUtils.toJsonArray(initial));
            json.putOpt("greeting", greeting);
            // Rewrites the whole file each time; on failure only the in-memory change remains.
            FileUtils.write(file, json.toString(), "UTF-8");
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to save feedback messages", e);
        }
    }
}
