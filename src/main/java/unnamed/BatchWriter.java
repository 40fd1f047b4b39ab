/*
 * Streams a JSON object to a Writer: a "batch" array of events taken from a ChunkQueue, then a
 * "sent_at" timestamp. Calls must run in order: beginBatch, endBatch, writeSentAt, and finally
 * close, because writeSentAt ends the object that beginBatch opened. The inner EventReader shares
 * the writer and eventCount with its outer instance. It passes each chunk through the Cipher and
 * writes the result verbatim. It refuses chunks once their running byte total would exceed the
 * configured maximum batch size.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Date;

class BatchWriter implements Closeable {
    /**
     * Incremented only by EventReader for each chunk it writes; endBatch uses it to reject a batch
     * with no events.
     */
    private int eventCount = 0;

    final ChunkQueue batch;
    final Cipher serializer;
    final TelemetrySettings settings;
    private final com.google.gson.stream.JsonWriter writer;

    BatchWriter(Writer writer, ChunkQueue batch, Cipher serializer, TelemetrySettings settings) {
        this.batch = batch;
        this.serializer = serializer;
        this.settings = settings;
        this.writer = new com.google.gson.stream.JsonWriter(writer);
    }

    BatchWriter beginBatch() throws IOException {
        writer.beginObject();
        return this;
    }

    BatchWriter endBatch() throws IOException {
        writer.name("batch").beginArray();

        // A new reader per call, so its byte total starts at zero for every batch.
        EventReader reader = new EventReader();
        batch.readChunks(reader);
        // This fires when no chunk was accepted, either because the queue offered none or because
        // the first chunk alone was over the size limit. It throws after the array has been
        // opened.
        if (eventCount == 0) {
            throw new IOException("At least one event must be added.");
        }
        writer.endArray();
        return this;
    }

    BatchWriter writeSentAt(Date now) throws IOException {
        // Writes after the batch array and then ends the top-level object, so it must follow
        // endBatch.
        writer.name("sent_at").value(DateFormatter.format(now));
        writer.endObject();
        return this;
    }

    int getEventCount() {
        return eventCount;
    }

    public void close() throws IOException {
        writer.close();
    }

    class EventReader implements ChunkQueue.ChunkReader {
        private int writtenBytes = 0;

        public boolean readChunk(InputStream inputStream, int length) throws IOException {
            // check that we'll stay under the limit
            int computedBytes = writtenBytes + length;
            // The check runs before any bytes are read. For example, with a limit of 500 and 450
            // bytes written, a length of 100 gives 550 and is refused, while a length of 50 gives
            // exactly 500 and is accepted.
            if (computedBytes > settings.getMaxBatchSize()) return false;
            writtenBytes += length;

            byte[] buffer = new byte[length];
            inputStream.read(buffer, 0, length);

            // The encoded string is written as raw JSON by jsonValue, so it must already be a
            // valid JSON value.
            String compressed = serializer.encode(buffer);

            // write the json without re-encoding it.
            writer.jsonValue(compressed);
            eventCount++;

            return true;
        }
    }
}
