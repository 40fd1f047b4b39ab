/*
 * Describes one recorded video segment: its start time, its length, whether video exists, the
 * screen orientation and the disk memory level at that time. The end time is derived from the
 * start and the duration. Items are written to JSON with enums by name and rebuilt by
 * fromJsonObject, which tolerates missing keys.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.Orientation;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class VideoInfoItem implements JsonConvertible {

    private static final String sLogTag = "VideoInfoItem";

    public long TimestampMs;
    /**
     * Boxed so that it can stay null until the segment ends; both constructors leave it null.
     */
    public Long DurationMs;
    public boolean HasVideo;
    public Orientation Orientation;
    public DiskMemoryLevel diskMemoryLevel;

    public VideoInfoItem(long timestampMs, boolean hasVideo, Orientation orientation, DiskMemoryLevel diskMemoryLevel) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
        this.Orientation = orientation;
        this.diskMemoryLevel = diskMemoryLevel;
    }

    public VideoInfoItem() {
    }

    /**
     * Unboxes DurationMs, so it throws NullPointerException until a duration is set. For example,
     * start 1000 and duration 250 give 1250.
     */
    public long getEndTimestamp() {
        return TimestampMs + DurationMs;
    }

    /**
     * Stores the difference rather than the end itself. For example, start 1000 and end 1250 store
     * 250, and an end before the start stores a negative value.
     */
    public void setEndTimestamp(long endTimestamp) {
        this.DurationMs = endTimestamp - TimestampMs;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("TimestampMs", TimestampMs);
            // putOpt leaves out a null duration, so an item read back keeps DurationMs null.
            json.putOpt("DurationMs", DurationMs);
            json.put("HasVideo", HasVideo);
            if (Orientation != null) {
                json.put("Orientation", Orientation.name());
            }
            if (diskMemoryLevel != null) {
                json.put("DiskMemoryLevel", diskMemoryLevel.name());
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return json;
    }

    /**
     * Missing keys leave TimestampMs 0, HasVideo false and the other fields null. An unknown enum
     * name is logged and only nulls that field. Any other failure, such as a non-numeric
     * timestamp, returns null.
     */
    public static VideoInfoItem fromJsonObject(final JSONObject json) {
        if (json == null) {
            return null;
        }

        VideoInfoItem result;

        try {
            result = new VideoInfoItem();

            if (json.has("TimestampMs")) {
                result.TimestampMs = json.getLong("TimestampMs");
            }
            if (json.has("DurationMs")) {
                result.DurationMs = json.getLong("DurationMs");
            }
            if (json.has("HasVideo")) {
                result.HasVideo = json.getBoolean("HasVideo");
            }
            if (json.has("Orientation")) {
                try {
                    // Qualified because the field of the same name hides the type here
                    result.Orientation = com.jalvibex.library.Orientation.valueOf(json.getString("Orientation"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse Orientation field for: " + json.toString(), ex);
                }
            }
            if (json.has("DiskMemoryLevel")) {
                try {
                    result.diskMemoryLevel = DiskMemoryLevel.valueOf(json.getString("DiskMemoryLevel"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse DiskMemoryLevel field for: " + json.toString(), ex);
                }
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            result = null;
        }

        return result;
    }
}
