/*
 * An immutable width and height pair that is serializable and compared by value, so equal sizes
 * match in lists and hashed collections; toString gives forms like 1280x720.
 */
package com.jalvibex.library;

import java.io.Serializable;

public class Size implements Serializable {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false.
        if (!(o instanceof Size)) return false;
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Width 2 and height 3 give 31*2+3 = 65; sizes that are equal always hash alike, as equals
        // requires.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
