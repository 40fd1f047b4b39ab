/*
 * Fills the device id and password from a reply object by name and skips every other field.
 * readJson returns true even when neither field was present, so callers must check the getters for
 * null. getErrors returns the status list inherited from ApiResult.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.util.Vector;

/**
 * Reply of register_device and device_generate_password: the device id and its password.
 */
public class DeviceCredentialsResult extends ApiResult implements JsonReadable {
    private String deviceId;
    private String devicePassword;

    @Override
    public boolean readJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("device_id")) {
                // nextString throws IllegalStateException when the value is null or nested rather
                // than a string or number.
                deviceId = reader.nextString();
            } else if (name.equals("device_password")) {
                devicePassword = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public Vector<ErrorStatus> getErrors() {
        return status;
    }
}
