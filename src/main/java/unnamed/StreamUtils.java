package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled asset as text.
 */
public class StreamUtils {

    public static String readString(InputStream in) throws IOException {
        return FileUtils.readStream(in);
    }
}
