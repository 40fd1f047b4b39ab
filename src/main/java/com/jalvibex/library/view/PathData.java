/*
 * Stores a stroke as a list of points plus the width and height of the view that recorded it.
 * buildPath turns the points into a Path, optionally scaling both axes by targetWidth / width. The
 * stroke is parceled as version, width, height and points, and read back in that order by the
 * private constructor.
 */
package com.jalvibex.library.view;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PathData implements Parcelable {

    private PathData(final Parcel in) {
        // The version is read so that the reads after it line up with what was written.
        int version = in.readInt();
        width = in.readInt();
        height = in.readInt();
        points.addAll(in.createTypedArrayList(PointF.CREATOR));
    }

    public PathData() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float toFraction(int value) {
        // For example, a stroke recorded at width 1080 and drawn at 540 gives 0.5.
        return (float)value / (float)width;
    }

    public Path toPath() {
        return buildPath(1.0f);
    }

    public Path toPathScaledTo(int targetWidth) {
        return buildPath(toFraction(targetWidth));
    }

    public PointF pointAt(int index, int targetWidth) {
        // Both coordinates are scaled by the width ratio, so the stroke keeps its shape.
        float fraction = toFraction(targetWidth);
        return scalePoint(points.get(index), fraction);
    }

    /**
     * The first point is a moveTo, and each interior point ends a quadTo whose control is the
     * previous point. The last point is joined by lineTo. Points a, b and c give moveTo a,
     * quadTo(a, b), lineTo c; two points give a straight line, and one point gives only a moveTo.
     */
    private Path buildPath(float scaleRatio) {
        Path result = new Path();

        if (points.size() > 0) {
            PointF p = scalePoint(points.get(0), scaleRatio);
            result.moveTo(p.x, p.y);

            PointF prev = p;
            for (int i = 1; i < points.size() - 1; ++i) {
                p = scalePoint(points.get(i), scaleRatio);
                result.quadTo(prev.x, prev.y, p.x, p.y);
                prev = p;
            }

            if (points.size() > 1) {
                p = scalePoint(points.get(points.size() - 1), scaleRatio);

                result.lineTo(p.x, p.y);
            }
        }

        return result;
    }

    private PointF scalePoint(PointF pointF, float scaleRatio) {
        // A ratio of exactly 1 returns the stored PointF itself, not a copy.
        if (scaleRatio == 1.0f) {
            return pointF;
        }

        return new PointF(pointF.x * scaleRatio, pointF.y * scaleRatio);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int version = 1;

        out.writeInt(version);
        out.writeInt(width);
        out.writeInt(height);
        out.writeTypedList(points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final ArrayList<PointF> points = new ArrayList<PointF>();
    public int width;
    public int height;

    public static final Creator CREATOR = new Creator() {
        @Override
        public PathData createFromParcel(Parcel in) {
            return new PathData(in);
        }

        @Override
        public PathData[] newArray(int size) {
            return new PathData[size];
        }
    };
}
