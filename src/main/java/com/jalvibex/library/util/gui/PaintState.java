/*
 * Snapshots a Paint's color, style and stroke width when constructed; restore() writes those three
 * back onto the same Paint, and no other property is saved.
 */
package com.jalvibex.library.util.gui;

import android.graphics.Paint;

public class PaintState {
    public PaintState(Paint paint) {
        this.paint = paint;

        color = paint.getColor();
        style = paint.getStyle();
        strokeWidth = paint.getStrokeWidth();
    }

    public void restore() {
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }

    private final Paint paint;
    private final int color;
    private final Paint.Style style;
    private final float strokeWidth;
}
