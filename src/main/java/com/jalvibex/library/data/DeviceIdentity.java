/*
 * Holds a device model, serial and Android ID, converts them to and from a JSON object whose keys
 * match the field names, and compares instances by all three values, null-safely.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class DeviceIdentity
    implements JsonConvertible {
    private static final String sLogTag = DeviceIdentity.class.getSimpleName();

    public String DeviceModel;
    public String DeviceSerial;
    public String AndroidId;

    public DeviceIdentity() {
    }

    /**
     * Null fields are left out of the JSON; a failure is logged and the partly filled object is
     * returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("DeviceModel", DeviceModel);
            json.putOpt("DeviceSerial", DeviceSerial);
            json.putOpt("AndroidId", AndroidId);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    /**
     * Returns null for null input or text that does not parse; absent keys leave the matching
     * field null.
     */
    public static DeviceIdentity fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            DeviceIdentity deviceIdentity = new DeviceIdentity();
            if (jsonObject.has("DeviceModel")) {
                deviceIdentity.DeviceModel = jsonObject.getString("DeviceModel");
            }
            if (jsonObject.has("DeviceSerial")) {
                deviceIdentity.DeviceSerial = jsonObject.getString("DeviceSerial");
            }
            if (jsonObject.has("AndroidId")) {
                deviceIdentity.AndroidId = jsonObject.getString("AndroidId");
            }

            return deviceIdentity;
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
            return  null;
        }
    }

    /**
     * Two identities are equal when all three fields match, with null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceIdentity)) return false;

        DeviceIdentity that = (DeviceIdentity) o;

        if (DeviceModel != null ? !DeviceModel.equals(that.DeviceModel) : that.DeviceModel != null)
            return false;
        if (DeviceSerial != null ? !DeviceSerial.equals(that.DeviceSerial) : that.DeviceSerial != null)
            return false;
        return AndroidId != null ? AndroidId.equals(that.AndroidId) : that.AndroidId == null;

    }

    /**
     * Combines the same three fields as equals, with null counting as 0, so equal objects hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = DeviceModel != null ? DeviceModel.hashCode() : 0;
        result = 31 * result + (DeviceSerial != null ? DeviceSerial.hashCode() : 0);
        result = 31 * result + (AndroidId != null ? AndroidId.hashCode() : 0);
        return result;
    }
}
