/*
 * Filters candidate capture sizes by whether any AVC encoder on the device accepts them. Each
 * check builds a new MediaCodecList of regular codecs and walks every encoder in it. The cost
 * therefore grows with both the number of candidates and the number of codecs on the device.
 */
package com.jalvibex.library.encode.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.jalvibex.library.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the device's AVC encoders which capture sizes they take.
 */
public final class MediaCodecHelper {
    private static final String AVC = "video/avc";

    private MediaCodecHelper() {
    }

    /**
     * Keeps the candidates' order; an empty result means no encoder accepts any of them.
     */
    public static List<Size> getSupportedSizes(List<Size> candidates) {
        List<Size> result = new ArrayList<>();
        for (Size size : candidates) {
            if (isSupported(size)) {
                result.add(size);
            }
        }
        return result;
    }

    /**
     * The first supported candidate, or null.
     */
    public static Size findSupportedSize(List<Size> candidates) {
        // The candidates' order is the order of preference: the first size any encoder accepts
        // wins and the rest are never checked.
        for (Size size : candidates) {
            if (isSupported(size)) {
                return size;
            }
        }
        return null;
    }

    /**
     * True as soon as one encoder lists the video/avc type, in any letter case, and its video
     * capabilities accept this width and height together.
     */
    private static boolean isSupported(Size size) {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (AVC.equalsIgnoreCase(type)
                            && info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(size.getWidth(), size.getHeight())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while querying codecs counts as unsupported for this size rather than
            // reaching the caller.
            return false;
        }
        return false;
    }
}
