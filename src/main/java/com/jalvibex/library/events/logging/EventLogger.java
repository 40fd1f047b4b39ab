/*
 * Records arrive from any thread through log, record, addEvent, trace and putTraceEvent, and each
 * one is added to an in-memory list under lock. flush is serialized on the instance monitor: it
 * snapshots and clears those lists under the same lock, then does the disk I/O outside it. Each
 * target file is read, appended to and rewritten whole with a version field. A second monitor,
 * filesInUse, guards the set of file names being written, so isFileInUse reports whether a file is
 * being written at that moment. flushedGeneration ties the flushes together: when the generation
 * changes, the next flush seeds the system traces from the provider.
 */
package com.jalvibex.library.events.logging;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.TraceEventsProvider;
import com.jalvibex.library.resourcestore.FileResourceStore;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.GeneralEventFile;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.LogFile;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEventFile;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.TraceFile;
import com.jalvibex.library.util.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The hub that records what happens into the current bundle: log lines, user and system events,
 * network events, touches, and user and system traces. Records are kept in memory and flush()
 * appends them to the current generation's files (logs.json, events.user.json, ...). System trace
 * changes are told to the listener as (name, value) while events are enabled.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    /**
     * Written as the "version" key into every file this class writes.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Whether the app is shown; toString() is the trace value.
     */
    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private final String value;

        AppState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * The inverse of toString: "foreground" gives Foreground, but "Foreground", null or any
         * other string throws IllegalArgumentException.
         */
        public static AppState parse(String value) {
            for (AppState state : values()) {
                if (state.value.equals(value)) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown app state: " + value);
        }
    }

    /**
     * Whether screen capture runs; toString() is the value of the "capture" trace.
     */
    public enum CaptureState {
        Active("active"),
        Paused("paused");

        private final String value;

        CaptureState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Guards every in-memory list and trace map below; flush holds it only while copying and
     * clearing, never during file I/O.
     */
    private final Object lock = new Object();
    private final List<LogEvent> logs = new ArrayList<>();
    private final List<InternalLogEvent> internalLogs = new ArrayList<>();
    private final List<GeneralEvent> userEvents = new ArrayList<>();
    private final List<GeneralEvent> systemEvents = new ArrayList<>();
    private final List<NetworkEvent> networkEvents = new ArrayList<>();
    private final List<TouchEvent> touches = new ArrayList<>();
    /**
     * LinkedHashMap keeps trace names in the order they were first recorded, and that order
     * carries into the order in which traces are written.
     */
    private final Map<String, List<TraceEvent>> userTraces = new LinkedHashMap<>();
    private final Map<String, List<TraceEvent>> systemTraces = new LinkedHashMap<>();
    /**
     * The latest event for each system trace name; unlike systemTraces, flush does not clear it,
     * so getTraceValue still answers after a flush.
     */
    private final Map<String, TraceEvent> lastSystemTraces = new HashMap<>();
    /**
     * Holds file names, not full paths, of files being written, and is guarded by its own monitor
     * rather than by lock.
     */
    private final Set<String> filesInUse = new HashSet<>();
    /**
     * Starts true; it only decides whether the listener hears trace changes.
     */
    private volatile boolean enabled = true;
    private volatile EventListener listener;
    private volatile TraceEventsProvider traceEventsProvider;
    /**
     * The generation last flushed into, written only inside the synchronized flush; when the
     * store's generation differs from it, flush seeds system traces from the provider.
     */
    private int flushedGeneration = -1;

    public void log(String message) {
        log(message, JalvibexLogLevel.Info);
    }

    public void log(String message, JalvibexLogLevel level) {
        LogEvent event = new LogEvent().withMessage(message);
        event.setLevel(level);
        record(event);
    }

    public void record(LogEvent event) {
        synchronized (lock) {
            logs.add(event);
        }
    }

    /**
     * Adds the whole list in one locked step, so a concurrent flush sees either all of it or none
     * of it.
     */
    public void record(List<LogEvent> events) {
        synchronized (lock) {
            logs.addAll(events);
        }
    }

    /**
     * A user event (Jalvibex.event), or an internal log, network event or touch by its type.
     */
    public void addEvent(Event event) {
        // Checks run from InternalLogEvent down to GeneralEvent and the first match wins, so an
        // event that matches several types goes only to the earliest list; an event matching none
        // is dropped.
        synchronized (lock) {
            if (event instanceof InternalLogEvent) {
                internalLogs.add((InternalLogEvent) event);
            } else if (event instanceof LogEvent) {
                logs.add((LogEvent) event);
            } else if (event instanceof NetworkEvent) {
                networkEvents.add((NetworkEvent) event);
            } else if (event instanceof TouchEvent) {
                touches.add((TouchEvent) event);
            } else if (event instanceof GeneralEvent) {
                userEvents.add((GeneralEvent) event);
            }
        }
    }

    /**
     * A system event (activity lifecycle, app state). With flushNow the records go to disk at once.
     */
    public void addEvent(Event event, boolean flushNow) {
        // Only a GeneralEvent goes to the system list; anything else is routed as in
        // addEvent(Event), for example a LogEvent that is not a GeneralEvent lands in logs.
        if (event instanceof GeneralEvent) {
            synchronized (lock) {
                systemEvents.add((GeneralEvent) event);
            }
        } else {
            addEvent(event);
        }

        // flush runs after lock is released and takes the instance monitor and lock itself.
        if (flushNow) {
            flush();
        }
    }

    /**
     * A user trace (Jalvibex.trace).
     */
    public void trace(String name, TraceEvent event) {
        // User traces go to their own map, so the listener and getTraceValue never see them.
        synchronized (lock) {
            append(userTraces, name, event);
        }
    }

    /**
     * A system trace; the listener is told of the new value.
     */
    public void putTraceEvent(String name, TraceEvent event) {
        synchronized (lock) {
            // Kept both in the list for the next flush and as the latest value for getTraceValue.
            append(systemTraces, name, event);
            lastSystemTraces.put(name, event);
        }

        // The listener is read once into a local and called outside lock, so it may call back into
        // methods that take lock.
        EventListener listener = this.listener;
        if (enabled && listener != null) {
            // When valueForListener is set, it replaces value for the listener only; the recorded
            // event keeps both.
            listener.onEvent(name, event.valueForListener != null ? event.valueForListener : event.value);
        }
    }

    public void updateTrace(String name, TraceEvent event) {
        // Does exactly what putTraceEvent does.
        putTraceEvent(name, event);
    }

    /**
     * The latest value of a system trace, or null.
     */
    public Object getTraceValue(String name) {
        // Reads lastSystemTraces, so user traces are never returned, and gives the raw value, not
        // valueForListener.
        synchronized (lock) {
            TraceEvent event = lastSystemTraces.get(name);
            return event == null ? null : event.value;
        }
    }

    /**
     * While disabled, records are still kept; only the listener is not told of trace changes.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setTraceEventsProvider(TraceEventsProvider provider) {
        this.traceEventsProvider = provider;
    }

    public boolean isFileInUse(String fileName) {
        // Takes only the filesInUse monitor, so it never waits on a flush that holds lock or the
        // instance monitor; it may wait briefly while write adds or removes a name.
        synchronized (filesInUse) {
            return filesInUse.contains(fileName);
        }
    }

    /**
     * Appends the kept records to the current generation's files and empties memory. The first
     * flush into a generation starts its system traces with every component's current value.
     */
    public synchronized void flush() {
        // Synchronized on the instance so flushes never overlap, which keeps two flushes from
        // reading and rewriting the same file at once and losing each other's appended records.
        JalvibexManager manager = JalvibexManager.getInstance();
        FileResourceStore store = manager.getResourceStore();
        // With no store, nothing is copied or cleared, and the records stay in memory for a later
        // flush.
        if (store == null) {
            return;
        }

        // Generation and storage type are read once, so every file in this flush goes to the same
        // place.
        int generation = store.getGeneration();
        StorageType storageType = store.getStorageType();

        HashMap<String, TraceEvent> initialTraces = null;
        TraceEventsProvider provider = traceEventsProvider;
        // The provider is queried only on the first flush into a new generation, and before lock
        // is taken, so its work does not block recording threads.
        if (provider != null && generation != flushedGeneration) {
            initialTraces = provider.collectTraceEvents();
        }

        List<LogEvent> logsCopy;
        List<InternalLogEvent> internalCopy;
        List<GeneralEvent> userEventsCopy;
        List<GeneralEvent> systemEventsCopy;
        List<NetworkEvent> networkCopy;
        List<TouchEvent> touchesCopy;
        Map<String, List<TraceEvent>> userTracesCopy;
        Map<String, List<TraceEvent>> systemTracesCopy;
        synchronized (lock) {
            logsCopy = new ArrayList<>(logs);
            internalCopy = new ArrayList<>(internalLogs);
            userEventsCopy = new ArrayList<>(userEvents);
            systemEventsCopy = new ArrayList<>(systemEvents);
            networkCopy = new ArrayList<>(networkEvents);
            touchesCopy = new ArrayList<>(touches);
            userTracesCopy = new LinkedHashMap<>(userTraces);
            // Built fresh, not copied, so for each name the provider's initial value comes before
            // the recorded changes; for example, an initial network value "wifi" plus a recorded
            // "mobile" gives the list [wifi, mobile].
            systemTracesCopy = new LinkedHashMap<>();
            if (initialTraces != null) {
                for (Map.Entry<String, TraceEvent> entry : initialTraces.entrySet()) {
                    append(systemTracesCopy, entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, List<TraceEvent>> entry : systemTraces.entrySet()) {
                for (TraceEvent event : entry.getValue()) {
                    append(systemTracesCopy, entry.getKey(), event);
                }
            }
            // Copying and clearing happen in one locked step, so every record lands in exactly one
            // flush snapshot.
            logs.clear();
            internalLogs.clear();
            userEvents.clear();
            systemEvents.clear();
            networkEvents.clear();
            touches.clear();
            userTraces.clear();
            systemTraces.clear();
            // Set even when the provider is null, so a provider attached later seeds traces only
            // at the next generation change.
            flushedGeneration = generation;
        }

        try {
            // Each kind is written only when it has records, so no file is created for an empty
            // kind.
            if (!logsCopy.isEmpty()) {
                String path = store.getLogsFile(generation, storageType);
                // The whole existing file is read, the new records are appended after the old
                // ones, and the file is rewritten.
                LogFile file = readOr(path, LogFile.class);
                file.logs = concat(file.logs, logsCopy);
                write(path, file);
            }
            if (!internalCopy.isEmpty()) {
                String path = store.getInternalLogsFile(generation, storageType);
                InternalLogFile file = readOr(path, InternalLogFile.class);
                file.logs = concat(file.logs, internalCopy);
                write(path, file);
            }
            if (!userEventsCopy.isEmpty()) {
                String path = store.getUserEventsFile(generation, storageType);
                GeneralEventFile file = readOr(path, GeneralEventFile.class);
                file.events = concat(file.events, userEventsCopy);
                write(path, file);
            }
            if (!systemEventsCopy.isEmpty()) {
                String path = store.getSystemEventsFile(generation, storageType);
                GeneralEventFile file = readOr(path, GeneralEventFile.class);
                file.events = concat(file.events, systemEventsCopy);
                write(path, file);
            }
            if (!networkCopy.isEmpty()) {
                String path = store.getNetworkEventsFile(generation, storageType);
                NetworkEventFile file = readOr(path, NetworkEventFile.class);
                file.events = concat(file.events, networkCopy);
                write(path, file);
            }
            if (!touchesCopy.isEmpty()) {
                String path = store.getTouchesFile(generation, storageType);
                TouchFile file = readOr(path, TouchFile.class);
                file.events = concat(file.events, touchesCopy);
                write(path, file);
            }
            if (!userTracesCopy.isEmpty()) {
                writeTraces(store.getUserTracesFile(generation, storageType), userTracesCopy);
            }
            // Also written when only the seeded initial values are present, so a new generation's
            // file starts with each component's current value.
            if (!systemTracesCopy.isEmpty()) {
                writeTraces(store.getSystemTracesFile(generation, storageType), systemTracesCopy);
            }
        } catch (Exception | OutOfMemoryError e) {
            // An exception in one file skips the kinds after it and is only logged;
            // OutOfMemoryError is caught as well, so a failed flush does not end the calling
            // thread.
            Logger.printInfo(TAG, "Failed to write events: " + e);
        }
    }

    /**
     * Merges traces by name: events for a name already in the file are appended to that trace, and
     * new names get a new trace at the end. Null entries in the file are dropped, and if two
     * entries share a name, the later one replaces the earlier.
     */
    private void writeTraces(String path, Map<String, List<TraceEvent>> traces) throws IOException {
        TraceFile file = readOr(path, TraceFile.class);
        Map<String, Trace> byName = new LinkedHashMap<>();
        if (file.traces != null) {
            for (Trace trace : file.traces) {
                if (trace != null) {
                    byName.put(trace.name, trace);
                }
            }
        }
        for (Map.Entry<String, List<TraceEvent>> entry : traces.entrySet()) {
            Trace trace = byName.get(entry.getKey());
            if (trace == null) {
                // The type comes from the newest event only when the trace is first created; later
                // flushes append events without changing it.
                trace = new Trace().withName(entry.getKey()).withType(typeOf(entry.getValue()));
                trace.events = new ArrayList<>();
                byName.put(entry.getKey(), trace);
            }
            trace.events.addAll(entry.getValue());
        }
        file.traces = byName.values().toArray(new Trace[0]);
        write(path, file);
    }

    /**
     * The last event's value decides the type: 3 gives Number, true gives Bool, and anything else,
     * including null or an empty list, gives String.
     */
    private static String typeOf(List<TraceEvent> events) {
        Object value = events.isEmpty() ? null : events.get(events.size() - 1).value;
        if (value instanceof Number) {
            return Trace.Type.Number.toString();
        }
        if (value instanceof Boolean) {
            return Trace.Type.Bool.toString();
        }
        return Trace.Type.String.toString();
    }

    /**
     * Creates the list for a name on first use; flush and the recording methods call it only while
     * holding lock.
     */
    private static void append(Map<String, List<TraceEvent>> traces, String name, TraceEvent event) {
        List<TraceEvent> list = traces.get(name);
        if (list == null) {
            list = new ArrayList<>();
            traces.put(name, list);
        }
        list.add(event);
    }

    private static <T> List<T> concat(List<T> existing, List<T> added) {
        // A null list read from the file is treated as empty, and the existing list object is
        // copied rather than changed.
        List<T> result = existing == null ? new ArrayList<T>() : new ArrayList<>(existing);
        result.addAll(added);
        return result;
    }

    /**
     * The file's current content, or an empty file of the given kind.
     */
    private static <T extends JsonConvertible> T readOr(String path, Class<T> cls) throws IOException {
        File file = new File(path);
        T result = null;
        // A missing file, a parser that returns null, or a class not listed below all fall through
        // to a new empty instance.
        if (file.exists()) {
            String json = FileUtils.readFileToString(file, "UTF-8");
            if (cls == LogFile.class) {
                result = cls.cast(LogFile.fromJsonString(json));
            } else if (cls == InternalLogFile.class) {
                result = cls.cast(InternalLogFile.fromJsonString(json));
            } else if (cls == GeneralEventFile.class) {
                result = cls.cast(GeneralEventFile.fromJsonString(json));
            } else if (cls == NetworkEventFile.class) {
                result = cls.cast(NetworkEventFile.fromJsonString(json));
            } else if (cls == TouchFile.class) {
                result = cls.cast(TouchFile.fromJsonString(json));
            } else if (cls == TraceFile.class) {
                result = cls.cast(TraceFile.fromJsonString(json));
            }
        }
        if (result == null) {
            try {
                // Needs an accessible no-argument constructor; if creating the instance fails, the
                // error is rethrown as an IOException.
                result = cls.newInstance();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return result;
    }

    private void write(String path, JsonConvertible content) throws IOException {
        File file = new File(path);
        String name = file.getName();
        // The name is marked in use before writing and unmarked in finally, so isFileInUse is true
        // only while the write runs, even if the write fails.
        synchronized (filesInUse) {
            filesInUse.add(name);
        }
        try {
            JsonConvertible versioned = content;
            // Adds the version key to the JSON object from toJsonObject before serializing; a
            // JSONException from this step becomes an IOException.
            String json = JsonUtils.serialize(versioned.toJsonObject().put("version", FILE_VERSION));
            // FileUtils.write replaces the file's whole content with the merged JSON.
            FileUtils.write(file, json, "UTF-8");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            synchronized (filesInUse) {
                filesInUse.remove(name);
            }
        }
    }
}
