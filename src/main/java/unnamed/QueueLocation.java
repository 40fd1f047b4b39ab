/*
 * Builds the queue file path from the given directory and a name; name is never assigned here, so
 * getName always returns its built-in default.
 */
package unnamed;

import java.io.File;

public class QueueLocation {
    private String name;
    private String directory;

    public QueueLocation(String directory) {
        this.directory = directory;
    }

    File getQueueFile() {
        return new File(directory, getName());
    }

    public String getName() {
        return name == null ? "com.drariro.sdk.telemetry.queue" : name;
    }

    public String getDirectory() {
        return directory;
    }
}
