/*
 * Holds one launch's settings, filled through the Builder, which writes straight into a single
 * instance and returns that same instance from build(); later builder calls therefore still change
 * it. Some stored values back several getters: bodySizeLimit backs two, useSdCard four,
 * maxBatchCount is the generation limit and maxIntervalSeconds the background restart timeout. The
 * Boolean options have three states, and where one is null each getter picks its own default.
 * Shake-to-report and the notification-bar trigger also have public setters on the built object.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * The library's settings for one launch, built from the launch options (JalvibexManager.buildConfig).
 */
public class NetworkSettings {
    private int maxEventCount;
    private int maxBatchCount;
    private int maxIntervalSeconds;
    private int bodySizeLimit;
    /**
     * volatile because these are the two fields with setters after building, so a change is seen
     * by other threads.
     */
    private volatile boolean shakeToReport;
    private volatile boolean notificationBarTrigger;
    private boolean crashReport;
    private boolean ndkCrashReport;
    private boolean useSdCard;
    private boolean monitorNetwork;
    private boolean recordHttpBodyWithoutType;
    private boolean captureDeviceAndNetworkNames;
    /**
     * Boxed options where null means the host did not set a value; each getter chooses its own
     * default.
     */
    private Boolean wifiOnlyUpload;
    private Boolean reportPrioritySelector;
    private Boolean captureLogs;
    private Boolean screenshotEnabled;
    private JalvibexLogLevel logLevel;
    private Integer maxDataSize;
    private IssueSeverity defaultBugPriority;
    private IssueSeverity defaultCrashPriority;

    /**
     * Private, so instances come only from the Builder.
     */
    private NetworkSettings() {
    }

    public static class Builder {
        /**
         * One instance per builder, filled in place by every setter.
         */
        private final NetworkSettings settings = new NetworkSettings();

        public Builder setMaxEventCount(int value) { settings.maxEventCount = value; return this; }
        public Builder setMaxBatchCount(int value) { settings.maxBatchCount = value; return this; }
        public Builder setMaxIntervalSeconds(int value) { settings.maxIntervalSeconds = value; return this; }
        public Builder setBodySizeLimit(int value) { settings.bodySizeLimit = value; return this; }
        public Builder setShakeToReport(boolean value) { settings.shakeToReport = value; return this; }
        public Builder setNotificationBarTrigger(boolean value) { settings.notificationBarTrigger = value; return this; }
        public Builder setCrashReport(boolean value) { settings.crashReport = value; return this; }
        public Builder setNdkCrashReport(boolean value) { settings.ndkCrashReport = value; return this; }
        public Builder setUseSdCard(boolean value) { settings.useSdCard = value; return this; }
        public Builder setMonitorNetwork(boolean value) { settings.monitorNetwork = value; return this; }
        public Builder setRecordHttpBodyWithoutType(boolean value) { settings.recordHttpBodyWithoutType = value; return this; }
        public Builder setCaptureDeviceAndNetworkNames(boolean value) { settings.captureDeviceAndNetworkNames = value; return this; }
        public Builder setWifiOnlyUpload(Boolean value) { settings.wifiOnlyUpload = value; return this; }
        public Builder setReportPrioritySelector(Boolean value) { settings.reportPrioritySelector = value; return this; }
        public Builder setCaptureLogs(Boolean value) { settings.captureLogs = value; return this; }
        public Builder setScreenshotEnabled(Boolean value) { settings.screenshotEnabled = value; return this; }
        public Builder setLogLevel(JalvibexLogLevel value) { settings.logLevel = value; return this; }
        public Builder setMaxDataSize(Integer value) { settings.maxDataSize = value; return this; }
        public Builder setDefaultBugPriority(IssueSeverity value) { settings.defaultBugPriority = value; return this; }
        public Builder setDefaultCrashPriority(IssueSeverity value) { settings.defaultCrashPriority = value; return this; }

        public NetworkSettings build() {
            // Returns the builder's own instance, not a copy, so calling build() twice gives the
            // same object.
            return settings;
        }
    }

    public int getBodySizeLimit() {
        return bodySizeLimit;
    }

    public int getMaxBodySize() {
        // Returns the same value as getBodySizeLimit().
        return bodySizeLimit;
    }

    /**
     * Tries at forming a bundle that ran out of memory before it is dropped.
     */
    public int getFormBundleErrorLimit() {
        // A fixed number that does not come from the launch options.
        return 3;
    }

    /**
     * Failed sends of one bundle before it is dropped.
     */
    public int getSendErrorLimit() {
        // A fixed number that does not come from the launch options.
        return 10;
    }

    public int getMaxGenerations() {
        // The max batch count option serves as the limit on generations.
        return maxBatchCount;
    }

    /**
     * Seconds in the background after which the next foreground starts a new bundle.
     */
    public int getBackgroundRestartTimeout() {
        // Backed by the max interval option.
        return maxIntervalSeconds;
    }

    public IssueSeverity getDefaultSeverity() {
        // Backed by the default bug priority; null when it was not set.
        return defaultBugPriority;
    }

    public JalvibexLogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Whether bodies without a content type are recorded.
     */
    public boolean isTextContentTypeSupported() {
        return recordHttpBodyWithoutType;
    }

    /**
     * Video needs the video option and, when the host turned screenshots off explicitly, is off
     * too.
     */
    public boolean isVideoAllowed(boolean videoEnabled) {
        // Only an explicit FALSE blocks video: (true, null) gives true, (true, TRUE) gives true,
        // (true, FALSE) gives false, and videoEnabled false always gives false.
        return videoEnabled && !Boolean.FALSE.equals(screenshotEnabled);
    }

    public boolean shouldCaptureDeviceAndNetworkNames() {
        return captureDeviceAndNetworkNames;
    }

    public boolean isCaptureLogsEnabled() {
        // Defaults to on: unset or TRUE gives true, and only FALSE gives false.
        return captureLogs == null || captureLogs;
    }

    public boolean isCrashReportEnabled() {
        return crashReport;
    }

    public boolean isMonitorNetworkEnabled() {
        return monitorNetwork;
    }

    public boolean isNdkCrashReportEnabled() {
        return ndkCrashReport;
    }

    public boolean isNotificationBarTriggerEnabled() {
        return notificationBarTrigger;
    }

    public boolean isShakeToReportEnabled() {
        return shakeToReport;
    }

    public boolean isExternalStorageEnabled() {
        return useSdCard;
    }

    public boolean isIssueSeverityEnabled() {
        // Defaults to off when unset, unlike captureLogs.
        return reportPrioritySelector != null && reportPrioritySelector;
    }

    public boolean isLegacyMemoryMode() {
        // Same flag as isUseSdCard and isExternalStorageEnabled, so turning on the SD card also
        // turns on this mode.
        return useSdCard;
    }

    public boolean isUseSdCard() {
        return useSdCard;
    }

    public boolean isWifiOnly() {
        // Defaults to false when unset.
        return wifiOnlyUpload != null && wifiOnlyUpload;
    }

    /**
     * Without the SD card the storage permission is not needed to send.
     */
    public boolean shouldSkipStoragePermissionOnSend() {
        // True exactly when useSdCard is false.
        return !useSdCard;
    }

    public void setNotificationBarTrigger(boolean value) {
        // Changes this instance after build; the volatile field makes the new value visible to
        // other threads.
        this.notificationBarTrigger = value;
    }

    public void setShakeToReport(boolean value) {
        this.shakeToReport = value;
    }
}
