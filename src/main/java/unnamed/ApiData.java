/*
 * Reads the "data" object of an error status from a JsonReader into a flat map of names to text.
 * parse keeps strings and numbers as their text and booleans as "true" or "false", and skips
 * nested objects, arrays and nulls; get and toString then read that map.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The "data" object that comes with an error status: its values by name, as text; nested values
 * are skipped.
 */
public class ApiData {
    private final Map<String, String> values = new HashMap<>();

    public static ApiData parse(JsonReader reader) throws IOException {
        ApiData data = new ApiData();
        // A value that is not an object, including null, is consumed whole and an empty ApiData
        // comes back, so the caller's reader stays in step with the surrounding JSON.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return data;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                data.values.put(name, reader.nextString());
            } else if (token == JsonToken.BOOLEAN) {
                data.values.put(name, String.valueOf(reader.nextBoolean()));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return data;
    }

    public String get(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
