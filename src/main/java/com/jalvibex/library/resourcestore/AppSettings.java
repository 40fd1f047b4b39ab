/*
 * Reads and writes the library's persisted values in one private SharedPreferences file, each
 * under a fixed key. Getters fall back to a default, null or an empty list when a key is missing.
 * Model objects go through their toJsonObject and are stored as JSON text, and unreadable text is
 * logged and read as missing. Setters write with apply, so later reads see the value at once while
 * the disk write happens in the background; saveGenerations alone uses commit. Passing null to the
 * JSON setters removes the key instead of storing text.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.settings.Settings;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The library's persisted state in its own SharedPreferences file: ids, user data, the session,
 * the generation queue and capture flags. Objects are kept as JSON text.
 */
public class AppSettings {
    private static final String TAG = "AppSettings";
    /**
     * Changing the file name starts from an empty store; values in the old file are no longer
     * read.
     */
    private static final String PREFS_NAME = "com.jalvibex.library.settings";

    /**
     * The string values, not the constant names, are the keys on disk: DISABLED_APP_KEYS, for one,
     * is stored as "SessionKeys", and editing any value orphans data already saved under it.
     */
    private static final String APP_ID = "AppId";
    private static final String LAST_VERSION = "LastVersion";
    private static final String DEVICE_ID = "DeviceId";
    private static final String DEVICE_IDENTITY = "DeviceIdentity";
    private static final String APP_INFO_FILE_SYNCED = "AppInfoFileSynced";
    private static final String USER_ID = "UserId";
    private static final String EMAIL_REQUESTED = "EmailRequested";
    private static final String ATTRIBUTES = "Attributes";
    private static final String SESSION_RESPONSE = "SessionResponse";
    private static final String APP_TOKEN = "AppToken";
    private static final String DISABLED_APP_KEYS = "SessionKeys";
    private static final String GENERATIONS = "Generations";
    private static final String LAST_GENERATION = "LastGeneration";
    private static final String FILE_COUNTS = "FileCounts";
    private static final String VIDEO_INFO = "VideoInfo";
    private static final String SCREENSHOT_ATTACHED = "ScreenshotAttached";
    private static final String CAPTURE_SUSPENDED = "CaptureSuspended";
    private static final String STOPPED = "Stopped";
    private static final String PAUSE_TIME = "PauseTime";
    private static final String MORE_FEEDBACK = "HasMoreFeedbackMessages";

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //region ids
    public String getAppId() {
        return prefs.getString(APP_ID, null);
    }

    public void setAppId(String appId) {
        // apply returns at once; the write reaches disk in the background.
        prefs.edit().putString(APP_ID, appId).apply();
    }

    public String getLastVersion() {
        return prefs.getString(LAST_VERSION, null);
    }

    public void setLastVersion(String version) {
        prefs.edit().putString(LAST_VERSION, version).apply();
    }

    /**
     * A random id made on first use and kept until the settings are cleaned.
     */
    public synchronized String getDeviceId() {
        // Synchronized so two first calls cannot each make and store a different id; apply updates
        // the in-memory map at once, so the next read sees the new id before the disk write ends.
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public DeviceIdentity getDeviceIdentity() {
        return DeviceIdentity.fromJsonString(prefs.getString(DEVICE_IDENTITY, null));
    }

    public void setDeviceIdentity(DeviceIdentity identity) {
        // A null identity removes the key, so getDeviceIdentity then gets null text to parse.
        putJson(DEVICE_IDENTITY, identity == null ? null : identity.toJsonObject());
    }

    public boolean isAppInfoFileSynced() {
        return prefs.getBoolean(APP_INFO_FILE_SYNCED, false);
    }

    public void setAppInfoFileSynced(boolean synced) {
        prefs.edit().putBoolean(APP_INFO_FILE_SYNCED, synced).apply();
    }
    //endregion

    //region user
    /**
     * The user's email (Jalvibex.setEmail).
     */
    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        // A null id removes the value, which then reads as null.
        prefs.edit().putString(USER_ID, userId).apply();
    }

    public boolean isEmailRequested() {
        return prefs.getBoolean(EMAIL_REQUESTED, false);
    }

    public void setEmailRequested(boolean requested) {
        prefs.edit().putBoolean(EMAIL_REQUESTED, requested).apply();
    }

    /**
     * The user attributes; null when none were set.
     */
    public JSONObject getAttributes() {
        // Missing and unparsable text both give null here.
        return readJson(ATTRIBUTES);
    }

    public void setAttributes(JSONObject attributes) {
        putJson(ATTRIBUTES, attributes);
    }

    /**
     * Clears the user attributes (Jalvibex.clearAllAttributes).
     */
    public void reset() {
        // Only the attributes key is removed; ids, session and the generation queue stay.
        prefs.edit().remove(ATTRIBUTES).apply();
    }

    /**
     * Clears everything stored, as after an SDK version change.
     */
    public void clean() {
        // Removes every key, the device id included, so getDeviceId makes a new one on its next
        // call.
        prefs.edit().clear().apply();
    }
    //endregion

    //region session
    public CreateSessionResponse getSessionResponse() {
        String json = prefs.getString(SESSION_RESPONSE, null);
        // Absent text gives null without calling the parser.
        return json == null ? null : CreateSessionResponse.fromJsonString(json);
    }

    public void setSessionResponse(CreateSessionResponse response) {
        putJson(SESSION_RESPONSE, response == null ? null : response.toJsonObject());
    }

    public String getStoredAppToken() {
        return prefs.getString(APP_TOKEN, null);
    }

    public void setAppToken(String appToken) {
        prefs.edit().putString(APP_TOKEN, appToken).apply();
    }

    /**
     * App keys for which the server switched the library off.
     */
    public List<String> getDisabledAppKeys() {
        // Null means never stored or unreadable; a stored empty list reads back as an empty list,
        // not null.
        return readStringList(DISABLED_APP_KEYS);
    }

    public void setDisabledAppKeys(List<String> keys) {
        putJsonArray(DISABLED_APP_KEYS, keys == null ? null : new JSONArray(keys));
    }
    //endregion

    //region generations
    public ArrayList<GenerationInfo> loadGenerations() {
        // Never returns null: absent or unreadable text gives an empty list, and entries the
        // creator turns into null are dropped.
        String json = prefs.getString(GENERATIONS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            // fromJsonArray throws on an element that is not an object; the catch turns that into
            // an empty list.
            return JsonUtils.fromJsonArray(new JSONArray(json), GenerationInfo.FROM_JSON_CREATOR);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read generations", e);
            return new ArrayList<>();
        }
    }

    /**
     * Written at once (not in the background): a crash bundle is queued just before the process
     * dies.
     */
    public void saveGenerations(ArrayList<GenerationInfo> generations) {
        // A null list fails at the ArrayList copy; commit's boolean result is not checked.
        prefs.edit().putString(GENERATIONS, JsonUtils.toJsonArray(new ArrayList<>(generations)).toString()).commit();
    }

    public int getLastGeneration() {
        // 0 when no generation was ever stored.
        return prefs.getInt(LAST_GENERATION, 0);
    }

    public void setLastGeneration(int generation) {
        prefs.edit().putInt(LAST_GENERATION, generation).apply();
    }

    public Map<String, Integer> getFileCounts() {
        JSONObject json = readJson(FILE_COUNTS);
        // Null when never stored or unreadable.
        if (json == null) {
            return null;
        }
        Map<String, Integer> counts = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optInt turns a value that is not a number into 0, so {"logs":3,"x":"a"} reads as
            // logs=3, x=0.
            counts.put(key, json.optInt(key));
        }
        return counts;
    }

    public void saveFileCounts(Map<String, Integer> counts) {
        // Null removes the key, as resetCounters does.
        putJson(FILE_COUNTS, counts == null ? null : new JSONObject(counts));
    }
    //endregion

    //region capture
    public CompositeVideoInfo getVideoInfo() {
        String json = prefs.getString(VIDEO_INFO, null);
        return json == null ? null : CompositeVideoInfo.fromJsonString(json);
    }

    public void setVideoInfo(CompositeVideoInfo info) {
        putJson(VIDEO_INFO, info == null ? null : info.toJsonObject());
    }

    /**
     * Length of the recorded video of the current bundle.
     */
    public int getVideoDurationMs() {
        // Sums DurationMs over the stored entries, skipping null items and durations: 3000, null
        // and 4500 give 7500, and no stored info gives 0. The sum is kept as long and narrowed to
        // int on return.
        CompositeVideoInfo info = getVideoInfo();
        long total = 0;
        if (info != null) {
            for (Map.Entry<String, VideoInfoItem> entry : info.getEntries()) {
                if (entry.getValue() != null && entry.getValue().DurationMs != null) {
                    total += entry.getValue().DurationMs;
                }
            }
        }
        return (int) total;
    }

    public boolean hasScreenshot() {
        return prefs.getBoolean(SCREENSHOT_ATTACHED, false);
    }

    public void setScreenshotAttached(boolean attached) {
        prefs.edit().putBoolean(SCREENSHOT_ATTACHED, attached).apply();
    }

    /**
     * Screenshots instead of video: true while the stored recording has no video.
     */
    public boolean isSingleFrameMode() {
        // True when there is no stored info or no entry has HasVideo exactly TRUE; a null HasVideo
        // counts as no video, so entries false and null give true.
        CompositeVideoInfo info = getVideoInfo();
        if (info != null) {
            for (Map.Entry<String, VideoInfoItem> entry : info.getEntries()) {
                if (entry.getValue() != null && Boolean.TRUE.equals(entry.getValue().HasVideo)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isCaptureSuspended(boolean defaultValue) {
        // The caller's default is returned only while the key was never written.
        return prefs.getBoolean(CAPTURE_SUSPENDED, defaultValue);
    }

    public void setCaptureSuspended(boolean suspended) {
        prefs.edit().putBoolean(CAPTURE_SUSPENDED, suspended).apply();
    }

    /**
     * A launch after the host's stop() starts a new bundle.
     */
    public boolean isRestartRequired() {
        // Reads the flag that setStopped writes.
        return prefs.getBoolean(STOPPED, false);
    }

    public void setStopped(boolean stopped) {
        prefs.edit().putBoolean(STOPPED, stopped).apply();
    }

    public Long getPauseTime() {
        // contains tells a stored 0 from no value, which reads as null.
        return prefs.contains(PAUSE_TIME) ? prefs.getLong(PAUSE_TIME, 0) : null;
    }

    public void setPauseTime(long time) {
        prefs.edit().putLong(PAUSE_TIME, time).apply();
    }

    public void clearPauseTime() {
        // After this, getPauseTime returns null again.
        prefs.edit().remove(PAUSE_TIME).apply();
    }
    //endregion

    //region feedback
    public boolean hasMoreFeedbackMessages() {
        return prefs.getBoolean(MORE_FEEDBACK, false);
    }

    public void setHasMoreFeedbackMessages(boolean hasMore) {
        prefs.edit().putBoolean(MORE_FEEDBACK, hasMore).apply();
    }
    //endregion

    //region values SynchronizedResourceStore wraps; each is kept under its own key
    public void setStoredName(String name) { prefs.edit().putString("StoredName", name).apply(); }
    /**
     * Each setter here writes a literal key rather than a constant; the literal is the key on
     * disk.
     */
    public void setUploadEnabled(boolean value) { prefs.edit().putBoolean("UploadEnabled", value).apply(); }
    public void setIssueId(String value) { prefs.edit().putString("IssueId", value).apply(); }
    public void setSessionId(String value) { prefs.edit().putString("SessionId", value).apply(); }
    /**
     * A null list removes the key; otherwise the names are stored as a JSON array of strings.
     */
    public void setPendingFileNames(ArrayList<String> names) { putJsonArray("PendingFileNames", names == null ? null : new JSONArray(names)); }
    public void setSendingEnabled(boolean value) { prefs.edit().putBoolean("SendingEnabled", value).apply(); }
    public void setCaptureEnabled(boolean value) { prefs.edit().putBoolean("CaptureEnabled", value).apply(); }
    /**
     * The settings' JSON is turned to text now, so later changes to the object are not stored.
     */
    public void setSettings(Settings settings) { putJson("Settings", settings == null ? null : settings.toJsonObject()); }
    public void setDebugMode(boolean value) { prefs.edit().putBoolean("DebugMode", value).apply(); }
    /**
     * A null list removes the key; each message is written through its toJsonObject.
     */
    public void setInitialMessages(ArrayList<InitialMessage> messages) { putJsonArray("InitialMessages", messages == null ? null : JsonUtils.toJsonArray(messages)); }
    public void setConfigJson(JSONObject config) { putJson("ConfigJson", config); }
    public void setGeneration(int value) { prefs.edit().putInt("Generation", value).apply(); }
    public void setVideoRecording(boolean value) { prefs.edit().putBoolean("VideoRecording", value).apply(); }
    public void setVideoFragmentIndex(int value) { prefs.edit().putInt("VideoFragmentIndex", value).apply(); }
    public void setAttachmentPath(String value) { prefs.edit().putString("AttachmentPath", value).apply(); }
    public void setLogPath(String value) { prefs.edit().putString("LogPath", value).apply(); }
    public void setScreenshotsEnabled(boolean value) { prefs.edit().putBoolean("ScreenshotsEnabled", value).apply(); }
    public void setLastSyncTime(long value) { prefs.edit().putLong("LastSyncTime", value).apply(); }
    /**
     * Removes the same key saveFileCounts uses, so getFileCounts then returns null.
     */
    public void resetCounters() { prefs.edit().remove(FILE_COUNTS).apply(); }
    //endregion

    private JSONObject readJson(String key) {
        // Shared by the JSON getters: absent text gives null quietly, and unparsable text is
        // logged with its key and also gives null.
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read " + key, e);
            return null;
        }
    }

    private ArrayList<String> readStringList(String key) {
        // Same rule as readJson, for a JSON array of strings.
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.toStringList(new JSONArray(json));
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read " + key, e);
            return null;
        }
    }

    private void putJson(String key, JSONObject json) {
        // Null removes the key, so readers see absence rather than stored text.
        if (json == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, json.toString()).apply();
        }
    }

    private void putJsonArray(String key, JSONArray json) {
        // Arrays follow the same null rule as putJson.
        if (json == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, json.toString()).apply();
        }
    }
}
