/*
 * Reads and writes typed values in the app's default SharedPreferences: connection and boot flags,
 * install state, an unblock config, the installation id and telemetry key, IV, settings and
 * attempt counter. Every setter saves with apply, which changes the in-memory values at once and
 * writes to disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/*
 Persist settings as key-value items in the default Shared Preferences
 */
public class PreferencesStore {

    private final SharedPreferences prefs;

    public PreferencesStore(Context context){
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isConnected(){
        // Reports true when nothing has been stored yet.
        return prefs.getBoolean("connected", true);
    }

    public void setConnected(boolean inConnected){

        prefs.edit().putBoolean("connected", inConnected).apply();
    }

    public boolean isVpnStartOnBoot(){

        return prefs.getBoolean("vpn_start_boot", false);
    }
    /**
     * Reports true until markInstalled has stored false.
     */
    public boolean isFirstInstall(){

        return prefs.getBoolean("first_install", true);
    }

    public void markInstalled(){

        prefs.edit().putBoolean("first_install", false).apply();
    }
    public boolean isVpnDisabled(){

        return prefs.getBoolean("vpn_disable", false);
    }

    public void setApiUnblockConfig(String inConfig){

        prefs.edit().putString("api_unblock_config", inConfig).apply();
    }

    public String getApiUnblockConfig(){

        // Returns null when no config has been stored.
        return prefs.getString("api_unblock_config", null);
    }

    public void setInstallationId(String id){

        prefs.edit().putString("installation_id", id).apply();
    }

    public String getInstallationId(){

        // Returns an empty string rather than null when absent; DependencyContainer relies on that
        // to decide whether to generate a new id.
        return prefs.getString("installation_id", "");
    }

    public void setTelemetryKey(Key key){

        // Stores the key's encoded bytes as Base64 without line breaks; getTelemetryKey decodes
        // them and rebuilds an AES SecretKeySpec.
        String value = new String(Base64.encode(key.getEncoded(), Base64.NO_WRAP));
        prefs.edit().putString("telemetry_key", value).apply();
    }

    public void setTelemetryIv(byte[] iv){

        String value = new String(Base64.encode(iv, Base64.NO_WRAP));
        prefs.edit().putString("telemetry_iv", value).apply();
    }

    public Key getTelemetryKey(){

        // Returns null when no key has been stored yet.
        String encoded = prefs.getString("telemetry_key", null);
        if (encoded == null) {
            return null;
        }

        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        return new SecretKeySpec(bytes, 0, bytes.length, "AES");
    }

    public byte[] getTelemetryIv(){

        // Returns null when absent, otherwise the bytes decoded from the same Base64 form
        // setTelemetryIv wrote.
        String encoded = prefs.getString("telemetry_iv", null);
        if (encoded == null) {
            return null;
        }

        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    public void setTelemetrySettings(String inSettings){

        prefs.edit().putString("telemetry_settings", inSettings).apply();
    }

    public String getTelemetrySettings(){

        return prefs.getString("telemetry_settings", null);
    }

    public int nextTelemetryConnectionAttemptId(){

        // Reads, adds one and stores, so the first call returns 1 and the next returns 2. Because
        // apply updates the in-memory values immediately, a call right after sees the new count.
        int connectionAttemptId = 1 + prefs.getInt("telemetry_connection_attempt_id", 0);
        prefs.edit().putInt("telemetry_connection_attempt_id", connectionAttemptId).apply();
        return connectionAttemptId;
    }
}
