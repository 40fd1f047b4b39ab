/*
 * Keeps byte chunks in order, adding at the back and removing from the front, with two backends:
 * one holds the chunks in an in-memory list and the other forwards every call to a DiskBuffer.
 * Callers append with add and stream chunks from the front through a ChunkReader callback, which
 * can stop early. readChunks never removes anything, so callers then drop the consumed chunks with
 * discard.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * An ordered collection of byte buffers, backed by either a linked list or a disk buffer.
 */
abstract class ChunkQueue implements Closeable {

    abstract int size();

    /**
     * discards n buffers from the front of the buffers
     */
    abstract void discard(int n) throws IOException;

    abstract void add(byte[] buffer) throws IOException;

    abstract void readChunks(ChunkReader chunkReader) throws IOException;

    /**
     * Each chunk is handed over as its own stream along with its byte length, and returning false
     * ends the pass before the next chunk.
     */
    static interface ChunkReader {
        /**
         * @return true to continue, false to stop
         */
        boolean readChunk(InputStream source, int length) throws IOException;
    }

    static class ListBuffer extends ChunkQueue {
        final LinkedList<byte[]> chunks = new LinkedList<>();

        @Override
        int size() {
            return chunks.size();
        }

        @Override
        void discard(int n) throws IOException {
            for (int i = 0; i < n; i++) {
                // LinkedList.remove takes from the head, so the oldest chunks go first; asking for
                // more than size() makes the list throw NoSuchElementException.
                chunks.remove();
            }
        }

        @Override
        void add(byte[] buffer) throws IOException {
            chunks.add(buffer);
        }

        @Override
        void readChunks(ChunkReader chunkReader) throws IOException {
            for (int i = 0; i < chunks.size(); i++) {
                byte[] chunk = chunks.get(i);
                // A fresh ByteArrayInputStream wraps each chunk, so the reader sees only that
                // chunk's bytes while the array stays queued.
                if (!chunkReader.readChunk(new ByteArrayInputStream(chunk), chunk.length)) {
                    return; // done
                }
            }
        }

        /**
         * The list holds no resources, so there is nothing to release.
         */
        @Override
        public void close() throws IOException {
        }
    }

    static class DelegatingBuffer extends ChunkQueue {
        final DiskBuffer delegate;

        DelegatingBuffer(DiskBuffer delegate) {
            this.delegate = delegate;
        }

        @Override
        int size() {
            return delegate.size();
        }

        @Override
        void discard(int n) throws IOException {
            // An ArrayIndexOutOfBoundsException from the delegate is rethrown as IOException, so
            // callers deal with both backends through the one declared exception.
            try {
                delegate.discard(n);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IOException(e);
            }
        }

        @Override
        void add(byte[] buffer) throws IOException {
            delegate.add(buffer);
        }

        @Override
        void readChunks(ChunkReader chunkReader) throws IOException {
            delegate.readChunks(chunkReader);
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
