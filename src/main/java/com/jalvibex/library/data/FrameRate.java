/*
 * Three frame-rate levels carrying the values 1 to 3, with conversion from those ints and a
 * per-level frame duration.
 */
package com.jalvibex.library.data;

public enum FrameRate {

    Low(1),
    Medium(2),
    High(3);

    private int mValue;
    private FrameRate(int value) {
        mValue = value;
    }

    public int getIntValue() {
        return mValue;
    }

    /**
     * Low is always 1000 ms whatever the bound, Medium is twice the bound, and High uses the bound
     * itself. Example with a 200 ms bound: Low 1000, Medium 400, High 200.
     */
    public static long getFrameDurationMs(FrameRate fps, long highBoundDurationMs) {
        switch (fps) {
            case Low:
                return 1000L;
            case Medium:
                return 2 * highBoundDurationMs;
        }
        return highBoundDurationMs;
    }

    /**
     * Maps 1, 2 and 3 by declaration order, so 2 gives Medium; 0, 4 or any other value gives null.
     * Reordering the constants changes this mapping.
     */
    public static FrameRate fromIntValue(int intVideoFPS) {
        int index = intVideoFPS - 1;
        FrameRate[] values = FrameRate.values();
        if (index < 0 || index >= values.length) {
            return null;
        }

        return values[index];
    }
}
