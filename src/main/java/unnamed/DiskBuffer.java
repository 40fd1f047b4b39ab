/*
 * Keeps the chunks as an in-memory list and mirrors that list to the file. The constructor loads
 * existing records; add and discard change the list and then rewrite the whole file through
 * write(). A record is a 4-byte length followed by the bytes, so a 3-byte chunk takes 7 bytes.
 * size, discard, add and readChunks are synchronized on the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out queue of byte chunks kept in one file: each chunk is its length (int)
 * followed by its bytes. The file is rewritten on every change.
 */
public class DiskBuffer {
    private final File file;
    private final List<byte[]> chunks = new ArrayList<>();

    public DiskBuffer(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                while (true) {
                    int length;
                    try {
                        // A clean end of file between records ends loading. A file cut off inside
                        // a record's bytes makes readFully throw EOFException out of the
                        // constructor.
                        length = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    if (length < 0) {
                        throw new IOException("Corrupt queue file " + file);
                    }
                    byte[] chunk = new byte[length];
                    in.readFully(chunk);
                    chunks.add(chunk);
                }
            } finally {
                in.close();
            }
        } else {
            // A missing file is created empty at once.
            write();
        }
    }

    public synchronized int size() {
        return chunks.size();
    }

    /**
     * Drops the n oldest chunks; more than there are throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void discard(int n) throws IOException {
        if (n > chunks.size()) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        // subList(0, n).clear() removes the first n chunks in one step; an n of 0 still rewrites
        // the file.
        chunks.subList(0, n).clear();
        write();
    }

    public synchronized void add(byte[] chunk) throws IOException {
        chunks.add(chunk);
        write();
    }

    public synchronized void readChunks(ChunkQueue.ChunkReader reader) throws IOException {
        // A copy is walked, so a reader that calls add or discard on this buffer from the same
        // thread does not disturb the iteration.
        for (byte[] chunk : new ArrayList<>(chunks)) {
            if (!reader.readChunk(new ByteArrayInputStream(chunk), chunk.length)) {
                return;
            }
        }
    }

    public void close() throws IOException {
    }

    private void write() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            for (byte[] chunk : chunks) {
                out.writeInt(chunk.length);
                out.write(chunk);
            }
        } finally {
            out.close();
        }
    }
}
