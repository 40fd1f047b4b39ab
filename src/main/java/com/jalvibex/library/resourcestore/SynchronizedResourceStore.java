/*
 * Wraps AppSettings so that every state-changing method overridden here runs while holding this
 * instance's monitor, so concurrent writers and the reset and clean calls cannot interleave on one
 * instance. Each override only forwards to the superclass, and no getters are overridden in this
 * class, so any locking on reads is up to AppSettings.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.settings.Settings;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Provides access to the settings used throughout the application.
 * Since multiple components are using this instance, access to the getter and setter methods
 * has to be synchronized.
 */
public class SynchronizedResourceStore extends AppSettings
{
    /**
     * Adds no state, and the lock used by every override is the object itself, so outside code
     * that synchronizes on this instance also blocks these setters.
     */
    public SynchronizedResourceStore(Context context) {
        super(context);
    }

    @Override
    public synchronized void saveFileCounts(Map<String, Integer> fileCounts) {
        super.saveFileCounts(fileCounts);
    }

    @Override
    public synchronized void setStoredName(String name) {
        super.setStoredName(name);
    }

    @Override
    public synchronized void setUploadEnabled(boolean value) {
        super.setUploadEnabled(value);
    }

    @Override
    public synchronized void setIssueId(String value) {
        super.setIssueId(value);
    }

    @Override
    public synchronized void setSessionId(String sessionId) {
        super.setSessionId(sessionId);
    }

    @Override
    public synchronized void setPendingFileNames(ArrayList<String> fileNames) {
        super.setPendingFileNames(fileNames);
    }

    @Override
    public synchronized void setSendingEnabled(boolean value) {
        super.setSendingEnabled(value);
    }

    @Override
    public synchronized void setCaptureEnabled(boolean captureEnabled) {
        super.setCaptureEnabled(captureEnabled);
    }

    @Override
    public synchronized void setSettings(Settings settings) {
        super.setSettings(settings);
    }

    @Override
    public synchronized void setDebugMode(boolean value) {
        super.setDebugMode(value);
    }

    @Override
    public synchronized void setInitialMessages(ArrayList<InitialMessage> messages) {
        super.setInitialMessages(messages);
    }

    @Override
    public synchronized void setConfigJson(JSONObject configJson) {
        super.setConfigJson(configJson);
    }

    @Override
    public synchronized void reset() {
        super.reset();
    }

    @Override
    public synchronized void setGeneration(int initialGeneration) {
        super.setGeneration(initialGeneration);
    }

    @Override
    public synchronized void setVideoRecording(boolean recording) {
        super.setVideoRecording(recording);
    }

    @Override
    public synchronized void setVideoFragmentIndex(int index) {
        super.setVideoFragmentIndex(index);
    }

    @Override
    public synchronized void clean() {
        super.clean();
    }

    @Override
    public synchronized void setAttachmentPath(String attachmentPath) {
        super.setAttachmentPath(attachmentPath);
    }

    @Override
    public synchronized void setLogPath(String logPath) {
        super.setLogPath(logPath);
    }

    @Override
    public synchronized void setDeviceIdentity(DeviceIdentity identity) {
        super.setDeviceIdentity(identity);
    }

    @Override
    public synchronized void setScreenshotsEnabled(boolean enabled) {
        super.setScreenshotsEnabled(enabled);
    }

    @Override
    public synchronized void setLastSyncTime(long time) {
        super.setLastSyncTime(time);
    }

    @Override
    public synchronized void resetCounters() {
        super.resetCounters();
    }

    @Override
    public synchronized void setSessionResponse(CreateSessionResponse session) {
        super.setSessionResponse(session);
    }

    @Override
    public synchronized void setVideoInfo(CompositeVideoInfo videoInfo) {
        super.setVideoInfo(videoInfo);
    }

    @Override
    public synchronized void setLastGeneration(int value) {
        super.setLastGeneration(value);
    }

    @Override
    public synchronized void saveGenerations(ArrayList<GenerationInfo> generations) {
        super.saveGenerations(generations);
    }
}
