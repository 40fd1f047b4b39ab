/*
 * Queues telemetry events and sends them in batches. post and requestFlush hand messages to a
 * background HandlerThread, where message 0 samples, encodes and stores an event and message 1
 * flushes; a single-thread scheduler requests a flush every flush interval. Events go to a
 * disk-backed ChunkQueue when its file opens, otherwise to an in-memory list. A flush builds a
 * payload with BatchWriter and sends it with api.sendBatch, discarding the written count from the
 * queue only on success. The lock guards full-queue eviction and the flush that a full queue
 * triggers.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.drariro.sdk.api.NetworkChangeBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TelemetryEventDispatcher {
    private final TelemetryApi api;
    private final TelemetrySettings settings;
    private final ChunkQueue queue;
    private final Cipher cipher;
    private final com.google.gson.Gson jsonMapper;
    private final ScheduledExecutorService scheduler;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Held for full-queue eviction and flushLocked; flushes from message 1 and the scheduler run
     * without it.
     */
    private final Object lock = new Object();

    public TelemetryEventDispatcher(TelemetryApi api, final TelemetrySettings settings, Cipher cipher,
                                    QueueLocation queueLocation) {
        this.api = api;
        this.settings = settings;
        this.queue = createQueue(queueLocation);
        this.cipher = cipher;
        this.jsonMapper = new com.google.gson.Gson();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.handlerThread = new HandlerThread("DrariRoTelemetryEventDispatcherThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new EventHandler(handlerThread.getLooper(), this);
        schedulePeriodicFlush();
    }

    /**
     * A flush interval of zero or less disables periodic flushing; otherwise the first request
     * comes one interval after construction. The interval is read only here, so a later settings
     * update does not change the schedule.
     */
    private void schedulePeriodicFlush() {
        if (settings.getFlushInterval() <= 0) {
            return;
        }

        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                requestFlush();
            }
        }, settings.getFlushInterval(), settings.getFlushInterval(), TimeUnit.SECONDS);
    }

    /**
     * Any IOException from opening the file, including a failed second attempt, makes the
     * dispatcher fall back to an in-memory queue.
     */
    private ChunkQueue createQueue(QueueLocation queueLocation) {
        try {
            DiskBuffer diskBuffer = openQueueFile(queueLocation);
            return new ChunkQueue.DelegatingBuffer(diskBuffer);
        } catch(IOException e) {
            Logger.d("Could not create disk queue. Falling back to memory queue");
            return new ChunkQueue.ListBuffer();
        }
    }

    /**
     * If the existing file can't be opened, it is deleted and opened once more; a failed delete
     * throws, and a failed second open propagates to createQueue.
     */
    private DiskBuffer openQueueFile(QueueLocation queueLocation) throws IOException {
        FileUtils.ensureDirectory(new File(queueLocation.getDirectory()));
        File file = queueLocation.getQueueFile();
        try {
            return new DiskBuffer(file);
        } catch (IOException e) {
            if (!file.delete()) {
                throw new IOException(String.format("Could not create queue file (%s) in %s.", queueLocation.getName(),
                        queueLocation.getDirectory()));
            }
            return new DiskBuffer(file);
        }
    }

    public void post(TelemetryEvent event) {
        // Sampling, encoding and queue writes happen on the handler thread, not on the caller's
        // thread.
        handler.sendMessage(handler.obtainMessage(0, event));
    }

    static class EventHandler extends Handler {
        private final TelemetryEventDispatcher dispatcher;

        EventHandler(Looper looper, TelemetryEventDispatcher dispatcher) {
            super(looper);
            this.dispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message message) {
            // Message codes: 0 carries an event to enqueue and 1 asks for a flush; any other code
            // is ignored.
            switch(message.what) {
                case 0:
                    TelemetryEvent event = (TelemetryEvent) message.obj;
                    dispatcher.enqueue(event);
                    break;
                case 1:
                    dispatcher.performFlush();
                    break;
            }
        }
    }

    private boolean shouldSample(TelemetryEvent event) {
        // The event's category selects the sampling rate. The event passes when its rate
        // exceeds a random value in [0, 1): a rate of 1.0 keeps every event, 0.25 about a quarter.
        return settings.getCategoryRate(event.getCategory()) > Math.random();
    }

    /**
     * A flush needs a non-empty queue and a connection reported by the shared network receiver.
     */
    private boolean canFlush() {
        NetworkChangeBroadcastReceiver receiver = DependencyContainer.getInstance().getNetworkChangeReceiver();
        return queue.size() > 0 && receiver.isConnectedNow();
    }

    private void enqueue(TelemetryEvent event) {
        if (!shouldSample(event)) {
            Logger.d("Skipping event %s to queue", event);
            return;
        }

        // The size is tested again under the lock, so a concurrent eviction isn't repeated.
        // Example: with a maximum of 1000 and 1000 entries, the oldest is dropped before the new
        // one is added, leaving 1000.
        if (queue.size() >= settings.getMaxQueueSize()) {
            synchronized (lock) {
                if (queue.size() >= settings.getMaxQueueSize()) {
                    Logger.i("Queue is at max capacity (%d), removing oldest payload.", queue.size());
                    try {
                        queue.discard(1);
                    } catch (IOException e) {
                        Logger.e("Unable to remove the oldest payload");
                    }
                }
            }
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String json = jsonMapper.toJson(event);
            // The JSON is passed through the cipher before storage, so queued entries hold cipher
            // output, not plain JSON.
            stream.write(cipher.encode(json));
            byte[] bytes = stream.toByteArray();
            // Empty output or output above the max payload size (15000 bytes by default) is
            // reported as a serialization failure and the event is dropped.
            if (bytes != null && bytes.length != 0 && bytes.length <= settings.getMaxPayloadSize()) {
                queue.add(stream.toByteArray());
            } else {
                throw new IOException("Could not serialize event " + event);
            }
        } catch (IOException e) {
            Logger.e("Unable to  add event %s to queue: %s.", event, queue);
            return;
        }

        Logger.i("Enqueued %s event. %s events in the queue.", event, queue.size());
        // If the queue is full, it is flushed right away on this thread.
        if (queue.size() >= settings.getMaxQueueSize()) {
            flushLocked();
        }
    }

    public void requestFlush() {
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * BatchWriter, given the queue, builds the payload in the StringWriter, with the sent-at date
     * written after endBatch. On success only getEventCount() entries are discarded; on error or
     * IOException nothing is removed, so the entries stay queued for a later flush.
     */
    private void performFlush() {
        if (!canFlush()) {
            return;
        }

        Logger.d("Performing telemetry flush");
        StringWriter writer = new StringWriter();
        final BatchWriter batchWriter = new BatchWriter(writer, queue, cipher, settings);
        try {
            batchWriter.beginBatch();
            batchWriter.endBatch();
            batchWriter.writeSentAt(new Date());

            String payload = writer.toString();
            api.sendBatch(payload, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Logger.d("Success! Posted event");
                    try {
                        queue.discard(batchWriter.getEventCount());
                    } catch (IOException e) {
                        Logger.e("Unable to remove: %s payload(s) from queue.", batchWriter.getEventCount());
                    }
                }

                @Override
                public void onError(ErrorStatus error) {
                    Logger.e("Failed to post event: %s", error);
                }
            });
        } catch (IOException e) {
            Logger.w(e, "Error flushing payload");
        }
    }

    /**
     * Runs a flush while holding the lock, so it doesn't overlap eviction in enqueue.
     */
    private void flushLocked() {
        synchronized (lock) {
            performFlush();
        }
    }
}
