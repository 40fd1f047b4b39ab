/*
 * Lets a type fill itself in from an Android JsonReader stream.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;

public interface JsonReadable {

    boolean readJson(JsonReader reader) throws IOException;
}
