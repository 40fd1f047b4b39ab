/*
 * Pairs a recorded stroke with the color it was drawn in. Both are parceled as a version int, the
 * nested PathData and the color. The private Parcel constructor reads those values in the same
 * order writeToParcel writes them.
 */
package com.jalvibex.library.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ColoredPath implements Parcelable {

    private ColoredPath(Parcel in) {
        // The version is read so that the reads after it line up with what was written.
        int version = in.readInt();
        pathData = in.readParcelable(ColoredPath.class.getClassLoader());
        color = in.readInt();
    }

    public ColoredPath(PathData pathData, int color) {
        this.pathData = pathData;
        this.color = color;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int version = 1;

        out.writeInt(version);
        out.writeParcelable(pathData, 0);
        out.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PathData pathData;
    public int color;

    public static final Creator CREATOR = new Creator() {
        @Override
        public ColoredPath createFromParcel(Parcel in) {
            return new ColoredPath(in);
        }

        @Override
        public ColoredPath[] newArray(int size) {
            return new ColoredPath[size];
        }
    };
}
