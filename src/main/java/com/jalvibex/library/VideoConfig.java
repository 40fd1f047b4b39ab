/*
 * Video settings are filled once through the nested Builder and then read through getters. Only
 * the capture area changes afterwards, through setCaptureArea. Its three fields are volatile, so a
 * write on one thread is seen by readers on other threads. The Builder writes straight into a
 * single instance that build hands out, so setter calls made after build still change the returned
 * config.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;

/**
 * Video recording settings for one launch (JalvibexManager.buildVideoConfig).
 */
public class VideoConfig {
    public enum Codec {
        H264
    }

    private String name;
    private int maxFps;
    private FrameRate frameRate;
    private int keyFrameInterval;
    private int segmentDuration;
    private int maxRecordingTime;
    private int bitRate;
    private Codec codec;
    private Orientation orientation;
    private InternalVideoMode videoMode;
    private float videoScale;
    /**
     * Volatile, like the two offsets below, because setCaptureArea may run after the config was
     * built and on a different thread from its readers.
     */
    private volatile Size captureSize;
    private volatile int noOffset;
    private volatile int videoOffset;

    private VideoConfig() {
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and returns the builder, so calls can be
         * chained.
         */
        private final VideoConfig config = new VideoConfig();

        public Builder setName(String value) { config.name = value; return this; }
        public Builder setMaxFps(int value) { config.maxFps = value; return this; }
        public Builder setFrameRate(FrameRate value) { config.frameRate = value; return this; }
        public Builder setKeyFrameInterval(int value) { config.keyFrameInterval = value; return this; }
        public Builder setSegmentDuration(int value) { config.segmentDuration = value; return this; }
        public Builder setMaxRecordingTime(int value) { config.maxRecordingTime = value; return this; }
        public Builder setBitRate(int value) { config.bitRate = value; return this; }
        public Builder setCodec(Codec value) { config.codec = value; return this; }
        public Builder setOrientation(Orientation value) { config.orientation = value; return this; }
        public Builder setVideoMode(InternalVideoMode value) { config.videoMode = value; return this; }
        public Builder setVideoScale(float value) { config.videoScale = value; return this; }

        public VideoConfig build() {
            // Returns the builder's own instance, not a copy; calling build twice gives the same
            // object.
            return config;
        }
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public void setCaptureArea(Size size, int noOffset, int videoOffset) {
        this.captureSize = size;
        this.noOffset = noOffset;
        this.videoOffset = videoOffset;
    }

    /**
     * Seconds of video kept.
     */
    public int getMaxRecordingDuration() {
        return maxRecordingTime;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float getScaleFactor() {
        return videoScale;
    }

    public String getVideoExtension() {
        // H264 gives mp4; a null codec, which is what remains if setCodec is never called, gives
        // video.
        return codec == Codec.H264 ? "mp4" : "video";
    }
}
