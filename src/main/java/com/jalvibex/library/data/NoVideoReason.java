package com.jalvibex.library.data;

/**
 * Possible reasons for video unavailability.
 */
public enum NoVideoReason {
    /**
     * Jalvibex SDK has been disabled.
     */
    SdkDisabled("sdk_disabled"),
    /**
     * User has disabled video recording.
     */
    UserDisabled("user_disabled"),
    /**
     * User's platform does not support video recording.
     */
    UnsupportedDevice("unsupported_device"),
    /**
     * MediaProjection is not supported on device.
     */
    MediaProjectionUnsupported("unsupported_device"),
    /**
     * User's operating system does not support video recording.
     */
    UnsupportedOs("unsupported_os"),
    /**
     * Reason for video unavailability is unknown.
     */
    Unknown("unknown"),
    /**
     * Initial state, recording has not been started yet.
     */
    RecordingNotStarted("recording_not_started"),
    /**
     * Recording is unavailable because the SDK was launched from a service.
     */
    LaunchedFromService("launched_from_service"),
    /**
     * Recording is turned off due to absence of enough disk space for storing video frames.
     */
    LowDiskMemory("low_disk_memory"),
    /**
     * Recording is turned off due to initialization in instant app.
     */
    InstantApp("instant_app");

    /**
     * Wire string used by toString(); it is not unique, because MediaProjectionUnsupported and
     * UnsupportedDevice both give "unsupported_device". JSON storage uses name(), so it
     * round-trips through valueOf.
     */
    String mStringValue;

    NoVideoReason(String stringValue) {
        mStringValue = stringValue;
    }

    /**
     * Indicates whether this reason is an initial one, i.e. there is no information about the
     * recording state at the moment.
     *
     * @return true if reason is initial, false otherwise.
     */
    public boolean isInitial() {
        // Unknown is also the only reason that SendBundleInfo.updateNoVideoReason may replace with
        // a disk-space reason.
        return this == Unknown || this == RecordingNotStarted;
    }

    /**
     * Returns whether reason of video unavailability persists over whole runtime.
     *
     * @return true if reason is stable, false otherwise.
     */
    public boolean isStable() {
        // LowDiskMemory, UserDisabled and MediaProjectionUnsupported are left out, so the
        // recording state can still change for them.
        return this == SdkDisabled
                || this == UnsupportedDevice
                || this == UnsupportedOs
                || this == LaunchedFromService
                || this == InstantApp;
    }

    /**
     * Returns video recording type that should be used with specified {@link NoVideoReason}.
     *
     * @return {@link InternalVideoMode}.
     */
    public InternalVideoMode getVideoRecordingType() {
        if (this == SdkDisabled
                || this == UnsupportedOs
                || this == LaunchedFromService
                || this == LowDiskMemory
                || this == InstantApp) {
            return InternalVideoMode.None;
        } else if (this == UnsupportedDevice) {
            return InternalVideoMode.None;
        } else if (this == MediaProjectionUnsupported
                        || this == UserDisabled) {
            // These reasons still allow recording, only in the V1 mode.
            return InternalVideoMode.V1;
        }

        // Reached only by Unknown and RecordingNotStarted.
        return InternalVideoMode.V2;
    }

    @Override
    public String toString() {
        // Returns the wire string, not the constant name, so valueOf(toString()) can fail.
        return mStringValue;
    }
}
