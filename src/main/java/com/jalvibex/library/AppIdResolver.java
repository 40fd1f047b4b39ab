/*
 * Keeps a stable app id in the settings store and mirrors it, together with an encoded user id,
 * into a JSON file whose path comes from the resource store, so the id can be recovered from that
 * file. initializeAppId fills an unset id from the file or from a UUID built from device data,
 * then records the device identity that isDeviceIdentityChanged later compares against.
 * refreshAppInfoFromFile reconciles the settings with the file while the synced flag is false, and
 * that flag is set only after a successful read or write. Every file access requires the external
 * storage write permission.
 */
package com.jalvibex.library;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvibex.library.data.AppInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.AppSettings;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
class AppIdResolver {
    private static final String TAG = "b";

    /**
     * Returns false when no app id exists yet, since there is nothing to invalidate; otherwise
     * compares the device identity now reported with the one stored by initializeAppId or by an
     * earlier call.
     */
    static boolean isDeviceIdentityChanged(JalvibexManager manager) {
        if (isAppIdUnset(manager.getDataStore())) {
            return false;
        }

        DeviceIdentity deviceIdentity = manager.getDataStore().getDeviceIdentity();

        // No stored identity yet, so the current one becomes the baseline and no change is
        // reported.
        if (deviceIdentity == null) {
            storeDeviceIdentity(manager);
            return false;
        }

        DeviceIdentity currentDeviceIdentity = manager.getDeviceInfo().getDeviceIdentity(manager.getApplication());
        return !ObjectUtils.equals(currentDeviceIdentity, deviceIdentity);
    }

    /**
     * If the file still holds an id and permission is granted, initializeAppId reads that id back
     * instead of generating a new one.
     */
    static void resetAppId(JalvibexManager manager) {
        manager.getDataStore().setAppId(null);
        initializeAppId(manager);
    }

    static boolean isAppIdUnset(AppSettings settings) {
        return settings.getAppId() == null;
    }

    /**
     * Returns true only when the file supplied a different app id, which then replaces the stored
     * app id and user id.
     */
    static boolean refreshAppInfoFromFile(JalvibexManager manager) {
        boolean idChanged = false;
        // Once the flag is set, later calls skip the file entirely and return false.
        if (!manager.getDataStore().isAppInfoFileSynced() && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File appInfoFile = getAppInfoFile(manager);
            if (appInfoFile == null) {
                return false;
            }

            String fileContent = null;
            String existingAppInfoId = manager.getDataStore().getAppId();

            if (appInfoFile.exists()) {
                try {
                    fileContent = FileUtils.readFileToString(appInfoFile, "UTF-8");
                } catch (Exception e) {
                    Logger.logError(TAG, "Failed to read app info from file", e);
                }

                // A failed read returns without setting the synced flag, so the next call retries.
                if (fileContent == null) {
                    return false;
                }

                AppInfo appInfo = AppInfo.fromJsonString(fileContent);
                // Empty or unparseable content is overwritten with the stored id and current user
                // id.
                if (appInfo == null || StringUtils.isNullOrEmpty(appInfo.AppId)) {
                    writeAppInfo(manager,
                            appInfoFile,
                            existingAppInfoId);
                } else if (!ObjectUtils.equals(existingAppInfoId, appInfo.AppId)) {
                    // The file wins over settings when both hold non-empty ids that differ.
                    manager.getDataStore().setAppId(appInfo.AppId);
                    manager.getDataStore().setUserId(decodeUserId(appInfo.Email));
                    idChanged = true;
                }
                // Set even when the write above failed, because writeAppInfoFile only logs its
                // errors.
                manager.getDataStore().setAppInfoFileSynced(true);
            } else {
                writeAppInfo(manager,
                        appInfoFile,
                        existingAppInfoId);
            }
        }

        return idChanged;
    }

    /**
     * Does nothing when an id is already stored, so repeated calls keep the same id.
     */
    static void initializeAppId(JalvibexManager manager) {
        if (!isAppIdUnset(manager.getDataStore())) {
            return;
        }

        File appInfoFile = getAppInfoFile(manager);
        if (appInfoFile != null && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The file is tried first so an id written earlier is reused; a new id is generated
            // only when the file is missing or yields no usable id.
            if (!appInfoFile.exists() || !readAppInfoFile(manager, appInfoFile)) {
                generateAndSaveAppId(manager, appInfoFile);
            }
        } else {
            // Without a path or the permission, the id lives only in settings.
            String appId = createDeviceUuid(manager.getApplication());
            manager.getDataStore().setAppId(appId);
        }
        // Recorded after the id is set so later identity checks have a baseline.
        storeDeviceIdentity(manager);
    }

    /**
     * Rewrites the file with the stored app id and the given user id; returns silently without the
     * permission or a path.
     */
    static void saveAppId(JalvibexManager manager, String userId) {
        if (!RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        File appInfoFile = getAppInfoFile(manager);
        if (appInfoFile == null) {
            return;
        }

        writeAppInfoFile(manager, appInfoFile, new AppInfo().withAppId(manager.getDataStore().getAppId())
                                                            .withEmail(encodeUserId(userId)));
    }

    private static void writeAppInfo(JalvibexManager manager, File appInfoFile, String appInfoId) {
        writeAppInfoFile(manager,
                appInfoFile,
                new AppInfo().withAppId(appInfoId)
                             .withEmail(encodeUserId(manager.getUserId())));
    }

    private static File getAppInfoFile(JalvibexManager manager) {
        String appInfoFilePath = manager.getResourceStore().getAppInfoFilePath();
        if (appInfoFilePath == null) {
            return null;
        }
        return new File(appInfoFilePath);
    }

    /**
     * Any failure, including unparseable content, is caught and logged and returns false, which
     * makes the caller generate a fresh id.
     */
    private static boolean readAppInfoFile(JalvibexManager manager, File appInfoFile) {
        try {
            String fileContent = FileUtils.readFileToString(appInfoFile, "UTF-8");
            AppInfo appInfo = AppInfo.fromJsonString(fileContent);
            if (StringUtils.isNullOrEmpty(appInfo.AppId)) {
                Logger.logError(TAG, "App id, read from file, is an empty string", null);
                return false;
            }

            manager.getDataStore().setAppId(appInfo.AppId);
            manager.getDataStore().setUserId(decodeUserId(appInfo.Email));
            manager.getDataStore().setAppInfoFileSynced(true);
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read app info from file", e);
            return false;
        }
    }

    private static void generateAndSaveAppId(JalvibexManager manager, File appInfoFile) {
        String appId = createDeviceUuid(manager.getApplication());
        manager.getDataStore().setAppId(appId);

        AppInfo appInfo = new AppInfo().withAppId(appId);
        writeAppInfoFile(manager, appInfoFile, appInfo);
    }

    /**
     * The synced flag is set only after a successful write; an IOException is logged and
     * swallowed.
     */
    private static void writeAppInfoFile(JalvibexManager manager, File appInfoFile, AppInfo appInfo) {
        String appInfoStr = JsonUtils.toJsonString(appInfo.toJsonObject());
        try {
            FileUtils.writeStringToFile(appInfoFile, appInfoStr, Charset.forName("UTF-8"));
            manager.getDataStore().setAppInfoFileSynced(true);
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to store app info to file", e);
        }
    }

    /**
     * Reverses the UTF-8 bytes, then adds one to each of the first 126. Example: "ab" is 0x61
     * 0x62, reversed to 0x62 0x61, then incremented to 0x63 0x62.
     */
    static byte[] encodeUserId(String userId) {
        if (StringUtils.isNullOrEmpty(userId)) {
            return null;
        }

        byte[] emailBytes = userId.getBytes(Charset.forName("UTF-8"));
        reverseBytes(emailBytes);
        for (int i = 0; i != emailBytes.length; i++) {
            if (i < 126) {
                // Byte arithmetic wraps, so 127 becomes -128.
                emailBytes[i]++;
            }
        }

        return emailBytes;
    }

    private static void reverseBytes(byte[] emailBytes) {
        for (int i = 0; i < emailBytes.length / 2; i++) {
            byte temp = emailBytes[i];
            emailBytes[i] = emailBytes[emailBytes.length - i - 1];
            emailBytes[emailBytes.length - i - 1] = temp;
        }
    }

    private static void storeDeviceIdentity(JalvibexManager manager) {
        DeviceIdentity deviceIdentity = manager.getDeviceInfo().getDeviceIdentity(manager.getApplication());

        manager.getDataStore().setDeviceIdentity(deviceIdentity);
    }

    /**
     * Changes the given array in place: subtracts one from each of the first 127 bytes, then
     * reverses. Example: 0x63 0x62 becomes 0x62 0x61, then 0x61 0x62, which is "ab".
     */
    static String decodeUserId(byte[] userIdBytes) {
        if (userIdBytes == null) {
            return null;
        }

        for (int i = 0; i != userIdBytes.length; i++) {
            if (i < 127) {
                userIdBytes[i]--;
            }
        }
        reverseBytes(userIdBytes);
        return new String(userIdBytes, Charset.forName("UTF-8"));
    }

    private AppIdResolver() {
    }

    /**
     * Builds a name-based UUID from the model and the Android id, so the same device gives the
     * same id across reinstalls; a random UUID is used when either value is unusable.
     */
    private static String createDeviceUuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Skip android ids known to be shared by many devices
        boolean isAndroidIdValid = !StringUtils.isNullOrEmpty(androidId)
                && !"9774d56d682e549c".equals(androidId)
                && !"0000000000000000".equals(androidId);
        boolean isModelValid = !StringUtils.isNullOrEmpty(Build.MODEL);
        UUID uuid;
        if (isAndroidIdValid && isModelValid) {
            String id = Build.MODEL + "_" + androidId;
            // getBytes uses the platform default charset.
            uuid = UUID.nameUUIDFromBytes(id.getBytes());
        } else {
            uuid = UUID.randomUUID();
        }

        return uuid.toString();
    }
}
